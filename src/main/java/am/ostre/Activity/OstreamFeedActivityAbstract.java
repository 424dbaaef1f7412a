/*
 * Shows a feed of posts from the local SQLite database in a paged list, with subclasses supplying
 * the posts query, the cached post total, the last poll time and a feed-info refresh.
 * postCurrentLimit is the shared window size: it starts at min(12, total), grows by 9 when
 * scrolling nears the bottom, grows by the count of new posts after a successful update broadcast,
 * and is kept across recreation in the instance state. After each list load, posts are scanned two
 * positions at a time for missing actor or target profiles and attachment pictures. Each missing
 * item starts a background download, and when that download ends the list is reloaded and the scan
 * moves on. Like and unlike clicks enqueue jobs in the database and start the job updater service,
 * and onResume starts the feed update service once the last poll is more than 120 seconds old.
 */
package am.ostre.Activity;

import am.ostre.CursorAdapter.PostCursorAdapter;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJob.FetchFbProfileJob;
import am.ostre.FacebookJob.LikePostJob;
import am.ostre.FacebookJob.UnLikePostJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;


public abstract class OstreamFeedActivityAbstract  extends OstreamListActivityAbstract implements android.widget.AbsListView.OnScrollListener {
	private final static String DEBUG_TAG = "oStream feed activity abstract";

	protected Long profileId;
	private int feedCountCachedTotalPosts; // feed total posts
	/**
	 * Seconds since the last poll after which onResume starts the update service on its own.
	 */
	protected static final int AUTOUPDATE_INTERVAL_LASTPOLLING = 120;
	protected static final int AUTOUPDATE_INTERVAL_LASTUPDATE = 600;
	/**
	 * Initial window size, capped by the cached total: 30 cached posts give 12, while 5 give 5.
	 */
	protected static final int DEFAULT_POST_LIMIT = 12;
	
	/**
	 * Post feed current limit
	 */
	protected int postCurrentLimit = -1;
	protected static final int NUM_POSTS_PRELOAD_TOP = 9;
	/**
	 * Posts added to the window each time scrolling nears the bottom; a limit of 12 with 30 cached
	 * becomes 21.
	 */
	protected static final int NUM_POSTS_PRELOAD_BOTTOM = 9;
	protected static final int MIN_POSTS_HIDDEN_ON_TOP = 3;
	/**
	 * Loading more starts once fewer than this many rows remain below the visible ones: with total
	 * 12, first visible 7 and 3 visible, lastVisible is 10 > 9, so it loads.
	 */
	protected static final int MIN_POSTS_HIDDEN_ON_BOTTOM = 3;
	protected static final int MAX_POSTS_HIDDEN_ON_TOP = 15;
	protected static final int MAX_POSTS_HIDDEN_ON_BOTTOM = 15;
	/**
	 * Created on the first resume when not premium, and destroyed in onDestroy.
	 */
	private AdView adView;

	/**
	 * Post ids already scanned, so each post's profiles and attachment are checked at most once
	 * per activity instance, even across reloads.
	 */
	protected List<String> postsProfilesChecked = new ArrayList<String>();
	protected List<String> postsAttachmentsChecked = new ArrayList<String>();
	/**
	 * Start position of the next two-post batch of each scan; loadList resets both to 0.
	 */
	protected int currentPostsProfilesChecking = 0;
	protected int currentPostsAttachmentsChecking = 0;
	private int feedLastPolledUT;
	
