package am.ostre.Service;

import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.DataSource.FbPhotoDataSource;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.Refresh.RefreshFbFriendsJob;
import am.ostre.FacebookJob.Refresh.RefreshFbSubscribedGroupsJob;
import am.ostre.FacebookJob.Refresh.RefreshFbSubscribedPagesJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.OStreamApplication;
import am.ostre.OStreamBackupHandler;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.android.Facebook;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Runs the daily maintenance in the background. Each step is guarded by its own preference key
 * holding the day of the year it last finished, so a second run on the same day skips steps
 * already done. A key is written only after its step succeeds, so a failed step runs again on the
 * next start.
 */
public class CleanerTask extends AsyncTask<Context, Void, Boolean> {
	
	private static final String DEBUG_TAG = "cleaner async task";
		
	private static final int COUNT_POSTS_TO_KEEP_NEWS_FEED = 100; 
	private static final int COUNT_POSTS_TO_KEEP_PROFILE = 20;
	private static final int INTERVAL_DAYS_REFRESH_CONNECTIONS = 10;
	
	private static final int DAYS_TO_KEEP_TEMPORARY_POSTS = 0;
	private static final int DAYS_TO_KEEP_TEMPORARY_PHOTOS = 0;
	private static final int DAYS_TO_KEEP_SUBSCRIBED_PROFILE = 0;
	
	public static final int COUNT_NOTIFICATIONS_TO_KEEP = 10; 
	
	private boolean isSubscritionProfileSetup;
	
	private Context context;
	
	/**
	 * This stays 0 until some code assigns it; it is passed as the age limit for cleaning the news
	 * feed.
	 */
	public static int NEWS_FEED_DASY_AGO_LIMIT;
	
