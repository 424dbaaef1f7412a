package am.ostre.Receiver;

import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Target of the five-minute alarm set in BootReceiver. It starts AllJobsUpdaterService under the
 * same setup, network and Wi-Fi-only checks as the cleaner receiver.
 */
public class UpdateAlarmReceiver extends BroadcastReceiver {

    private static final String DEBUG_TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	SharedPreferences appSettings;
    	appSettings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
    	
    	long setupCompleted = appSettings.getLong("setupCompleted", 0);
    	if (setupCompleted == 0){
    		Utility.Log.d(DEBUG_TAG, "Not starting updater service because setup is not completed");
    	} else {
    		//check if we got connectivity before starting the service.
        	/*check if we are connected or not*/
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null means no default network at all. Without the null check, the calls below would
            // throw.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null){
            	//no active network, kill the receiver
            	Utility.Log.d(DEBUG_TAG, "Connecitvity network unavailable");
            	return;
            }
            // A network still connecting is accepted here.
            boolean isConnected = activeNetwork.isConnectedOrConnecting();
            boolean isWiFi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
            
            if (!isConnected){
            	//no connectivity, no point in starting the service
            	Utility.Log.d(DEBUG_TAG, "there is no connectivity");
            	return;
            }
            
            //connectivity is not wi-fi, check if user has checked Wi-Fi only.
            if (!isWiFi){
            	SharedPreferences syncPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        		// With no saved value, any connected network type is allowed.
        		boolean syncWiFiOnly = syncPrefs.getBoolean("wi_fi", false);
        		Utility.Log.d(DEBUG_TAG, "connectivity is not wi-fi");
        		if (syncWiFiOnly == true){
        			Utility.Log.d(DEBUG_TAG, "connectivity is not wi-fi and user set wi-fi only");
        			//synchronization is set for wi-fi only, but we are not on that, so no point in starting the updater.
        			return;
        		}
            }
    		
    		Utility.Log.d(DEBUG_TAG, "Recurring alarm called, calling updater service");
			Intent updaterIntent = new Intent(context, AllJobsUpdaterService.class);
			context.startService(updaterIntent);
    	}
    }
}
