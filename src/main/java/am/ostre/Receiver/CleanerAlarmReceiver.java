package am.ostre.Receiver;

import am.ostre.Service.CleanerService;
import am.ostre.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Starts CleanerService on each alarm, but only when setup is complete, a network is up, and the
 * Wi-Fi-only preference allows the current network.
 */
public class CleanerAlarmReceiver extends BroadcastReceiver {

    private static final String DEBUG_TAG = "Cleaner Alarm Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Utility.Log.d(DEBUG_TAG, "Recurring alarm received");
    	SharedPreferences appSettings;
    	appSettings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
    	
    	long setupCompleted = appSettings.getLong("setupCompleted", 0);
    	if (setupCompleted == 0){
    		Utility.Log.d(DEBUG_TAG, "Not starting cleaner service because setup is not completed");
    	} else {
    		//check if we got connectivity before starting the service.
        	/*check if we are connected or not*/
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, so this must be
            // checked before use.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null){
            	//no active network, kill the receiver
            	Utility.Log.d(DEBUG_TAG, "Connecitvity network unavailable");
            	return;
            }
            // Connecting counts as connected, so the service may start while the link is still
            // coming up.
            boolean isConnected = activeNetwork.isConnectedOrConnecting();
            boolean isWiFi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
            
            if (!isConnected){
            	//no connectivity, no point in starting the service
            	Utility.Log.d(DEBUG_TAG, "there is no connectivity");
            	return;
            }
            
            //connectivity is not wi-fi, check if user has checked Wi-Fi only.
            if (!isWiFi){
            	// "wi_fi" is read from the default preferences, not the "ostream" file. It
            	// defaults to false, so mobile data is allowed unless the user opts in.
            	SharedPreferences syncPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        		boolean syncWiFiOnly = syncPrefs.getBoolean("wi_fi", false);
        		Utility.Log.d(DEBUG_TAG, "connectivity is not wi-fi");
        		if (syncWiFiOnly == true){
        			Utility.Log.d(DEBUG_TAG, "connectivity is not wi-fi and user set wi-fi only");
        			//synchronization is set for wi-fi only, but we are not on that, so no point in starting the cleaner.
        			return;
        		}
            }
    		
    		Utility.Log.d(DEBUG_TAG, "Recurring alarm called, calling cleaner service");
			Intent updaterIntent = new Intent(context, CleanerService.class);
			context.startService(updaterIntent);
    	}
    }
}
