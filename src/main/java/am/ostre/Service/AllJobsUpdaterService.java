/*
 * Runs one update pass. Once setup is completed and the device is online, it loads the Facebook
 * token and expiry from the "ostream" preferences and enqueues fetch jobs for polling streams
 * whose interval has elapsed. If the job queue is then not empty, it hands the token and
 * application context to an AllJobsUpdaterTask running on a background thread. Every path ends
 * with stopSelf, so the service does not outlive the start that launched the task.
 */
package am.ostre.Service;

import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.FetchFbNewsJob;
import am.ostre.FacebookJob.FetchFbNotificationsJob;
import am.ostre.FacebookJob.FetchFbProfileStreamJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

public class AllJobsUpdaterService extends Service {
	
	private static final String DEBUG_TAG = "update service";
	String facebookAccessToken;
	Long facebookAccessTokenExpiration;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Utility.Log.d(DEBUG_TAG, "Updater Service started");
		
		// Check if the service was called with the avoidUpdatePollingJobs flag.
		// A sticky restart delivers a null intent.
		boolean avoidUpdatePollingJobs = intent != null && intent.getBooleanExtra("avoidUpdatePollingJobs", false);
		
    	SharedPreferences appSettings;
    	appSettings = getSharedPreferences("ostream", 0);
    	long setupCompleted = appSettings.getLong("setupCompleted", 0);
		if (setupCompleted == 0){
			Utility.Log.d(DEBUG_TAG, "Not starting updater service because setup is not completed");
			stopSelf();
		} else {
			
			//Check if we are on-line or not before starting up
	    	boolean isOnline = Utility.isDeviceConnected(getApplicationContext());
	    	if (!isOnline){
	    		//no connectivity, no point in starting the updater
	    		stopSelf();
	    	} else {
				//get the access token :
				facebookAccessToken = appSettings.getString("facebookAccessToken", null);
				// getLong returns a primitive that is autoboxed into the Long field; the value is
				// 0 when the key is absent.
				facebookAccessTokenExpiration = appSettings.getLong("facebookAccessTokenExpiration", 0);
				
				// Check if there are polling streams which need to be enqueued (unless the flag is set otherwise)
				if (!avoidUpdatePollingJobs) {
					// Polling jobs are enqueued before the queue is read below, so jobs added in
					// this pass are included in it.
					SQLiteDatabase database = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();
					updatePollingJobs(database);
				}
				
				// Check if there are any job requests in the queue.
				FacebookJobQueue<Long, FacebookJob> queue = JobQueueDataSource.getAllJobs(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
				if (queue.size() == 0){
					Utility.Log.d(DEBUG_TAG, "No jobs to do");
				} else {
					//prepare the task
					//Start the task in a background thread
					AllJobsUpdaterTaskInstructions updaterTaskInstructions = buildRequest();
					// This reads the queue a second time only to log its size.
					Utility.Log.d(DEBUG_TAG, "Going to start update task witk <"+JobQueueDataSource.getAllJobs(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase()).size()+"> jobs");
					AllJobsUpdaterTask task = new AllJobsUpdaterTask();
					// The task runs on a background thread, so the stopSelf call below does not
					// wait for it to finish.
					task.execute(updaterTaskInstructions);
				}
				stopSelf();
	    	}
		}
        // START_STICKY lets the system restart the service if its process is killed while started,
        // delivering a null intent, which is why the flag above is read null-safely.
        return START_STICKY;
    }
	@Override
    public IBinder onBind(Intent intent) {
        return null;
  }

	/**
	 * Must run after onStartCommand has loaded the token fields; it passes the application context
	 * rather than the service itself.
	 */
	protected AllJobsUpdaterTaskInstructions buildRequest(){
		AllJobsUpdaterTaskInstructions retInstructions = new AllJobsUpdaterTaskInstructions();
		
		retInstructions.setFacebookAccessToken(facebookAccessToken);
		retInstructions.setFacebookAccessTokenExpiration(facebookAccessTokenExpiration);
		retInstructions.setContext(getApplicationContext());
		
		return retInstructions;
	}
	
	/**
	 * Walks every stream setting and enqueues one fetch job for each polling stream whose interval
	 * has elapsed. Any exception ends the walk early and is printed, and the cursor is still
	 * closed.
	 */
	private void updatePollingJobs(SQLiteDatabase database){
		
		Utility.Log.d(DEBUG_TAG, "Check polling status");
		Cursor cursor = null;
    	try {
    		// Iterate through settings to add jobs if needed
    		cursor = StreamSettingDataSource.getAllSettings(database);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				if (cursor.getInt(cursor.getColumnIndex("synchronization_type")) == StreamSettingDataSource.SYNCHRONIZATION_TYPE_POLLING){
					String fetchType = cursor.getString(cursor.getColumnIndex("type"));
					String fetchId = cursor.getString(cursor.getColumnIndex("id"));
					Utility.Log.d(DEBUG_TAG, "Checking polling stream id " + fetchType + ", " + fetchId);
					
					// Interval and last_polling are treated as seconds, since they are compared
					// with now, which is also in seconds.
					int pollingInterval = cursor.getInt(cursor.getColumnIndex("synchronization_option"));
					int lastPolling = cursor.getInt(cursor.getColumnIndex("last_polling"));
					int now = (int)(System.currentTimeMillis()/1000);
					
					Utility.Log.d(DEBUG_TAG, "Now: <"+now+"> lastPolling <"+lastPolling+"> interval <"+pollingInterval+">");
					// A stream must be strictly past due: with lastPolling 1000 and interval 600,
					// now 1601 enqueues a job but now 1600 does not. last_polling is not written
					// here.
					if (lastPolling + pollingInterval < now) {
						// Enqueue an update job for that stream
						Utility.Log.d(DEBUG_TAG, "stream " + fetchType + ", " + fetchId + " is expired, let's update it");
						// The three profile kinds share one job type keyed by the stream id. Types
						// other than these, NEWS and NOTIFICATION are skipped.
						if (fetchType.equals("2_GROUP") || fetchType.equals("3_PAGE") || fetchType.equals("1_FRIEND")){
							//look up jobs already enqueued for this stream (the result is not used)
							JobQueueDataSource.getJobsByIdentifier(database, "fg_" + fetchId);
							FacebookJob updateJob = new FetchFbProfileStreamJob(fetchId, 0);
							JobQueueDataSource.enqueue(database, updateJob);
						} else {
							if (fetchType.equals("NEWS")){							
								Utility.Log.d(DEBUG_TAG, "enqueueing nf");
								FetchFbNewsJob updateJob = new FetchFbNewsJob();
								JobQueueDataSource.enqueue(database, updateJob);
							} else {
								if (fetchType.equals("NOTIFICATION")){							
									Utility.Log.d(DEBUG_TAG, "enqueueing no");
									FetchFbNotificationsJob updateJob = new FetchFbNotificationsJob();
									JobQueueDataSource.enqueue(database, updateJob);
								}
							}
						}
					} else {
						Utility.Log.d(DEBUG_TAG, "Stream id " + fetchId + " is up to date");
					}
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
