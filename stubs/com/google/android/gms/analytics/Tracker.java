// Stand-in for Google Play services analytics' Tracker: records the screen names sent; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	private String screenName;
	public final List<String> sentScreens = new ArrayList<String>();

	public void setScreenName(String screenName) { this.screenName = screenName; }

	/**
	 * Only the screen name last set is kept; the hit's own fields are ignored.
	 */
	public void send(Map<String, String> hit) { sentScreens.add(screenName); }
}