	// store a reference to application context and call application method to set async task running or not running
	@Override
	protected Boolean doInBackground(Context... contexts) {
		
		// First check if passed params are valid
		if (contexts == null || contexts.length == 0) {
			Utility.Log.d(DEBUG_TAG, "Instruction params invalid");
			return false;
		}
		
		Utility.Log.e(DEBUG_TAG, "cleaner async task started");
		
		Context context = contexts[0];
		this.context = context;
		
		Calendar calendar = Calendar.getInstance();
		
		// DAY_OF_YEAR is 1 to 366. A step key that was never written reads as 0 and never matches,
		// so every step runs on the first start.
		int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

		// check first if another cleaner is already running, in case return false
		if (((OStreamApplication)context).isCleanerTaskRunning()) {
			Utility.Log.e(DEBUG_TAG, "NOT EXECUTING CLEANER TASK BECAUSE THERE IS ALREADY ONE RUNNING");
			return false;
		}
		
		// The finally block clears the running flag on every exit from here, including the early
		// false returns after a failed refresh.
		try {
			
			// Set that a cleaner is running
			((OStreamApplication)context).setCleanerTaskRunning();
			
			// this is our app shared preferences
			SharedPreferences settings = context.getSharedPreferences("ostream", 0);
			
			// Get access token and access token expiration from preferences
			// and init the Facebook object
			String facebookAccessToken = settings.getString("facebookAccessToken", null);
			long facebookAccessTokenExpiration = settings.getLong("facebookAccessTokenExpiration", 0);
	    
	    	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	        facebook.setAccessToken(facebookAccessToken);
	        facebook.setAccessExpires(facebookAccessTokenExpiration);
	        
	        // we explicitly set it to false
			isSubscritionProfileSetup = false;
			
			// The default of 0 means the subscription setup has never completed. It becomes 1 only
			// after all three connection refreshes succeed.
			if (settings.getInt("subscriptionSetup", 0) == 0) {
				// this is really a subscription profile setup
				Utility.Log.e(DEBUG_TAG, "cleaner async task this is also the subscription profile setup");
				isSubscritionProfileSetup = true;
			}
			
	        // Worked example with an interval of 10: last = 5 refreshes from day 16 on. The
	        // default of -11 gives -11 + 10 = -1, so any day passes. Last = 360 and day = 3
	        // refreshes because the year has wrapped.
	        int lastDayRefreshCleanerStarted;
	        
	        Utility.Log.e(DEBUG_TAG, "cleaner async task step 1, cleaner started");
	        
	        // check last  day cleaner started
	        if (settings.getInt("dailyCleanerStep1", 0) != currentDay) {
	        	Utility.Log.e(DEBUG_TAG, "cleaner async task step 1.1, cleaning news feed"); 
	        	FbPostDataSource.cleanOldPostsNewsFeed(DbAccessor.getWriteDbHelper(context).getDatabase(), COUNT_POSTS_TO_KEEP_NEWS_FEED, NEWS_FEED_DASY_AGO_LIMIT);
				
	        	
	        	Utility.Log.e(DEBUG_TAG, "Step 1.2 Going to call daily notifications cleaner");
				FbNotificationDataSource.dailyCleanNotifications(DbAccessor.getWriteDbHelper(context).getDatabase(), context, COUNT_NOTIFICATIONS_TO_KEEP);
				
				settings.edit().putInt("dailyCleanerStep1", currentDay).commit();
			}
	        
			// These key names are stored in preferences. Renaming one makes its step run again,
			// because the new key reads the default 0.
			if (settings.getInt("dailyCleanerStep5", 0) != currentDay) {
				Utility.Log.e(DEBUG_TAG, "cleaner async task step 2");
				Utility.Log.d(DEBUG_TAG, "cleaner async task step 2.1 cleaning groups");
				cleanGroups(DbAccessor.getWriteDbHelper(context).getDatabase());
				Utility.Log.d(DEBUG_TAG, "cleaner async task step 2.2 cleaning pages");
				cleanPages(DbAccessor.getWriteDbHelper(context).getDatabase());
				Utility.Log.d(DEBUG_TAG, "cleaner async task step 2.3 cleaning friends");
				cleanFriends(DbAccessor.getWriteDbHelper(context).getDatabase());
				
				settings.edit().putInt("dailyCleanerStep5", currentDay).commit();
			}
			
			// if the refresh never ran, the default makes it run now
			lastDayRefreshCleanerStarted = settings.getInt("lastDayRefreshCleanerStarted", -(INTERVAL_DAYS_REFRESH_CONNECTIONS+1));
			
			// refresh connections every INTERVAL_DAYS_REFRESH_CONNECTIONS days, or when a new year has started
	        if (currentDay > (lastDayRefreshCleanerStarted + INTERVAL_DAYS_REFRESH_CONNECTIONS)
	        		|| currentDay < lastDayRefreshCleanerStarted) {
		        
		        // Each refresh has its own key. If friends fails after groups succeeded, a rerun
		        // on the same day resumes at friends.
		        if (settings.getInt("dailyCleanerStep2", 0) != currentDay) {
		        	Utility.Log.e(DEBUG_TAG, "cleaner async task step 2");
		        	// step 2, update groups
					if (refreshGroups(facebook, context) == false)
						return false;
						
					settings.edit().putInt("dailyCleanerStep2", currentDay).commit();
				}
	
				if (settings.getInt("dailyCleanerStep4", 0) != currentDay) {
					// step 4, update friends
					if (refreshFriends(facebook, context) == false)
						return false;
					
					settings.edit().putInt("dailyCleanerStep4", currentDay).commit();
				}
				
				if (settings.getInt("dailyCleanerStep3", 0) != currentDay) {
					// step 3, update pages
					if (refreshPages(facebook, context) == false)
						return false;
					
					settings.edit().putInt("dailyCleanerStep3", currentDay).commit();
				}
				
				// This is written only after all three refreshes succeed, so a failed refresh
				// keeps the interval check true on the next start.
				settings.edit().putInt("lastDayRefreshCleanerStarted", currentDay).commit();
				
				// The flag is set to 1 before the starred items are restored. onPostExecute reads
				// it back to decide whether to show the completion toast.
				if (isSubscritionProfileSetup) {
					settings.edit().putInt("subscriptionSetup", 1).commit();
					// restore starred
					OStreamBackupHandler.restoreStarred(context);
				}
	        }
	        
			// now delete temporary posts and photos
	        if (settings.getInt("dailyCleanerStep6", 0) != currentDay) {
	        	Utility.Log.e(DEBUG_TAG, "cleaner async task step 4, deleting temporary posts");
	        	FbPostDataSource.deleteTemporaryPosts(context, DbAccessor.getWriteDbHelper(context).getDatabase(), DAYS_TO_KEEP_TEMPORARY_POSTS);
	        	FbPhotoDataSource.deleteTemporaryPhotos(context, DbAccessor.getWriteDbHelper(context).getDatabase(), DAYS_TO_KEEP_TEMPORARY_PHOTOS);
	        	
	        	settings.edit().putInt("dailyCleanerStep6", currentDay).commit();
	        }
			
			// setup had no problems, so data can be safely set to avoid future repetition.
			Utility.Log.e(DEBUG_TAG, "cleaner async task step 5, setting the process as finished");
			// This is reached only when no refresh returned early.
			settings.edit().putInt("dailyCleaner", currentDay).commit();
			
			Utility.Log.e(DEBUG_TAG, "cleaner async task step 6, checking application updates");
			
			// now check if there is some update
			boolean mustDownloadNewApp = Utility.checkApplicationUpdates(context);
			
			// The result of the update check is stored so other code can read it later without
			// checking again.
			settings.edit().putBoolean("mustDownloadNewApp", mustDownloadNewApp).commit();
			
			Utility.Log.e(DEBUG_TAG, "cleaner async task step 7 backing up configuration");
			OStreamBackupHandler.backupConfiguration(context);
			
			Utility.Log.e(DEBUG_TAG, "cleaner async task step 8 deleting eventually old sd directories");
			Utility.deleteOldVersionSdCache(context);
			
			Utility.Log.e(DEBUG_TAG, "cleaner async task finished successfully!");
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			((OStreamApplication)context).setCleanerTaskNotRunning();
		}
		
		return true;
	}

