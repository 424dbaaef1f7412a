package am.ostre.Activity.Setup;

import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.OStreamApplication;
import am.ostre.R;
import am.ostre.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * First setup step. It either restores a backed-up Facebook token or asks the user to authorize,
 * then hands over to user registration.
 */
public class SetupFacebookActivity extends Activity {

	//Debug tag
	private final static String DEBUG_TAG = "setup user data";

	// Dialog id
	private final static int CONFIRM_FACEBOOK_AUTH = 1;

	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if a valid access token has been previously backed up
		SharedPreferences backupPrefs = getSharedPreferences("facebookLoginBackup", 0);
		String facebookBackedUpAccessToken = backupPrefs.getString("facebookAccessToken", null);
		// Zero is the default when no expiration was backed up, so it marks "nothing to restore".
		long facebookBackedUpAccessTokenExpiration = backupPrefs.getLong("facebookAccessTokenExpiration", 0);

		// A restore needs both a token and a non-zero expiration; a token alone is ignored and the
		// user authorizes again. The else branch requests no title before any layout is set,
		// because Android rejects window features requested after setContentView.
		if ((facebookBackedUpAccessToken != null) && (facebookBackedUpAccessTokenExpiration != 0)) {
			// A backed up access token has been found, restore it
			Utility.Log.d(DEBUG_TAG, "A valid accessa token has been found");

			// Google Analytics Tracking, balanced by onDestroy as in the else branch
			GoogleAnalyticsSessionManager.getInstance(this.getApplication()).incrementActivityCount();

			// Get shared preferences and editor
			SharedPreferences prefs = getSharedPreferences("ostream", 0);
			SharedPreferences.Editor editor = prefs.edit();

			// Setup shared prefs for FB
			editor.putString("facebookAccessToken", facebookBackedUpAccessToken);
			editor.putLong("facebookAccessTokenExpiration", facebookBackedUpAccessTokenExpiration);
			// Any non-zero value counts as done in isSetupStatusUserData. The restore path and
			// onComplete both write the same three keys to "ostream", so later steps read one
			// place whatever the source.
			editor.putLong("setupFacebookCompleted", 1);  
			// commit writes synchronously, so the flag is stored before the next activity starts.
			editor.commit();

			// User registration is next 
			startActivity(new Intent(getApplicationContext(), SetupUserRegistrationActivity.class));
			finish();
			
			Utility.Log.d(DEBUG_TAG, "A valid accessa token has been set");
			
		} else {
			// OStream has not been connected to an FB account
			
			// Setup menus
			setMenuTitleBarLayout();

			// Google Analytics Tracking
			GoogleAnalyticsSessionManager.getInstance(this.getApplication()).incrementActivityCount();

			// Debug
			Utility.Log.d(DEBUG_TAG, "Setup User Data started");

			// Check the current step
			if (!isSetupStatusUserData()) {
				// Facebook setup already completed, go to user registration
				startActivity(new Intent(SetupFacebookActivity.this, SetupUserRegistrationActivity.class));
				// finish() does not stop onCreate; the welcome layout below is still set.
				finish();
			}

			// Set layout
			setContentView(R.layout.welcome);
		}
	}

	/**
	 * Set menu title bar layout and buttons
	 */
	public void setMenuTitleBarLayout() {
		// No Title (in this activity we use a simple title bar layout)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Google Analytics tracking
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Google Analytics Tracking
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName(), this.getApplicationContext());

		// Debug
		Utility.Log.d(DEBUG_TAG, "setup user data resumed");
	}

	/**
	 * Authorize user through Facebook
	 */
	public void connectWithFacebook(View view) {
		// Show alert regarding facebook sign in
		showDialog(CONFIRM_FACEBOOK_AUTH);
	}

	/**
	 * Create dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog;

		switch (id) {
		case CONFIRM_FACEBOOK_AUTH:
			// The activity caches this dialog per id, so later showDialog calls reuse it.
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.while_signing_in));
			alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Go to facebook oAuth
					facebookOauthDialog();
				}
			});
			break;

		default:
			// Returning null for an unknown id makes showDialog fail. Only CONFIRM_FACEBOOK_AUTH
			// is requested here.
			alertDialog = null;
			break;
		}

		return alertDialog;
	}

	/**
	 * Check if the user has already completed this step
	 * @return
	 * - true if setup must be done
	 * - false if setup has already been done 
	 */
	protected boolean isSetupStatusUserData() {
		// User data preferences
		SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);

		// Retrieve step data if present
		long setupFacebookAuthCompleted = prefs.getLong("setupFacebookCompleted", 0);

		// A missing key reads as 0, meaning setup is still required.
		return (setupFacebookAuthCompleted == 0);
	}

	/**
	 * Throw dialog asking user Facebook permission
	 */
	protected void facebookOauthDialog() {
		// Authorize Facebook connection
		facebook.authorize(this, OStreamApplication.facebookUserPermission, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {

				// Get shared preferences and editor
				SharedPreferences prefs = getSharedPreferences("ostream", 0);
				SharedPreferences.Editor editor = prefs.edit();

				// Setup shared prefs for FB
				editor.putString("facebookAccessToken", facebook.getAccessToken());
				editor.putLong("facebookAccessTokenExpiration", facebook.getAccessExpires());
				editor.putLong("setupFacebookCompleted", 1);  
				editor.commit();

				// User registration is next 
				startActivity(new Intent(getApplicationContext(), SetupUserRegistrationActivity.class));
				finish();

			}

			@Override
			public void onFacebookError(FacebookError e) {
				// TODO: Manage Facebook connection error

			}

			@Override
			public void onError(DialogError e) {
				// TODO: Manage general error

			}

			@Override
			public void onCancel() {
				// TODO: Manage facebook cancel action

			}
		});
	}

	/**
	 * Facebook callback
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK needs this result to finish single sign-on through the Facebook app. Without it,
		// the DialogListener would never be called for that flow.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * On destroy method to close Google Analytics tracker
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop Google Analytics
		GoogleAnalyticsTracker.getInstance().dispatch();
		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	}
}
