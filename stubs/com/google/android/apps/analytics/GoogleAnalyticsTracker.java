// Stand-in for the legacy Google Analytics SDK's tracker: records the calls the code makes; nothing is sent.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public boolean started;
	public final List<String> hits = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() { return INSTANCE; }

	public void start(String accountId, Context context) { started = true; }

	public void start(String accountId, int dispatchPeriod, Context context) { started = true; }

	public void startNewSession(String accountId, int dispatchPeriod, Context context) { started = true; }

	public void stop() { started = false; }

	public boolean dispatch() { return started; }

	public boolean setCustomVar(int index, String name, String value, int scope) { return true; }

	public void trackPageView(String page) { hits.add(page); }

	/**
	 * The value is not recorded in hits; the SDK sends it with the event.
	 */
	public void trackEvent(String category, String action, String label, int value) {
		hits.add(category + "/" + action + "/" + label);
	}
}