	/*
	 * This method cleans the old posts from subscribed groups
	 */
	protected void cleanGroups(SQLiteDatabase database) {
		
		Cursor allGroups = StreamSettingDataSource.getAllGroups(database, 0);
		Utility.Log.d(DEBUG_TAG, "groups fetched");
		
		cleanSubscribedProfiles(database, allGroups);
		
		allGroups.close();
	}
	
	/*
	 * This method cleans the old posts from subscribed pages
	 */
	protected void cleanPages(SQLiteDatabase database) {
		
		Cursor allPages = StreamSettingDataSource.getAllPages(database, 0);
		
		cleanSubscribedProfiles(database, allPages);
		
		allPages.close();
	}
	
	/*
	 * This method cleans the old posts from subscribed friends
	 */
	protected void cleanFriends(SQLiteDatabase database) {
		
		Cursor allFriends = StreamSettingDataSource.getAllFriends(database, 0);
		
		cleanSubscribedProfiles(database, allFriends);
		
		allFriends.close();
	}
	
	/* 
	 * This method, from a cursor of stream source ids, removes all old
	 * unnecessary posts of each profile.
	 */
	protected void cleanSubscribedProfiles(SQLiteDatabase database, Cursor allProfiles) {
		
		String profileId;
		
		// On an empty cursor isAfterLast is already true, so no profile is cleaned. The cursor
		// needs an "_id" column. The caller closes it.
		allProfiles.moveToFirst();
		
		while (!allProfiles.isAfterLast()) {
			profileId = allProfiles.getString(allProfiles.getColumnIndex("_id"));
			
			Utility.Log.d(DEBUG_TAG, "iterating profile id" + profileId);
			
			FbPostDataSource.cleanOldPostsSubscribedProfile(profileId, database, COUNT_POSTS_TO_KEEP_PROFILE, DAYS_TO_KEEP_SUBSCRIBED_PROFILE);
			
			allProfiles.moveToNext();
		}
	}
	
	/**
	 * Runs a single job under key 1. A result of 0 is success; any other value returns false, so
	 * the caller stops the refresh sequence.
	 */
	protected boolean refreshPages(Facebook facebook, Context context) {
		// these jobs from jobqueue are passed to the job runner
		FacebookJobQueue<Long, FacebookJob> jobQueue;
		HashMap<Long, Integer> jobResultHashMap;
		int jobResult;
		
		// =============================
		// Run refresh pages job
		// =============================
		
		RefreshFbSubscribedPagesJob fetchPagesJob = new RefreshFbSubscribedPagesJob();
		
		jobQueue = new FacebookJobQueue<Long, FacebookJob>();
		jobQueue.put(1L, fetchPagesJob);
		
		FacebookJobRunner fetchPagesRunner = new FacebookJobRunner(jobQueue, facebook, context);
		jobResultHashMap = fetchPagesRunner.run();
		
		jobResult = jobResultHashMap.get(1L);
		
		if (jobResult != FacebookJobRunner.OK)
			return false;
		
		return true;
	}


	protected boolean refreshFriends(Facebook facebook, Context context) {
		// these jobs from jobqueue are passed to the job runner
		FacebookJobQueue<Long, FacebookJob> jobQueue;
		HashMap<Long, Integer> jobResultHashMap;
		int jobResult;
		
		// =============================
		// Run refresh users job
		// =============================
		RefreshFbFriendsJob fetchUsersJob = new RefreshFbFriendsJob();
		
		jobQueue = new FacebookJobQueue<Long, FacebookJob>();
		jobQueue.put(1L, fetchUsersJob);
		
		FacebookJobRunner fetchUsersRunner = new FacebookJobRunner(jobQueue, facebook, context);
		jobResultHashMap = fetchUsersRunner.run();
		
		jobResult = jobResultHashMap.get(1L);
		
		if (jobResult != FacebookJobRunner.OK)
			return false;
		
		return true;
	}

	protected boolean refreshGroups(Facebook facebook, Context context) {
		// these jobs from jobqueue are passed to the job runner
		FacebookJobQueue<Long, FacebookJob> jobQueue;
		HashMap<Long, Integer> jobResultHashMap;
		int jobResult;
		
		// =============================
		// Run refresh groups job
		// =============================
		RefreshFbSubscribedGroupsJob fetchGroupsJob = new RefreshFbSubscribedGroupsJob();
		
		jobQueue = new FacebookJobQueue<Long, FacebookJob>();
		jobQueue.put(1L, fetchGroupsJob);
		
		FacebookJobRunner fetchGroupsRunner = new FacebookJobRunner(jobQueue, facebook, context);
		jobResultHashMap = fetchGroupsRunner.run();
		
		jobResult = jobResultHashMap.get(1L);
		
		if (jobResult != FacebookJobRunner.OK)
			return false;
		
		return true;
	}
	
	/**
	 * This shows the toast only in the run that did the setup and then marked it as completed.
	 */
	@Override
	protected void onPostExecute(Boolean success) {
		SharedPreferences settings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
		
		if (isSubscritionProfileSetup && settings.getInt("subscriptionSetup", 0) == 1)
			Toast.makeText(context, "oStream Setup on your device is now completed, all features are now available!", Toast.LENGTH_LONG).show();						
	}
}
