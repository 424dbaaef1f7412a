/*
 * Shows the invite intro screen: each resume greets the user by the name stored under
 * loggedUserName in the ostream preferences and fills four more text views. A click handler opens
 * InviteActivity. onCreate and onDestroy raise and lower the shared analytics activity count as a
 * pair. A search request shows a toast while subscription setup is not yet recorded.
 */
package am.ostre.Activity;

import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Utility;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class InviteIntroActivity extends Activity
{
	private static final String DEBUG_TAG = "ostream invite activity";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GoogleAnalyticsSessionManager.getInstance(getApplication())
			.incrementActivityCount();
		Utility.Log.d(DEBUG_TAG, "Setup User Data started");
		
		setMenuTitleBarLayout();
		
		setContentView(R.layout.inviteintro);
	}
	
	/**
	 * Clears the title text; onCreate calls this before setContentView.
	 */
	private void setMenuTitleBarLayout() {
		setTitle("");
	}
	
	public void onResume() {
		super.onResume();
		Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName(), getApplicationContext());
		
    	// Texts are set here rather than in onCreate, so the greeting picks up the currently
    	// stored name each time the screen returns; with no stored name only the greeting word and
    	// a space remain.
    	final SharedPreferences prefs = getSharedPreferences("ostream", Activity.MODE_PRIVATE);
   		
    	String loggedUserName = prefs.getString("loggedUserName", "");

    	// These lookups depend on the layout set in onCreate, which always runs before onResume.
    	TextView t1 = (TextView) findViewById(R.id.inviteTextView1);
    	TextView t2 = (TextView) findViewById(R.id.inviteTextView2);
    	TextView t3 = (TextView) findViewById(R.id.inviteTextView3);
    	TextView t4 = (TextView) findViewById(R.id.inviteTextView4);
    	TextView t5 = (TextView) findViewById(R.id.inviteTextView5);

    	t1.setText("Hi " + loggedUserName);
    	t2.setText("To remove advertising there are two ways, you can buy oStream Premium (coming in few days) or you can help us spread the word about oStream, in exchange we will remove advertising from your oStream application for ever.");
    	t3.setText("To remove advertising you have to make 10 of your friends install oStream, in the next screen you can select your friends. ");
    	t4.setText("If you like oStream please remember to write a review which will help us grow and improve the product.");
    	t5.setText("Thanks, the oStream team");
	}

	
	/**
	 * The public signature taking a View is the form a layout onClick attribute calls.
	 */
	public void onStartInviteClick(View view) {

		startActivity(new Intent(this, InviteActivity.class));
	}
	
	@Override
	public boolean onSearchRequested() {
		
		final SharedPreferences prefs = this.getSharedPreferences("ostream", Activity.MODE_PRIVATE);
		// A missing key reads as 0, so the toast also shows before the value is first written; the
		// search proceeds either way.
		int isFirstSubscriptionSetup = prefs.getInt("subscriptionSetup", 0);
		
		if (isFirstSubscriptionSetup == 0)
			Toast.makeText(this.getApplicationContext(), "Setup on your device is not yet finished, search results could be incomplete", Toast.LENGTH_LONG).show();
		
		return super.onSearchRequested();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends queued tracker hits, then lowers the count raised in onCreate.
		GoogleAnalyticsTracker.getInstance().dispatch();
		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	}
	
}
