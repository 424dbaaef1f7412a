/*
 * Base activity that gates screens behind completed setup. Every resume checks setup flags in the
 * ostream preferences and the news-settings database row, and launches a missing setup step when
 * needed. It finishes itself unless the check passes. Subclasses can read setupCompleted after
 * onResume to learn that the check succeeded.
 */
package am.ostre.Activity;

import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Activity.Setup.SetupUserRegistrationActivity;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.Service.CleanerService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class OstreamAbstractActivity extends Activity {
	private static final String DEBUG_TAG = "Ostream activity";
	protected boolean setupCompleted = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Utility.Log.d(DEBUG_TAG, "Ostream activity started");
		GoogleAnalyticsSessionManager.getInstance(getApplication())
			.incrementActivityCount();
			
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName(), getApplicationContext());
		
		Utility.Log.d(DEBUG_TAG, "Ostream activity resumed");
		
		// checkSetupStatus starts any needed setup screen itself; this only removes the current
		// one.
		if (!checkSetupStatus()) {
			finish();
		}
		else
			setupCompleted = true;
	}
	
	@Override
	public boolean onSearchRequested() {
		
		final SharedPreferences prefs = this.getSharedPreferences("ostream", Activity.MODE_PRIVATE);
		int isFirstSubscriptionSetup = prefs.getInt("subscriptionSetup", 0);
		
		if (isFirstSubscriptionSetup == 0)
			Toast.makeText(this.getApplicationContext(), "Setup on your device is not yet finished, search results could be incomplete", Toast.LENGTH_LONG).show();
		
		return super.onSearchRequested();
	}
	
	
	/**
	 * Returns true only when setupCompleted is nonzero and the news-settings row exists. For
	 * example, with setupCompleted 0, setupFacebookCompleted nonzero and
	 * setupUserRegistrationCompleted 0, it starts user registration and returns false. If both
	 * step flags are nonzero while setupCompleted is still 0, nothing is started and it returns
	 * false.
	 */
	protected boolean checkSetupStatus() {
		
		// This local flag shadows the field; onResume copies the outcome into the field.
		boolean setupCompleted = false;
		final SharedPreferences prefs = this.getSharedPreferences("ostream", Activity.MODE_PRIVATE);
		
		if (prefs.getLong("setupCompleted", 0) == 0) {
			
			if (prefs.getLong("setupFacebookCompleted", 0) == 0) {
				startActivity(new Intent(this, SetupFacebookActivity.class));
			}
			else if (prefs.getLong("setupUserRegistrationCompleted", 0) == 0) {
				startActivity(new Intent(this, SetupUserRegistrationActivity.class));
			}
			
		}
		else {
			Cursor cursor = StreamSettingDataSource.getNewsSetting(DbAccessor.getReadDbHelper(this.getApplicationContext()).getDatabase());
			
			int dbState = cursor.getCount();
			// Closed right after counting, since only the row count is used.
			cursor.close();
			
			// Setup is marked done but the settings row is gone, so all data is wiped and setup
			// restarts from the Facebook step.
			if (dbState == 0) {
				Utility.Log.w(DEBUG_TAG, "DATABASE NEWS SETTINGS ROW NOT FOUND, STARTING SETUP");
				Utility.deleteAllData(getApplicationContext(), true);
				startActivity(new Intent(this, SetupFacebookActivity.class));
			}
			else {
				// Subscription setup is not yet recorded, so CleanerService is started on the
				// application context; setup still counts as complete.
				if (prefs.getInt("subscriptionSetup", 0) == 0) {
					final Intent updater = new Intent(this.getApplicationContext(), CleanerService.class);
			    	this.getApplicationContext().startService(updater);
				}
				setupCompleted = true;
			}
		}
		
		return setupCompleted;
	}

	
	/**
     * Called when the activity is destroyed.
     */
    protected void onDestroy() {
    	super.onDestroy();
		GoogleAnalyticsTracker.getInstance().dispatch();
		GoogleAnalyticsSessionManager.getInstance()
		.decrementActivityCount();
    }	
}
