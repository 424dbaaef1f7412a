// Stand-in for the legacy AdMob SDK's AdRequest: keeps the targeting the code sets; nothing is sent.
package com.google.ads;

import android.location.Location;

import java.util.Date;

public class AdRequest {
	public enum Gender { MALE, FEMALE }

	public Location location;
	public Gender gender;
	public Date birthday;

	/**
	 * The SDK's setters return the request so calls can be chained; these return nothing.
	 */
	public void setLocation(Location location) { this.location = location; }

	public void setGender(Gender gender) { this.gender = gender; }

	public void setBirthday(Date birthday) { this.birthday = birthday; }
}