	/**
	 * This is needed to prevent several calls to load more posts while it is already trying to load more posts
	 */
	protected boolean loadingMoreData = false;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the window size so a recreated activity shows as many posts as before instead of
		// falling back to the default.
		savedInstanceState.putInt("postCurrentLimit", postCurrentLimit);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored as is, so a saved -1 is recomputed by loadList on the next load.
		postCurrentLimit = savedInstanceState.getInt("postCurrentLimit");
	}

	/**
	 * Load the data into the list view from the data source
	 */
	protected void loadList() {
		// Queries posts 0 to postCurrentLimit, attaches the cursor or swaps it into the existing
		// adapter, restores the stored scroll anchor, then restarts both consistency scans; an
		// exception while loading is printed and the scans still run.
		try {
			if(postCurrentLimit < 0) {
				postCurrentLimit = Math.min(DEFAULT_POST_LIMIT, getFeedCountCachedTotalPosts());
				Utility.Log.d(DEBUG_TAG, "initializating the post current limit to <" + postCurrentLimit + ">");
			}

			Utility.Log.d(DEBUG_TAG, "Showing posts starting from <" + 0 + "> and loading " + postCurrentLimit);
			Cursor posts = getPosts(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), 0, postCurrentLimit);
			
			// The activity deactivates and requeries this cursor along with its own lifecycle.
			startManagingCursor(posts);
			if (posts.getCount() == 0) {
				Utility.Log.d(DEBUG_TAG, "there are no posts in this stream");
				// dirt hack to make an update first time no data
				// automatically
				if (isFirstLoading) {
					// Marking the update manual makes startUpdateService and onNewDataAvailable
					// show progress and result toasts for it.
					setNextUpdateAsManual();
					Utility.Log.d(DEBUG_TAG, "it's the first update and feed is empty. Let's set the update as manual");
				}
			} else {
				ListView listView = getListView();
				// No adapter yet means this is the first load, so the adapter is created around
				// the new cursor.
				if (listView.getAdapter() == null) {
					Utility.Log.d(DEBUG_TAG, "the list view is actually not yet attached");
					PostCursorAdapter postCursorAdapter = new PostCursorAdapter(
							this,
							posts,
							R.layout.postsingleitem,
							DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
					setListAdapter(postCursorAdapter);
				} else {
					Utility.Log.d(DEBUG_TAG, "attaching list adapter and eventually scrolling to stored post id");
					// we have been called by activity refresh itself: let's save the current scroll position
					if(getStoredCurrentVisibleElementId().length() > 0) {
						Utility.Log.d(DEBUG_TAG, "there is already a stored current visible element id, let's keep it");
					} else {
						Utility.Log.d(DEBUG_TAG, "there is not a stored current visible element id, let's store it");
						storeCurrentScollPositionOnClassState();
					}
					Utility.Log.d(DEBUG_TAG, "the list view is actually already attached");
					// we have been called by activity refresh itself 
					PostCursorAdapter postCursorAdapter = (PostCursorAdapter) listView.getAdapter();
					// changeCursor closes the old cursor: it must no longer be managed, or the
					// activity requeries it, closed, on its next restart
					stopManagingCursor(postCursorAdapter.getCursor());
					postCursorAdapter.changeCursor(posts);
				}
				// The scroll place is restored by post id rather than by position, so the same
				// post stays in view after rows change.
				if(!getStoredCurrentVisibleElementId().equals("")) {
					Utility.Log.d(DEBUG_TAG, "There was a scrolled position element id store in class state, restoring it");
					// scroll position stored
					// retrieve the stored scroll position
					int itemPosition = getItemPositionByItemId(posts, getStoredCurrentVisibleElementId());
					// -1 means the stored post is no longer in the loaded window, so the scroll
					// position is left as it is.
					if(itemPosition > -1) {
						Utility.Log.d(DEBUG_TAG, "Item position found, restoring it");
						restoreScrollPosition(itemPosition, getStoredCurrentVisibleElementOffset());
					} else {
						Utility.Log.d(DEBUG_TAG, "Item id found but position not found anymore");
					}
				} else {
					Utility.Log.d(DEBUG_TAG, "There was NOT a scrolled position element id store in class state");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Both scans start again from the top on every reload; posts already in the checked lists
		// are skipped, so only posts not yet seen can start downloads.
		currentPostsProfilesChecking = 0;
		currentPostsAttachmentsChecking = 0;
		checkAttachmentsDataConsistency();
		checkProfilesDataConsistency();
	}

	public void onCreate(Bundle savedInstanceState) {
		Utility.Log.d(DEBUG_TAG, "oStream feed activity abstract started");
		super.onCreate(savedInstanceState);
		// The feed layout supplies the adsContainer view that onResume adds the banner to.
		setContentView(R.layout.feed);

	}

    protected abstract int getFeedCountCachedTotalPosts();
    /**
     * Unix time in seconds of the last poll; 0 is shown as no update date.
     */
    protected abstract int getFeedLastPolledUT();
    /**
     * The rows must carry the _id, actor_id, postactorname, target_id, posttargetname,
     * attachment_src and user_likes columns read by this class.
     */
    protected abstract Cursor getPosts(SQLiteDatabase db, int start, int limit);
    /**
     * Called after a successful update and before the counts are read again, so the getters must
     * reflect the new feed info afterwards.
     */
    protected abstract void refreshFeedInfo();

	@Override
	public void onResume() {
		super.onResume();

		// The list load and the auto update wait until the parent marks setup as completed.
		if (setupCompleted) {
			setUpdateStatus(getFeedLastPolledUT());
			// Seconds since the epoch; a poll stored 200 seconds ago gives 200 > 120, so the
			// update service starts.
			int nowUT = (int) (System.currentTimeMillis() / 1000);
			int secondsAgoPolling = nowUT - this.getFeedLastPolledUT();
			Utility.Log.d(DEBUG_TAG, "total posts " + this.getFeedCountCachedTotalPosts());
			Utility.Log.d(DEBUG_TAG, secondsAgoPolling + " seconds ago update");
	
			loadList();
			getListView().setOnScrollListener(this);
	
			if(secondsAgoPolling > AUTOUPDATE_INTERVAL_LASTPOLLING) {
				this.startUpdateService();
			}
		}
		

    	// Same preferences file that DownloadProfile reads the access token from.
    	SharedPreferences sharedPrefs = this.getSharedPreferences("ostream", 0);
    	// Ads are shown unless the "premium" preference holds a nonzero value. The banner is added
    	// on the first resume only; later resumes keep it.
    	boolean isPremium = sharedPrefs.getInt("premium", 0) != 0;
    	
    	if (!isPremium && adView == null) {
        	// Create the adView
    		adView = new com.google.ads.AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
          LinearLayout layout = (LinearLayout)findViewById(R.id.adsContainer);
          // Add the adView to it
          layout.addView(adView);
          adView.loadAd(Utility.admobCreateAdRequest(getApplicationContext()));
    	}
	}
	
	@Override
	public void onDestroy() {
		// The ad view is destroyed before the activity's own teardown.
		if (adView != null) adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	protected void setUpdateStatus(int lastPolledUT) {
		// Format the string showing the last update time.
		Utility.Log.e(DEBUG_TAG, "LAST UPDATE UT " + lastPolledUT);

		// 0 clears the date text; any other value is shown as a fuzzy relative time.
		if(lastPolledUT == 0) {
			this.setCustomUpdatedDate(null);
		} else {
			setCustomUpdatedDate(Utility.getFuzzyDate(lastPolledUT, true));
		}
	}

	public void refreshListData() {
		// Captures the post now at the top and its pixel offset so the following loadList can
		// scroll back to it.
		setStoredCurrentVisibileElementId(getCurrentVisibileElementId());
		setStoredCurrentVisibileElementOffset(getCurrentVisibileElementOffset());
		this.loadList();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount,
			int totalCount) {

		// onScroll fires often, so the flag stops a new load from starting while one is in
		// progress.
		if(setupCompleted && !loadingMoreData) {
			checkPostLoadBottom(firstVisible, visibleCount, totalCount);
		}
	}
	
	@Override
	public void onScrollStateChanged(final AbsListView view, 
			final int scrollState) {
	}

	
	private void checkPostLoadTop(int firstVisible, int visibleCount, int totalCount) {
	}
	
	private void checkPostLoadBottom(int firstVisible, int visibleCount, int totalCount) {
		// Index just past the last visible row, compared against totalCount to measure how many
		// rows remain below.
		int lastVisibile = firstVisible + visibleCount;
		
		// do we need to pre load posts?
		if(lastVisibile > (totalCount - MIN_POSTS_HIDDEN_ON_BOTTOM)) {
			// Nothing more is loaded once the window already covers every cached post.
			if(postCurrentLimit < this.getFeedCountCachedTotalPosts()) {				
				loadingMoreData = true;
				// we need to preload posts
				int oldPostCurrentLimit = postCurrentLimit;
				// if there are still posts that needs to be loaded
				// do the actual load
				int totalCachedPosts = this.getFeedCountCachedTotalPosts();
				if(totalCachedPosts > oldPostCurrentLimit) {
					// increase post current limit (never be greater than feedInfo limit)
					postCurrentLimit = Math.min(oldPostCurrentLimit + NUM_POSTS_PRELOAD_BOTTOM, this.getFeedCountCachedTotalPosts());
					Utility.Log.d(
						DEBUG_TAG,
						"Going to load more data on the bottom, old post current limit "
								+ "<" + oldPostCurrentLimit + "> new post current limit "
								+ "<" + postCurrentLimit + ">"
								+ "feedInfo limit " + this.getFeedCountCachedTotalPosts());
					// The reload runs on this thread, so the flag can be cleared as soon as it
					// returns.
					refreshListData();
					loadingMoreData = false;
				} else {
					Utility.Log.d(DEBUG_TAG, "Post feed bottom has been reached");
				}
			}
		}
	}
	
	protected void checkProfilesDataConsistency() {
		// Batches hold at most two positions and stop at the window: with checking at 4 and limit
		// 5, only position 4 is scanned.
		int postsToCheckFinish = Math.min(postCurrentLimit, currentPostsProfilesChecking + 2);
		boolean thereIsSomethingToCheck = false;
		Utility.Log.d(DEBUG_TAG, "checking profile posts from <" + currentPostsProfilesChecking + "> to <" + postsToCheckFinish + ">");
		for(int itemPositionPost = currentPostsProfilesChecking; itemPositionPost < postsToCheckFinish; itemPositionPost++) {
			// A cursor adapter returns its cursor moved to the given row; null or out-of-range
			// rows are skipped below.
			Cursor feedPost = (Cursor) this.getListAdapter().getItem(itemPositionPost);
			Utility.Log.d(DEBUG_TAG, "going to check profiles on post in position <" + itemPositionPost + ">");
			
			if(feedPost == null || feedPost.isAfterLast() || feedPost.isBeforeFirst()) {
				Utility.Log.d(DEBUG_TAG, "No object really visible to check");
			} else {				
				String postId = feedPost.getString(feedPost.getColumnIndex("_id"));
				if(postsProfilesChecked.contains(postId)) {
					Utility.Log.d(DEBUG_TAG, "profiles has been already checked");
				} else {
					// The id is recorded before the check, so a reload during a download does not
					// start it a second time.
					postsProfilesChecked.add(postId);

					Utility.Log.d(DEBUG_TAG, "going to check profiles on post <" + postId + "> on position <" + itemPositionPost + ">");
					String actorId = feedPost.getString(feedPost.getColumnIndex("actor_id")); 
					
					String actorName = null;
					if(feedPost.getColumnIndex("postactorname") == 0) {
						// object not retrived in this cursor
					} else {
						// object retrieved in this cursor
						if(feedPost.getString(feedPost.getColumnIndex("postactorname")) != null) {
							actorName = feedPost.getString(feedPost.getColumnIndex("postactorname"));
						}
					}
					
					String targetId = feedPost.getString(feedPost.getColumnIndex("target_id"));
					String targetName = feedPost.getString(feedPost.getColumnIndex("posttargetname"));
					// True means a download was started, and its completion will advance the scan.
					if(checkPostProfileConsistency(this.getApplicationContext(), actorId, actorName, targetId, targetName)) {
						thereIsSomethingToCheck = true;
					}
				}
			}
		}

		// With no download pending in this batch, the scan moves straight to the next two
		// positions; this recursion ends once the start reaches postCurrentLimit.
		if((!thereIsSomethingToCheck) && (currentPostsProfilesChecking < postCurrentLimit)) {
			checkMorePostProfiles();
		}
	}
	
	public void onLikeClick(View v) {
		// The clicked view's tag holds the post id.
		String postId = (String) v.getTag();

		SQLiteDatabase db = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();
		Cursor queryResult = FbPostDataSource.getPost(postId, db);
		startManagingCursor(queryResult);
		queryResult.moveToFirst();

		int userLikes = queryResult.getInt(queryResult.getColumnIndex("user_likes"));
		// user_likes of 0 enqueues a like, and any other value an unlike, so each click toggles
		// the state.
		if (userLikes == 0) {
			LikePostJob likeJob = new LikePostJob(postId, getApplicationContext());
			Utility.Log.d(DEBUG_TAG, "enqueueing like on post id " + postId);
			try {
				// The job is only queued in the database; the service started below runs it.
				JobQueueDataSource.enqueue(db, likeJob);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Stores the visible post and offset so the reload keeps the scroll place.
			this.setStoredCurrentVisibileElementId(this.getCurrentVisibileElementId());
			this.setStoredCurrentVisibileElementOffset(this.getCurrentVisibileElementOffset());
			loadList();

			// Starts the service that processes the queued jobs.
			Intent updater = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
			getApplicationContext().startService(updater);

	    	GoogleAnalyticsTracker.getInstance().trackEvent("post", "like", "fromNewsFeed", 1);
		} else {
			UnLikePostJob unLikeJob = new UnLikePostJob(postId, getApplicationContext());
			Utility.Log.d(DEBUG_TAG, "enqueueing unlike on post id " + postId);
			try {
				JobQueueDataSource.enqueue(db, unLikeJob);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			loadList();


			Intent updater = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
			getApplicationContext().startService(updater);

	    	GoogleAnalyticsTracker.getInstance().trackEvent("post", "unlike", "fromNewsFeed", 1);
		}
	}

	protected void checkAttachmentsDataConsistency() {
		// Same two-position batching as the profile scan, applied to attachment pictures.
		int postsToCheckFinish = Math.min(postCurrentLimit, currentPostsAttachmentsChecking + 2);
		boolean thereIsSomethingToCheck = false;
		Utility.Log.d(DEBUG_TAG, "checking attachment posts from <" + currentPostsAttachmentsChecking + "> to <" + postsToCheckFinish + ">");
		for (
			int itemPositionPost = currentPostsAttachmentsChecking; 
			itemPositionPost < postsToCheckFinish;
			itemPositionPost++) {
			// Rows missing from the adapter or out of range are skipped.
			Cursor feedPost = (Cursor) this.getListAdapter().getItem(itemPositionPost);
			Utility.Log.d(DEBUG_TAG, "iterating <" + itemPositionPost + ">");
			if (feedPost == null || feedPost.isAfterLast() || feedPost.isBeforeFirst()) {
				Utility.Log.d(DEBUG_TAG, "No object really visible to check");
			} else {				
				String postId = feedPost.getString(feedPost.getColumnIndex("_id"));
				if(postsAttachmentsChecked.contains(postId)) {
					Utility.Log.d(DEBUG_TAG, "attachment has been already checked");
				} else {
					// Recorded before the check, so repeated reloads never queue a second download
					// for the same post.
					postsAttachmentsChecked.add(postId);
					Utility.Log.d(DEBUG_TAG, "going to check attachments on post <" + postId + "> on position <" + itemPositionPost + ">");
					String attachmentSrc = feedPost.getString(feedPost.getColumnIndex("attachment_src"));
					if(checkPostAttachmentConsistency(getApplicationContext(), postId, attachmentSrc)) {
						thereIsSomethingToCheck = true;
					}
				}
			}
		}
		Utility.Log.d(DEBUG_TAG, "attachments checked <" + currentPostsAttachmentsChecking + "> on total <" + postCurrentLimit + ">");

		// With nothing downloading, the scan moves on at once; otherwise
		// DownloadAttachment.onPostExecute advances it.
		if(!thereIsSomethingToCheck && currentPostsAttachmentsChecking < postCurrentLimit) {
			checkMorePostAttachments();
		}
	}

	protected boolean checkPostProfileConsistency(
		Context context,
		String actorId,
		String actorName,
		String targetId,
		String targetName
		) {
		Utility.Log.w(
			DEBUG_TAG, 
			"data consistency check start for actorId <" + actorId 
			+ "> actorName <" + actorName
			+ "> targetId <" + targetId 
			+ "> targetName <" + targetName
		);
		
		boolean checkingSomething = false;
		
		if (context.equals(null)) {
			Utility.Log.d(DEBUG_TAG, "ATTENTION: Context is null");
		} else {
			// check actor data consistency
			if (!FbPostDataSource.isActorConsistent(actorId, actorName, context)) {
				Utility.Log.d(DEBUG_TAG, "<" + actorId + "> is not stored");
				// download
				new DownloadProfile().execute(actorId);
				checkingSomething = true;
			}
			
			// An empty target id or the literal text "null" means the post has no target, so only
			// the actor is checked.
			boolean targetProfileFound = (targetId.length() > 0) & (!targetId.equals("null"));
			if(targetProfileFound) {
				if (!FbPostDataSource.isTargetConsistent(targetId, targetName, context)) {
					Utility.Log.d(DEBUG_TAG, "<" + targetId + "> is not stored");
					new DownloadProfile().execute(targetId);
					checkingSomething = true;
				}
			}
		}
		
		return checkingSomething;
	}
	
	protected boolean checkPostAttachmentConsistency(
		Context context,
		String postId,
		String attachmentSrc
		) {
		Utility.Log.w(
			DEBUG_TAG, 
			"data consistency check start for post id <" + postId 
			+ ">data attachmentSrc <" + attachmentSrc + ">"
		);
		
		boolean checkingSomething = false;
		if (context.equals(null)) {
			Utility.Log.d(DEBUG_TAG, "ATTENTION: Context is null");
		} else {
			// An empty source means the post has no attachment, so nothing is downloaded.
			if(attachmentSrc.length() > 0) {
				// check attachment
				if (!FbPostDataSource.isAttachedPicConsistent(context, postId)) {
					Utility.Log.d(DEBUG_TAG, "request to download pic about postid <" + postId + ">");
					findViewById(R.id.attachment_photo_big);
					
					// download
					new DownloadAttachment().execute(attachmentSrc, postId);
					checkingSomething = true;
				} else {
					Utility.Log.d(DEBUG_TAG, "pic about postid <" + postId + "> exists");
				}
			}
		}
		
		return checkingSomething;
	}
	
	/**
	 * Caches one attachment picture off the UI thread; afterwards, on the UI thread, it reloads
	 * the list so the picture can show and advances the attachment scan by one batch.
	 */
	protected class DownloadAttachment extends AsyncTask<String, Integer, Long> {
		protected Long doInBackground(String... params) {
			String attachmentSrc = params[0];
			String postId = params[1];
			
			// check attachment and eventually dnld
			FbPostDataSource.cacheAttachmentPic(attachmentSrc, postId, getApplicationContext(), DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
			Utility.Log.e(DEBUG_TAG, "attachment downloaded!");
	        return null;
		}
		
		protected void onPostExecute(Long result) {
			Utility.Log.e(DEBUG_TAG, "after downloaded an attachment");
			refreshListData();
			checkMorePostAttachments();
		}
	}

	protected void checkMorePostProfiles() {
		// Advances by two to match the batch size used in checkProfilesDataConsistency.
		currentPostsProfilesChecking += 2;
		checkProfilesDataConsistency();
	}
	
	protected void checkMorePostAttachments() {
		currentPostsAttachmentsChecking += 2;
		checkAttachmentsDataConsistency();
	}

	/**
	 * Fetches one user profile off the UI thread by running a one-job Facebook queue, then on the
	 * UI thread reloads the list and advances the profile scan.
	 */
	protected class DownloadProfile extends AsyncTask<String, Integer, Long> {
		protected Long doInBackground(String... params) {
			String userId = params[0];


			FetchFbProfileJob fetchProfileJob = new FetchFbProfileJob(userId);

			// download profile pic and name
			FacebookJobQueue<Long, FacebookJob> facebookJobQueue = new FacebookJobQueue<Long, FacebookJob>();
			// The queue holds only this job, so a fixed key is enough.
			long facebookJobQueueId = 1;
			facebookJobQueue.put(facebookJobQueueId, fetchProfileJob);
			Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			SharedPreferences sharedPrefs = getSharedPreferences("ostream", 0);
			// Token and expiry come from the shared preferences, defaulting to null and 0 when
			// they are absent.
			String facebookAccessToken = sharedPrefs.getString("facebookAccessToken", null);
			long facebookAccessTokenExpiration = sharedPrefs.getLong("facebookAccessTokenExpiration", 0);
			facebook.setAccessToken(facebookAccessToken);
			facebook.setAccessExpires(facebookAccessTokenExpiration);
			FacebookJobRunner facebookJobRunner = new FacebookJobRunner(facebookJobQueue, facebook, getApplicationContext());
			// Runs the queue on this background thread and returns when it finishes.
			facebookJobRunner.run();
			Utility.Log.e(DEBUG_TAG, "profile downloaded!");
	        return null;
		}
		
		protected void onPostExecute(Long result) {
			Utility.Log.e(DEBUG_TAG, "after downloaded an attachment");
			refreshListData();
			checkMorePostProfiles();
		}
	}
	
	protected void onNewDataAvailable(Intent intent) {
		super.onNewDataAvailable(intent);

		boolean success = intent.getBooleanExtra("success", false);
		String updatedAction = intent.getAction();
		// Only broadcasts for this activity's update action change the list; others are handled by
		// the parent alone.
		if (updatedAction.equals(getOnDataUpdateBroadcastAction())) {
			if (success) {
				Utility.Log.d(DEBUG_TAG, "update result success");
				// The total is read before refreshFeedInfo so the number of new posts can be
				// derived afterwards.
				int beforeTotalPosts = this.getFeedCountCachedTotalPosts();
				refreshFeedInfo();
				setUpdateStatus(this.getFeedLastPolledUT());
				if (this.getFeedCountCachedTotalPosts() > beforeTotalPosts) {
					int newPosts = this.getFeedCountCachedTotalPosts() - beforeTotalPosts;
					Utility.Log.d(DEBUG_TAG, "post current limit will change from <" + postCurrentLimit + ">");
			    	// increase post current limit (never be greater than feedInfo limit)
			    	String postString = "posts";
			    	// The window grows by the new posts, capped at the total: a limit of 12 with a
			    	// total going from 20 to 25 gives newPosts 5 and a limit of 17.
			    	postCurrentLimit += newPosts;
			    	postCurrentLimit = Math.min(postCurrentLimit, this.getFeedCountCachedTotalPosts());
			    	Utility.Log.d(DEBUG_TAG, "post current limit changed to <" + postCurrentLimit + ">");
		    	
			    	if (newPosts == 1) postString = "post";
			    	
			    	// A feed that was empty gets a plain "loaded" message; otherwise an arrow
			    	// toast is shown near the top, offset 100 pixels.
			    	if (beforeTotalPosts == 0) {
			    		Toast.makeText(getApplicationContext(), newPosts + " posts loaded", Toast.LENGTH_LONG).show();
			    	} else {
			    		Toast toast =Toast.makeText(getApplicationContext(), "\u2191 " + newPosts + " new " + postString, Toast.LENGTH_LONG);
			    		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 100);
			    		toast.show();
			    	}
				} else if(nextUpdateIsManual) {
					// no posts fetched and update manually requested
        			if(this.getFeedCountCachedTotalPosts() == 0) {
        				Toast.makeText(getApplicationContext(), "There are no posts in this stream", Toast.LENGTH_LONG).show();
        			} else {
        				Toast.makeText(getApplicationContext(), "Stream update finished: there were no new posts", Toast.LENGTH_LONG).show();
        			}
				}
			} else {
				Utility.Log.d(DEBUG_TAG, "update result failed");
				if(nextUpdateIsManual) {
					Toast.makeText(getApplicationContext(), "Stream update failed", Toast.LENGTH_LONG).show();
				}
			}
			
			// The manual flag is cleared after every matching broadcast, whether it succeeded or
			// failed.
			unSetNextUpdateAsManual();
			
			refreshListData();
		}
	}
	
	public void onPostClick(View v) {
		Utility.Log.d(DEBUG_TAG, "post clicked");
		String postId = (String) v.getTag();

		Intent intent = new Intent(getBaseContext(), ShowPostActivity.class);
		// ShowPostActivity receives the post id under the "elementId" extra.
		intent.putExtra("elementId", postId);
		startActivity(intent);
	}

	protected void startUpdateService() {
		// Toasts are shown only for manual updates; the parent's update is started in every case,
		// even without a connection.
		if(nextUpdateIsManual) {
			if(!(Utility.isDeviceConnected(getApplicationContext()))) {
				Toast.makeText(getApplicationContext(), "Unable to update, internet connection is unavailable", Toast.LENGTH_SHORT).show();
			} else {
				if (this.getFeedCountCachedTotalPosts() == 0) {
					Toast.makeText(getApplicationContext(), "Stream loading", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Stream update: checking for new posts", Toast.LENGTH_SHORT).show();
				}
			}
		}
		super.startUpdateService();
	}
	
	@Override
	protected ListView getActivityListView() {
		// Supplies the parent class with this activity's list view.
		return this.getListView();
	}
}
