/*
 * Lists one profile's posts from the local database under a header that shows its name, kind,
 * picture and sync star. onResume reads the profile id from the "profileId" extra. getProfileInfo
 * loads the header lazily and fills profileInfoCache, whose two entries feed getFeedLastPolledUT
 * and getFeedCountCachedTotalPosts. That same load sets profileType, which picks the sort order in
 * getPosts. Until the header has loaded, profileType is empty and posts are ordered by created
 * time. The star click writes the sync setting to the database, then backs up the configuration in
 * an AsyncTask.
 */
package am.ostre.Activity;

import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.FetchFbProfileStreamJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.OStreamBackupHandler;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;

public class ShowProfilePostsActivity extends OstreamFeedActivityAbstract {

	private static final String DEBUG_TAG = "show profile activity";
	
	
	/**
	 * Stays null until onResume reads it from the intent extras.
	 */
	protected Long profileId;
	/**
	 * Set to true from the stream settings only when the profile is not the logged user's own.
	 * onSynchronizedClick flips it.
	 */
	protected boolean isStarred = false;

	/**
	 * Only ever set to true in this code, when profileId matches the stored loggedUserId.
	 */
	private boolean isProfileOwner = false;
	protected String profileType = "";
	
	private static final int AUTOUPDATE_INTERVAL_LASTUPDATE = 300; 
	
	private static final int AUTOUPDATE_INTERVAL_LASTPOLLING = 120; 

	// [last_polled_ut,cached_total_posts]
	protected int[] profileInfoCache = {-1,-1};
	
