/*
 * Arms a repeating wake-up alarm that broadcasts to UpdateAlarmReceiver every five minutes, but
 * only once the setupCompleted flag in the "ostream" preferences is non-zero.
 */
package am.ostre.Receiver;

import am.ostre.Utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    private static final String DEBUG_TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	SharedPreferences appSettings;
    	appSettings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
    	long setupCompleted = appSettings.getLong("setupCompleted", 0);
    	// Zero is also the default for a missing key, so before setup finishes nothing is
    	// scheduled.
    	if (setupCompleted == 0){
    		Utility.Log.d(DEBUG_TAG, "Not starting updater service because setup is not completed");
    	} else {
    		setRecurringAlarm(context);
    	}
    }
    
    private void setRecurringAlarm(Context context) {
		Calendar updateTime = Calendar.getInstance();

		// Align the first alarm to the next multiple of five minutes
		int currentMinute = updateTime.get(Calendar.MINUTE);
		// The result is always 1 to 5, so the first alarm is in the future: 10:13 gives 10:15 and
		// 10:15 gives 10:20. At 10:58 the minute becomes 60, which the lenient Calendar rolls into
		// 11:00.
		int minutesToAdd = 5 - (currentMinute % 5);
		
		updateTime.set(Calendar.SECOND, 0);
		updateTime.set(Calendar.MINUTE, currentMinute+minutesToAdd);
		Utility.Log.d(DEBUG_TAG, "next interval "+(int)(updateTime.getTime().getTime()/1000));
		Intent alarmIntent = new Intent(context, UpdateAlarmReceiver.class);
		// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so repeated calls
		// leave a single alarm schedule.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,  updateTime.getTime().getTime(), 5 * 60 * 1000L, pendingIntent);
		Utility.Log.d(DEBUG_TAG, "Recurring alarm set");
	}
}
