/*
 * Shows a screen telling the user an update is required, with a click handler that opens the
 * update download page. The analytics activity count is raised in onCreate and lowered in
 * onDestroy, and each resume records a page view under the class name.
 */
package am.ostre.Activity;

import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class MustUpdateActivity extends Activity
{
	private static final String DEBUG_TAG = "setup user data";
	
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoogleAnalyticsSessionManager.getInstance(getApplication())
			.incrementActivityCount();
		
		Utility.Log.d(DEBUG_TAG, "Setup User Data started");
		
		setContentView(R.layout.mustupdate);
	}
	
	public void onResume() {
		super.onResume();
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName(), getApplicationContext());
                
		Utility.Log.d(DEBUG_TAG, "setup user data resumed");
	}
	
	public void downloadOStreamUpdate(View view) {
		// ACTION_VIEW on a web address goes to whichever installed app opens links; if none
		// exists, startActivity throws ActivityNotFoundException.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://get.downloads.example/downloadapk"));
		startActivity(browserIntent);
	}


	protected void onDestroy() {
    	super.onDestroy();
		GoogleAnalyticsTracker.getInstance().dispatch();
		GoogleAnalyticsSessionManager.getInstance()
			.decrementActivityCount();
    }	
}