	protected String groupName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Utility.Log.d(DEBUG_TAG,"show profile activity started");

	}

	@Override
	public void onResume() {

		// get the profile from the intent extras
		try {

			// Bundle.getLong returns 0 when the key is absent. A missing "profileId" therefore
			// gives 0 rather than null, and only missing extras leave profileId unchanged.
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				profileId = extras.getLong("profileId");
				
				// Compared as strings: a profileId of 42 matches a stored loggedUserId of "42".
				SharedPreferences settings = getApplicationContext().getSharedPreferences("ostream",MODE_PRIVATE);
				String loggedUserId = settings.getString("loggedUserId", "");
				
				// check if the logged user is the profile owner
				if (profileId.toString().equals(loggedUserId)) {
					isProfileOwner = true;
				}
				
			} 
		} catch (Exception e) {
			e.printStackTrace();
			
		}

		Utility.Log.d(DEBUG_TAG,"show profile activity resumed for profileId <"+profileId+">");

		// if unable to retrieve the profileId, the screen is closed
		if (profileId == null) {
			Utility.Log.d(DEBUG_TAG,"Error while building profile id "+profileId);
			finish();
		}
		// Runs on every path, even after finish(), because Android requires onResume overrides to
		// call through to super.
		super.onResume();

	}

	@Override
	protected void onNewDataAvailable(Intent intent) {

	
		super.onNewDataAvailable(intent);

	}

	/**
	 * Setting both entries to -1 makes the next getProfileInfo call reload the header and the
	 * counts from the database.
	 */
	@Override
	protected void refreshFeedInfo() {
		
		// clean and re-calculate the cache of the profile in formations
		this.profileInfoCache = new int[]{-1,-1};
	}

	/**
	 * Load the profile info cache
	 * the cache index 
	 * 0: last_polling date
	 * 1: cachedTotalPosts  (related to this profile)
	 */
	protected void loadProfileInfoCache() {

		// These defaults are written to the cache even if the try block throws. Because they are
		// not negative, getProfileInfo will not retry until refreshFeedInfo resets the cache.
		int lastPolledUT = 0;
		int totalPosts = 0;

		try {
			
			// Counted before the actor lookup, so this count survives a failure later in the
			// block.
			totalPosts = FbPostDataSource.getCountProfileLastPosts(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), profileId);

			// get profile information
			Cursor profileInfo = FbProfileDataSource.getActor(String.valueOf(profileId), DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
			startManagingCursor(profileInfo);

			// The count is not checked. An empty actor cursor makes the next getString throw, and
			// the catch below handles it, leaving lastPolledUT at 0.
			profileInfo.moveToFirst();
			Utility.Log.d(DEBUG_TAG,"profile info "+profileInfo.getString(profileInfo.getColumnIndex("name")));

			
			RelativeLayout profileLabelContainer = (RelativeLayout) findViewById(R.id.profileLabelContainer);
			profileLabelContainer.setVisibility(View.VISIBLE);

			// show the name
						
			TextView textViewProfileLabel = (TextView) findViewById(R.id.profileLabel);
			textViewProfileLabel.setText(profileInfo.getString(profileInfo.getColumnIndex("name")));
			

			TextView textViewProfileDescription = (TextView) findViewById(R.id.profileDescription);
			
			ImageView profileStarActionImage = (ImageView) findViewById(R.id.staraction);
			
			//get feed settings
			Cursor profileInfoResult =  StreamSettingDataSource.getProfileSetting(DbAccessor.getReadDbHelper(this.getApplicationContext()).getDatabase(),profileId.toString());
			startManagingCursor(profileInfoResult);
			
			if (profileInfoResult.getCount() > 0) {
				profileInfoResult.moveToFirst();
				
				Utility.Log.d(DEBUG_TAG,"profile info result "+profileInfoResult.getCount());
				
				// last_polling is read as a long and narrowed to an int.
				lastPolledUT = (int) profileInfoResult.getLong(profileInfoResult.getColumnIndex("last_polling"));
	
				int fieldIsStarred = (int) profileInfoResult.getLong(profileInfoResult.getColumnIndex("is_starred"));
				
				profileType = profileInfoResult.getString(profileInfoResult.getColumnIndex("type"));
				
				// The friend description is set only for someone else's profile. Types other than
				// these three leave the description text as it is.
				if (profileType.equals("1_FRIEND")){
					if (!this.isProfileOwner) {
						textViewProfileDescription.setText("Your friend");
					}
				} else
					if (profileType.equals("2_GROUP")){
						textViewProfileDescription.setText("A group you belong to");
					} else if (profileType.equals("3_PAGE")){
						textViewProfileDescription.setText("A page you like");
					}


				/*
				 * synchronized/not synchronized action
				 */
				if (!this.isProfileOwner) {
					
					// isStarred is only raised here, never cleared. For the owner, the star image
					// keeps its layout default.
					if (fieldIsStarred == StreamSettingDataSource.IS_STARRED_TRUE) {
						isStarred = true;
					}
	
					if (isStarred == false) {
						profileStarActionImage.setImageResource(R.drawable.syncronizeprofile);
					} else {
						profileStarActionImage.setImageResource(R.drawable.syncronizedprofile);
					}
				
				}
	
			} else {
				// With no settings row, the star is hidden and this cursor is closed at once. When
				// a row is found, the cursor stays managed.
				profileStarActionImage.setVisibility(View.GONE);
				stopManagingCursor(profileInfoResult);
				profileInfoResult.close();
			}
				
			/*
			 * The profile icon
			 */

			// build the image of the profile
			ImageView profileIconImageView = (ImageView) findViewById(R.id.profileImage);

			// The picture comes from a cache file path built from the actor's _id.
			String profileIcon = FbProfileDataSource.getActorPicCacheFile(this.getApplicationContext(), profileInfo.getString(profileInfo.getColumnIndex("_id")));
			profileIconImageView.setImageURI(Uri.fromFile(new File(profileIcon)));

			stopManagingCursor(profileInfo);
			profileInfo.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both entries are written together after the try, so one assignment leaves neither
		// negative.
		profileInfoCache[0] = lastPolledUT;
		profileInfoCache[1] = totalPosts;

	}

	protected int[] getProfileInfo() {
		
		// A negative entry means the cache was never loaded or was reset.
		if (profileInfoCache[0] < 0 || profileInfoCache[1] < 0) {
			loadProfileInfoCache();
		}
		
		return profileInfoCache;

	}


	@Override
	protected Cursor getPosts(SQLiteDatabase db, int start, int limit) {

		Cursor posts = null;

		// Group posts are ordered by updated time; every other profile type is ordered by created
		// time.
		if (this.profileType.equals("2_GROUP")) {
			posts = FbPostDataSource.getProfileLastPostsOrderedByUpdatedTime(
					db, profileId,start,limit);
		} else
		{
			posts = FbPostDataSource.getProfileLastPostsOrderedByCreatedTime(
					db, profileId,start,limit);
		}

		return posts;

	}


	/*************************************************************************************************
	 * Events for objects in the view
	 * ***********************************************************************************************
	 */

	/*
	 * Profile button clicked, requesting to show the profile in a new acitivity
	 */
	public void onProfileClick(View v) {

		// The tag must hold a Long. It opens another instance of this activity for that profile.
		Long profileId = (Long) v.getTag();

		Intent myIntent = new Intent(getBaseContext(),ShowProfilePostsActivity.class);
		myIntent.putExtra("profileId", profileId);
		startActivity(myIntent);

	}

	/*
	 * Synchronize button clicked, toggling the synchronization of the profile
	 */
	public void onSynchronizedClick(View v) {

		SharedPreferences sharedPref = this.getSharedPreferences("ostream",Context.MODE_PRIVATE);
		// A missing or 0 subscriptionSetup flag blocks starring and unstarring.
		int flagSetup = sharedPref.getInt("subscriptionSetup", 0);

		if ( flagSetup == 0 ) {
			/*
			 * setup is not complete, you can't starr a profile yet
			 */
			Toast.makeText(this.getApplicationContext(), "Setup is not finished: you can't synchronize a profile yet. Please try in few minutes.",Toast.LENGTH_LONG).show();
		} else {

			if (isStarred == false) {

				SQLiteDatabase db = DbAccessor.getWriteDbHelper(this.getApplicationContext()).getDatabase();

				// The database is written first, then the toast, the in-memory flag and the icon
				// are updated, and the backup runs off the UI thread.
				StreamSettingDataSource.starSetting(String.valueOf(profileId), db);
				
				Toast.makeText(this.getApplicationContext(), "This profile is now synchronized hourly",Toast.LENGTH_LONG).show();

				isStarred = true;

				ImageView profileStarActionImage = (ImageView) findViewById(R.id.staraction);
				profileStarActionImage.setImageResource(R.drawable.syncronizedprofile);

				// update the configuration
				new ConfigurationBackup().execute();

			} else {

				SQLiteDatabase db = DbAccessor.getWriteDbHelper(this.getApplicationContext()).getDatabase();

				StreamSettingDataSource.unStarSetting(String.valueOf(profileId), db);
				
				Toast.makeText(this.getApplicationContext(), "This profile is not anymore synchronized",Toast.LENGTH_LONG).show();

				isStarred = false;

				ImageView profileStarActionImage = (ImageView) findViewById(R.id.staraction);
				profileStarActionImage.setImageResource(R.drawable.syncronizeprofile);

				// update the configuration
				new ConfigurationBackup().execute();
			}
			
		}


	}

	/*
	 * List item clicked, requesting to show the post in a new activity
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Cursor itemCursor = (Cursor) getListAdapter().getItem(position);
		// Column 0 of the list row is used as the post id and passed to ShowPostActivity as
		// "elementId".
		String postId = itemCursor.getString(0);
		Utility.Log.d(DEBUG_TAG,"Request to show post id " + postId);

		/* Show the post */
		Intent myIntent = new Intent(getBaseContext(),ShowPostActivity.class);
		myIntent.putExtra("elementId", postId);
		startActivity(myIntent);

		super.onListItemClick(l, v, position, id);

	}

	/**
	 * Show attachment
	 */
	public void onAttachmentClick(View v) {
		
		//get the Uri from the tag attribute
		String attachmentUrl = (String) v.getTag();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(attachmentUrl));
		startActivity(browserIntent);
	}

	/**
	 * Share the current post
	 * @param v
	 */
	public void onShareClick(View v){

		String postId = (String) v.getTag();

		Utility.Log.d(DEBUG_TAG,"enqueueing share on post id " + postId);

		Utility.getFbPublishJobFromPostId(postId,getApplicationContext());

		// call now the service
		Intent updaterIntent = new Intent(this.getApplicationContext(),AllJobsUpdaterService.class);
		this.getApplicationContext().startService(updaterIntent);
		
		// fetch the posts after the published element

		SharedPreferences settings = getApplicationContext().getSharedPreferences("ostream",
				MODE_PRIVATE);

		String loggedUserId = settings.getString("loggedUserId", "");


		// at the end, fetch the posts
		FacebookJob job = new FetchFbProfileStreamJob(loggedUserId,0);

		// The follow-up fetch targets loggedUserId's stream, not profileId's.
		SQLiteDatabase db = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();

		JobQueueDataSource.enqueue(db, job);
		
		GoogleAnalyticsTracker.getInstance().trackEvent(
				   "post",  // Category
				   "share",  // Action
				   "fromProfile",  // Label
				   1);       // Value

	}


	@Override
	protected String getOnDataUpdateBroadcastAction() {

		// The action is keyed by the profile id as a string, so only updates for this profile
		// match.
		return FetchFbProfileStreamJob.getBroadcastAction(String.valueOf(profileId));

	}

	@Override
	protected FacebookJob getRefreshDataJob() {

		return new FetchFbProfileStreamJob(String.valueOf(profileId),1);

	}

	@Override
	protected ListView getActivityListView() {
		return this.getListView();
	}
	
	/**
	 * Publish something to the current profile
	 * @param v as the View on which is clicked the function
	 */
	public void onPublishClick(View v) {
		
		Utility.Log.d(DEBUG_TAG,"request to publish with targetId "+profileId);
		Intent intent =new Intent(getApplicationContext(),PublishActivity.class);
		// The target is passed as a String, even though profileId is a Long.
		intent.putExtra("targetId", String.valueOf(profileId));
		startActivity(intent);
		
	}

	@Override
	protected int getFeedCountCachedTotalPosts() {
		
		// Index 1 holds the cached post count; reading it may trigger the lazy header load.
		return this.getProfileInfo()[1];
	}

	@Override
	protected int getFeedLastPolledUT() {
		
		// Index 0 holds the last polling time, taken from the stream settings row, or 0 if there
		// is no row.
		return this.getProfileInfo()[0];
	}

	/**
	 * async task to backup the user configuration
	 */
	protected class ConfigurationBackup extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Uses the outer activity's application context; doInBackground runs off the UI
			// thread.
			OStreamBackupHandler.backupConfiguration(getApplicationContext());

			return null;
		}

	}

}
