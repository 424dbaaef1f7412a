/*
 * Starts a CleanerTask unless setup is incomplete or the dailyCleaner preference already holds
 * today's day of the year. Every path ends with stopSelf.
 */
package am.ostre.Service;

import am.ostre.Utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Calendar;

public class CleanerService extends Service {
	
	private static final String DEBUG_TAG = "Refresh subscription service";
	String facebookAccessToken;
	Long facebookAccessTokenExpiration;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Utility.Log.d(DEBUG_TAG, "Cleaner subscription Service started");

    	SharedPreferences appSettings;
    	appSettings = getSharedPreferences("ostream", MODE_PRIVATE);
    	long setupCompleted = appSettings.getLong("setupCompleted", 0);
		if (setupCompleted == 0){
			Utility.Log.d(DEBUG_TAG, "Not starting cleaner service because setup is not completed");
			stopSelf();
		} else {
			
			// Check if the cleaner has already been done today.
			Calendar currentCalendar = Calendar.getInstance();
			int currentDayOfTheYear = currentCalendar.get(Calendar.DAY_OF_YEAR);
			// DAY_OF_YEAR runs from 1 to 366, so the default of 0 never matches and a missing key
			// always lets the cleaner run.
			if (appSettings.getInt("dailyCleaner", 0) == currentDayOfTheYear) {
				Utility.Log.d(DEBUG_TAG, "Not starting cleaner because it has already been completed today");
				stopSelf();
			} else {
				Utility.Log.d(DEBUG_TAG, "Going to start cleaner task");
				// The task gets the application context and runs on its own thread, so stopping
				// the service right after does not end it.
				new CleanerTask().execute(new Context[]{getApplicationContext()});
				stopSelf();
			}
		}
		
        return START_STICKY;
    }
	@Override
    public IBinder onBind(Intent intent) {
        return null;
  }
}
