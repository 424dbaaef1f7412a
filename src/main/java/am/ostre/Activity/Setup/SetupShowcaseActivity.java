package am.ostre.Activity.Setup;

import am.ostre.Activity.HomeActivity;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Showcase activity explaining how the app works
 */
public class SetupShowcaseActivity extends Activity {

	// Debugger log tag
	private final static String DEBUG_TAG = "setup showcase activity";

	/**
	 * Override method called on this activity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Google Analytics Tracking
		GoogleAnalyticsSessionManager.getInstance(this.getApplication()).incrementActivityCount();

		// Go to first showcase step
		Utility.Log.d(DEBUG_TAG, "setup showcase activity started");
		// Steps two to four are reached only through click handlers. The current step is not
		// saved, so a recreated activity starts again at step one.
		stepOne();
	}

	/**
	 * Go to first step of the showcase
	 */
	public void stepOne() {
		// Set Title and showcase layout
		setContentView(R.layout.showcasestep1);
		// The title is set only here and later steps keep it. Each step's page view is the class
		// name plus a suffix with no separator, for example "SetupShowcaseActivitystep_one".
		setTitle(R.string.how_ostream_works);

		// Google Analytics Tracking
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName() + "step_one", this.getApplicationContext());
	}

	/**
	 * Go to second step of the showcase
	 *
	 * @param view
	 */
	public void onGoToStepTwoClick(View view) {
		// Set showcase layout
		setContentView(R.layout.showcasestep2);

		// Google Analytics Tracking
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName() + "step_two", this.getApplicationContext());
	}

	/**
	 * Go to third step of the showcase
	 *
	 * @param view
	 */
	public void onGoToStepThreeClick(View view) {
		// Set showcase layout
		setContentView(R.layout.showcasestep3);

		// Google Analytics Tracking
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName() + "step_three", this.getApplicationContext());
	}

	/**
	 * Go to last step of the showcase
	 *
	 * @param view
	 */
	public void onGoToStepFourClick(View view) {
		// Set showcase layout
		setContentView(R.layout.showcasestep4);

		// Google Analytics Tracking
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName() + "step_four", this.getApplicationContext());
	}

	/**
	 * On start OStream click go to showcase completed step
	 *
	 * @param view
	 */
	public void onStartOStreamClick(View view) {
		// Complete showcase
		showcaseCompleted();
	}

	/**
	 * Go to home activity as showcase is completed
	 */
	protected void showcaseCompleted() {
		// Go to home activity
		startActivity(new Intent(this, HomeActivity.class));
		// Finishing removes the showcase from the back stack, so Back from home does not return to
		// it.
		finish();
	}

	/**
	 * Override method called on when activity is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Debug
		Utility.Log.d(DEBUG_TAG, "setup showcase activity resumed");
	}

	/**
	 * On destroy method to close Google Analytics tracker
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop Google Analytics
		GoogleAnalyticsTracker.getInstance().dispatch();
		// This pairs with incrementActivityCount in onCreate. Queued hits are dispatched before
		// the count drops.
		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	}
}
