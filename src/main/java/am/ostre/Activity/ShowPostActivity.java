/*
 * Displays one post read from the local database, together with its comments, and turns taps on
 * the like button into queued like or unlike jobs. The methods override hooks of
 * ShowSingleElementActivity, which asks for the post view, the comment counts, the comment cursors
 * and the jobs to run. Each hook looks up the post row again by elementId instead of keeping one
 * cursor open. The exception is userLikes, which getElementView stores for onLikeClick to read.
 * Both like and unlike enqueue a job, reload the element and start AllJobsUpdaterService.
 */
package am.ostre.Activity;

import am.ostre.CursorAdapter.PostCursorAdapter;
import am.ostre.CursorAdapter.SinglePostCursorAdapter;
import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJob.FbPublishCommentJob;
import am.ostre.FacebookJob.FetchFbCommentsJob;
import am.ostre.FacebookJob.FetchFbPostCommentsJob;
import am.ostre.FacebookJob.FetchFbPostJob;
import am.ostre.FacebookJob.LikePostJob;
import am.ostre.FacebookJob.UnLikePostJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ShowPostActivity extends ShowSingleElementActivity {

	private static final String DEBUG_TAG = "show single post activity";

	/**
	 * Copied from the post's user_likes column each time getElementView binds a row, and 0 until
	 * the first bind. A value of 0 makes onLikeClick send a like; any other value makes it send an
	 * unlike.
	 */
	protected int userLikes;

	/**
	 * Show attachment
	 */
	public void onAttachmentClick(View v) {
		     
		//get the Uri from the tag attribute
		String attachmentUrl = (String) v.getTag();
		// The view's tag holds the attachment URL as a String. ACTION_VIEW lets the system pick an
		// app to open it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(attachmentUrl));
		startActivity(browserIntent);
	}

	@Override
	protected View getElementView() {
		
		// Inflated with no parent, so the view is returned detached and the caller places it.
		View singlePostContainer = getLayoutInflater().inflate(R.layout.postsingleitem,null);
		
		// This cursor goes to the activity's managed cursors and is not closed here, because the
		// adapter below binds straight from it.
		Cursor post = FbPostDataSource.getPost(this.elementId,DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
		startManagingCursor(post);
		
		Utility.Log.d(DEBUG_TAG,"check if post is loaded"+post.getCount());
		
		// if the post is not available show a void view
		if (post.getCount() == 0) {
			// If there is no cached post on the first load, the next update is marked manual.
			// startUpdateService and onNewDataAvailable then show toasts for that fetch.
			if (isFirstLoading) {
				this.setNextUpdateAsManual();
				Utility.Log.d(DEBUG_TAG,"is first loading and post is void");
			}
			// A null view means there is no post to show.
			singlePostContainer = null;
		} else {
			
			post.moveToFirst();
			
			Utility.Log.d(DEBUG_TAG,"Post belong profile id "+post.getString(post.getColumnIndex("belongsToProfileId")));
			Utility.Log.d(DEBUG_TAG,"Post last updated data "+post.getString(post.getColumnIndex("updated_time")));
			Utility.Log.d(DEBUG_TAG,"Post belong to news feed "+post.getString(post.getColumnIndex("belongsToNewsfeed")));
			Utility.Log.d(DEBUG_TAG,"Post belong to notification id "+post.getString(post.getColumnIndex("belongsToNotificationId")));
			
			// Cached here so onLikeClick can choose like or unlike without another query.
			this.userLikes = post.getInt(post.getColumnIndex("user_likes"));
			
			LinearLayout singlePostLayout = (LinearLayout) singlePostContainer.findViewById(R.id.post);
			
			// The adapter is not attached to a list. It is used only for bindView, to fill the
			// inflated layout from the current row.
			PostCursorAdapter postCursorAdapter = new SinglePostCursorAdapter(getApplicationContext(),post,R.layout.postsingleitem,DbAccessor.getReadDbHelper(this.getApplicationContext()).getDatabase());
			postCursorAdapter.bindView(singlePostLayout, getApplicationContext(), post);
	
		}
		
		
		return singlePostContainer;
	}

	@Override
	protected int getCountRemoteComments() {
		
		int returnValue = 0;
		
		// Returns the comments_count stored on the post row, or 0 if the post is not cached.
		// Unlike getElementView, this cursor is released and closed before returning.
		Cursor post = FbPostDataSource.getPost(this.elementId,DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
		startManagingCursor(post);
		
		Utility.Log.d(DEBUG_TAG,"count post "+post.getCount());
		
		if (post.getCount() > 0) {
			post.moveToFirst();
			returnValue = post.getInt(post.getColumnIndex("comments_count"));
		}
		
		stopManagingCursor(post);
		post.close();
		
		return returnValue;
	}
	

	@Override
	protected String getOnDataUpdateBroadcastAction() {

		// The action is keyed by elementId, so onNewDataAvailable's equality check matches only
		// broadcasts for this post.
		return FetchFbPostJob.getBroadcastAction(this.elementId);

	}

	@Override
	protected FacebookJob getRefreshDataJob() {

		return new FetchFbPostJob(this.elementId, 0, 0, "", "");

	}

	@Override
	protected FetchFbCommentsJob FetchFbCommentsJob(int start, int count) {
		return new FetchFbPostCommentsJob(this.elementId, start, count, 1);
	}

	@Override
	protected FbPublishCommentJob getInsertCommentJob(String comment,
			String loggedUserId) {
		return new FbPublishCommentJob(this.elementId, "", comment,
				loggedUserId, getApplicationContext());
	}

	@Override
	protected Cursor getElementLastComments(int start, int offset) {
		
		// Reads a page of comments for this post from the local database, not from the network.
		return FbCommentDataSource
				.getCommentsByPostId(
						DbAccessor.getReadDbHelper(this.getApplicationContext()).getDatabase(),
						this.elementId, start,offset);

	}

	/**
	 * get the count of comments available in the db for this element.
	 */
	@Override
	protected int getCountCachedComments() {
		return  FbCommentDataSource.getCountCachedCommentsByPostId(DbAccessor.getReadDbHelper(this.getApplicationContext()).getDatabase(), this.elementId);
		
	}
	

	/*************************************************************************************************
	 * Events for objects in the view
	 * ***********************************************************************************************
	 */
	
	/**
	 * Do not allow to show the post on the view
	 */
	public void onPostClick(View v){
		// Only logs, so tapping the post that is already shown opens nothing.
		Utility.Log.d(DEBUG_TAG,"post clicked in the post");
	}
	
	/**
	 * like or unlike the shown post
	 * in case of click to the like button
	 * @param v view
	 */
	public void onLikeClick(View v){
					
		// Example: user_likes is 0, so a LikePostJob is queued and the event is tracked as "like".
		// After a reload that shows user_likes as 1, the next tap queues an UnLikePostJob.
		if (this.userLikes == 0) {
			LikePostJob job = new LikePostJob(this.elementId,getApplicationContext());
			Utility.Log.d(DEBUG_TAG,"enqueueing like on post id "+this.elementId);
			
			SQLiteDatabase db = DbAccessor.getWriteDbHelper(this.getApplicationContext()).getDatabase();
			
			// A failed enqueue is only printed. The reload, the service start and the analytics
			// event still run.
			try {
				JobQueueDataSource.enqueue(db, job);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// update the local data
			loadElement();
			
			// The updater service is started after the job is in the queue.
			Intent updaterIntent = new Intent(this.getApplicationContext(), AllJobsUpdaterService.class);
			this.getApplicationContext().startService(updaterIntent);
			
			GoogleAnalyticsTracker.getInstance().trackEvent(
					   "post",  // Category
					   "like",  // Action
					   "fromPost",  // Label
					   1);       // Value

		} else {
			
			// Mirrors the like branch; only the job type and the analytics action differ.
			UnLikePostJob job = new UnLikePostJob(this.elementId,getApplicationContext());
			
			Utility.Log.d(DEBUG_TAG,"enqueueing unlike on post id "+this.elementId);
			
			SQLiteDatabase db = DbAccessor.getWriteDbHelper(this.getApplicationContext()).getDatabase();
			
			try {
				JobQueueDataSource.enqueue(db, job);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// update the local data
			loadElement();
			
			Intent updaterIntent = new Intent(this.getApplicationContext(), AllJobsUpdaterService.class);
			this.getApplicationContext().startService(updaterIntent);
			
			GoogleAnalyticsTracker.getInstance().trackEvent(
					   "post",  // Category
					   "unlike",  // Action
					   "fromPost",  // Label
					   1);       // Value

		}
			
	}

	
	@Override
	protected void startUpdateService() {
		
		// Toasts appear only for manual updates. The message is "unable" when offline, "Updating"
		// when the post is already cached, and "Loading" otherwise. super.startUpdateService runs
		// in every case, even offline.
		if (this.nextUpdateIsManual == true) {
		
			if (!Utility.isDeviceConnected(this.getApplicationContext())) {
				
				Toast.makeText(this.getApplicationContext(), "Unable to update, internet connection is unavailable", Toast.LENGTH_SHORT).show();
				
				
			} else if (this.elementDataCached){
				
				Toast.makeText(this.getApplicationContext(), "Updating post", Toast.LENGTH_SHORT).show();
			
			} else {
				
				Toast.makeText(this.getApplicationContext(), "Loading post", Toast.LENGTH_SHORT).show();
				
			}
			
		}
		
		super.startUpdateService();
	}

	@Override
	protected void onNewDataAvailable(Intent intent) {
		
		super.onNewDataAvailable(intent);

		// If the extra is missing, it defaults to false and the broadcast counts as a failure.
		boolean success = intent.getBooleanExtra("success", false);

		String updatedAction = intent.getAction();

		// Only this post's broadcast can produce toasts. Other actions just pass to super and
		// reach the manual-flag reset below.
		if (updatedAction.equals(this.getOnDataUpdateBroadcastAction())) {
			
			String postInfoString;
			
			if (this.elementDataCached) {
				postInfoString = "Updating post";
			} else {
				postInfoString = "Loading post";
			}
			
			
			// After a success, elementDataCached is read after loadElement. A fetch that succeeded
			// but left it false is reported as unavailable, whether or not the update was manual.
			if (success == true) {
				
				// this trigger a load element making the view really loading the data
				loadElement();
				
				// toast
				if (!this.elementDataCached) {
					Toast.makeText(this.getApplicationContext(), "Post is unavailable", Toast.LENGTH_LONG).show();
				} else if (this.nextUpdateIsManual) {
					Toast.makeText(this.getApplicationContext(), postInfoString+" finished", Toast.LENGTH_SHORT).show();
				}
			
			// in case of fail, toast
			} else {
				// Failures of automatic updates show no toast.
				if (this.nextUpdateIsManual) {
					Toast.makeText(this.getApplicationContext(), postInfoString+" failed", Toast.LENGTH_SHORT).show();
				}
			}
			
		}

		// automatic updates are backgrounded
		this.unSetNextUpdateAsManual();
		
	}

	/**
	 * the status of the sending operation is ok
	 * when the sent status of the post is 0 or 2
	 */
	@Override
	protected boolean isSentStatusOk() {
		
		// Returns false when the post row is missing. It returns true only for SENT_STATUS_NULL or
		// SENT_STATUS_SENT; any other sent_status gives false.
		boolean returnValue = false;
		
		Cursor post = FbPostDataSource.getPost(this.elementId,DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
		startManagingCursor(post);
		
		Utility.Log.d(DEBUG_TAG,"count post "+post.getCount());
		
		if (post.getCount() > 0) {
			post.moveToFirst();
			
			int sentStatus = post.getInt(post.getColumnIndex("sent_status"));
			
			if ( sentStatus == FbPostDataSource.SENT_STATUS_NULL || sentStatus == FbPostDataSource.SENT_STATUS_SENT ) {
				returnValue = true;
			} 
			
			
		}
		
		stopManagingCursor(post);
		post.close();
		
		return returnValue;
		
	}


}
