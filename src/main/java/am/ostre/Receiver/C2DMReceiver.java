/*
 * Handles C2DM broadcasts by storing registration results in the "ostream" preferences and then
 * resuming setup by launching SetupFacebookActivity; incoming message broadcasts are ignored. A
 * failed registration is marked as completed just like a successful one, so setup continues either
 * way.
 */
package am.ostre.Receiver;

import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class C2DMReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = "C2DMReceiver";
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		Utility.Log.d(DEBUG_TAG, "C2DM receiver started");
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")){
    		handleRegistration(context, intent);
    	} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
    		// Incoming messages are ignored
    	}
    }
	
	/**
	 * The branches are checked in order: an error extra wins over unregistered, which wins over a
	 * registration id. An intent with none of them does nothing.
	 */
	private void handleRegistration(Context context, Intent intent) {
		Utility.Log.d(DEBUG_TAG, "Handling registration");
		String registration = intent.getStringExtra("registration_id");
		
        if (intent.getStringExtra("error") != null) {
            // Registration failed
        	Utility.Log.d(DEBUG_TAG, "Registration failed " + intent.getStringExtra("error"));
        	
        	// At least store in the preferences that we finished this step (so the user does not get stuck here)
        	
        	SharedPreferences appSettings;
        	SharedPreferences.Editor settingsEditor; //to edit the shared preferences
        	appSettings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
        	settingsEditor = appSettings.edit();
        	// These are the same two keys the success branch writes, so the C2DM step counts as
        	// done even though no usable id may have arrived.
        	settingsEditor.putString("C2DMRegistrationId", registration);
        	settingsEditor.putLong("setupC2DMCompleted", 1);
        	// commit writes synchronously, so both values are saved before the setup activity is
        	// started below.
        	settingsEditor.commit();
        	
        	// Resume the setup
        	Intent i = new Intent(context, SetupFacebookActivity.class);
    		// NEW_TASK is needed because a receiver's context is not an activity.
    		// EXCLUDE_FROM_RECENTS keeps this launch out of the recents list.
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    		context.startActivity(i);
        } else if (intent.getStringExtra("unregistered") != null) {
            // unregistration done
        	Utility.Log.d(DEBUG_TAG, "Unregistration successfull");
        } else if (registration != null) {
        	// Store in preferences
        	SharedPreferences appSettings;
        	SharedPreferences.Editor settingsEditor; //to edit the shared preferences
        	appSettings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
        	settingsEditor = appSettings.edit();
        	settingsEditor.putString("C2DMRegistrationId", registration);
        	settingsEditor.putLong("setupC2DMCompleted", 1);
        	settingsEditor.commit();
        	Utility.Log.d(DEBUG_TAG, "Registration successfull, registration id"+registration);
        	
        	// Resume the setup
        	Intent i = new Intent(context, SetupFacebookActivity.class);
    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    		context.startActivity(i);
        }
    }
}
