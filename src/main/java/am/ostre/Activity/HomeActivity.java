/*
 * Shows the home news feed and schedules the app's background work. On creation it sets two
 * repeating wake-up alarms: a broadcast to UpdateAlarmReceiver every 5 minutes and one to
 * CleanerAlarmReceiver every 12 hours. The base feed activity pulls posts, the refresh job, the
 * update broadcast action and two cached counters through the hooks overridden here. The counters
 * live in homeInfoCache, which is loaded lazily and reset by refreshFeedInfo. The list rows call
 * the click handlers, which read their data from the clicked view's tag.
 */
package am.ostre.Activity;

import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.FetchFbNewsJob;
import am.ostre.FacebookJob.FetchFbProfileStreamJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Receiver.CleanerAlarmReceiver;
import am.ostre.Receiver.UpdateAlarmReceiver;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;

public class HomeActivity extends OstreamFeedActivityAbstract implements AbsListView.OnScrollListener{

	private static final String DEBUG_TAG = "home activity";
	
	/* GENERAL */

	// [0] = last polled unix time, [1] = total posts; -1 means not loaded yet
	protected int[] homeInfoCache = {-1, -1};
	
	/**
	 * Period in minutes of the update alarm, and the minute boundary its first run is aligned to.
	 */
	public static final int updaterServiceInterval = 5;
	/**
	 * Period in hours of the cleaner alarm.
	 */
	public static final int cleanerServiceInterval = 12;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Runs on every creation; FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for each
       // receiver before the new alarm is set.
       setupRecurringAlarms();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    }
    
    
    @Override
    public void onPause(){
    	super.onPause();
    	
    }  
	/* REFRESH FEED MANAGEMENT - BEGIN */
    

	@Override
	protected void onNewDataAvailable(Intent intent) {
		super.onNewDataAvailable(intent);
		boolean success = intent.getBooleanExtra("success", false);
		String action = intent.getAction();
	}


	@Override
	protected void refreshFeedInfo() {
		// Resets both slots to the not-loaded marker, then reloads at once, so the counter getters
		// see fresh values.
		homeInfoCache = new int[2];
		homeInfoCache[0] = homeInfoCache[1] = -1;
		loadHomeInfoCache();
	}
	
	/* REFRESH FEED MANAGEMENT - END */



	protected void loadHomeInfoCache(){
		Utility.Log.d(DEBUG_TAG, "loading home info cache");
		// These defaults of 0 stay if the queries throw before assigning; a value read before the
		// failure is kept.
		int lastPolledUT = 0;
		int totalPosts = 0;
		try{
			Cursor newsSettings = StreamSettingDataSource.getNewsSetting(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
	    	newsSettings.moveToFirst();
	    	// Reads last_polling from the first row of the news setting as a long and narrows it
	    	// to int.
	    	lastPolledUT = (int)newsSettings.getLong(newsSettings.getColumnIndex("last_polling"));
	    	newsSettings.close();
	    	
	    	totalPosts = FbPostDataSource.getCountNewsFeedPosts(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
		}
		catch(Exception e){
			e.printStackTrace();
		}
    	homeInfoCache[0] = lastPolledUT;
    	homeInfoCache[1] = totalPosts;
	}
	
	protected int[] getHomeInfo(){
		if(homeInfoCache[0] < 0 || homeInfoCache[1] < 0){
			loadHomeInfoCache();
		}
		return homeInfoCache;
	}
	
	
	
	/* FEED SPECIFIC METHODS - BEGIN */

	@Override
	protected Cursor getPosts(SQLiteDatabase database, int startOffset, int limit) {
		return FbPostDataSource.getNewsFeedPosts(database, startOffset, limit);
	}
	@Override
	protected String getOnDataUpdateBroadcastAction() {
		return "am.ostre.updated.news";
	}

	@Override
	protected FacebookJob getRefreshDataJob() {
		return new FetchFbNewsJob(1);
	}
	
	/* FEED SPECIFIC METHODS - END */

	
	/* LIST CONTENT SPECIFIC CALLBACKS - BEGIN */

	public void onShareClick(View v) {
		String postId = (String)v.getTag();
		Utility.Log.d(DEBUG_TAG, "enqueueing share on post id " + postId);
		Utility.getFbPublishJobFromPostId(postId, getApplicationContext());
		
		getApplicationContext().startService(new Intent(getApplicationContext(), AllJobsUpdaterService.class));
		//enqueue job to get your stream facebook
		String loggedUserId = getApplicationContext().getSharedPreferences("ostream", Context.MODE_PRIVATE).getString("loggedUserId", "");
		// Uses the logged-in user id from the "ostream" preferences, or an empty string if none
		// was stored.
		FacebookJob updateJob = new FetchFbProfileStreamJob(loggedUserId, 0);
		JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase(), updateJob);
		
		GoogleAnalyticsTracker.getInstance().trackEvent("post", "share", "fromHome", 1);
	}

	public void onAttachmentClick(View v) {
		// The tag holds the attachment URL, which is opened with the generic VIEW action.
		String attachmentUrl = (String)v.getTag();
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(attachmentUrl));
        startActivity(viewIntent);
	}

	public void onProfileClick(View v) {
		// The tag must be a Long; it is passed on as the "profileId" extra.
		Long profileId = (Long)v.getTag();
		Intent profileIntent = new Intent(getBaseContext(), ShowProfilePostsActivity.class);
		profileIntent.putExtra("profileId", profileId);
		startActivity(profileIntent);
	}

	public void onShowMoreClick(View v) {
	}
	
	/* LIST CONTENT SPECIFIC CALLBACKS - END */

	/* RECURRING SERVICE MANAGEMENT - BEGIN */
	
	private void setupUpdateRecurringAlarm(){
    	Calendar calendar = Calendar.getInstance();
    	int currentMinute = calendar.get(Calendar.MINUTE);
    	// Example: at minute 23, from is 3 and toAdd is 2, so the first alarm is at minute 25,
    	// second 0. At minute 20, toAdd is 5, so the first run is at 25 and never the current
    	// minute. At minute 57 the minute becomes 60, and the lenient Calendar rolls into the next
    	// hour.
    	int from = currentMinute%updaterServiceInterval;
    	int toAdd = updaterServiceInterval - from;

    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MINUTE, currentMinute + toAdd);
    	
    	Intent updaterAlarmReceiver = new Intent(getApplicationContext(), UpdateAlarmReceiver.class);
    	PendingIntent updaterAlarmReceiverIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, updaterAlarmReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	AlarmManager updaterAlarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    	
    	updaterAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), updaterServiceInterval * 60 * 1000, updaterAlarmReceiverIntent);
		Utility.Log.d(DEBUG_TAG, "Update recurring alarm set at <" + (int)(calendar.getTime().getTime()/1000) + ">");
	}
	
	private void setupCleanerRecurringAlarm(){
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR runs from 0 to 11, so from always equals currentHour and HOUR is always
		// set to 12. The lenient Calendar turns that into the next noon or midnight. For example,
		// at 7 p.m. (HOUR 7) the first run is at midnight.
		int currentHour = calendar.get(Calendar.HOUR);
		int from = currentHour%cleanerServiceInterval;
		int toAdd = cleanerServiceInterval - from;

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR, currentHour + toAdd);
    	
		Intent cleanerAlarmReceiver = new Intent(getApplicationContext(), CleanerAlarmReceiver.class);
		PendingIntent cleanerAlarmReceiverIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, cleanerAlarmReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
    	
		AlarmManager cleanerAlarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	
    	cleanerAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), cleanerServiceInterval * 60 * 60 * 1000, cleanerAlarmReceiverIntent);
		Utility.Log.d(DEBUG_TAG, "Cleaner recurring alarm set at <" + (int)(calendar.getTime().getTime()/1000) + ">");
	}
	
	private void setupRecurringAlarms(){
		setupUpdateRecurringAlarm();
		setupCleanerRecurringAlarm();
	}
	public void onPublishClick(View v){
		Utility.Log.d(DEBUG_TAG, "request to publish ");
		Intent publishIntent = new Intent(getApplicationContext(), am.ostre.Activity.PublishActivity.class);
		startActivity(publishIntent);
	}
	

	/* RECURRING SERVICE MANAGEMENT - END */
	
	/* NOT VIEW DEPENDENT */
	
	@Override
	protected int getFeedCountCachedTotalPosts(){
		// Both counters come from the same lazily loaded cache, so the first read of either does
		// one database load.
		return getHomeInfo()[1];
	}

	/* CACHE */
    
	@Override
	protected int getFeedLastPolledUT() {
		return getHomeInfo()[0];
	}


}
