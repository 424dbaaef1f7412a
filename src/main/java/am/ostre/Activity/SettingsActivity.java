/*
 * Builds the settings screen from the preferences xml resource when the activity is created.
 */
package am.ostre.Activity;

import am.ostre.R;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the user's settings, stored in the default shared preferences where the app reads them.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
