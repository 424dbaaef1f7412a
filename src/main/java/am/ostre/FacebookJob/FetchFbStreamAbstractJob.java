/*
 * Sends an FQL query supplied by a subclass and stores each returned post in the local database,
 * either inserting it or, if it is already stored, refreshing its counts and feed links.
 * buildRequest wraps the query, and the job runner's answer goes to manageResult, which calls
 * managePost on each row of "fql_result_set". managePost hands any comment list to manageComments.
 * Unless avoidDownloadAttachedData is nonzero, both methods enqueue a FetchFbProfileJob for each
 * actor, target or comment author not yet stored. newLastUpdate holds the largest time seen while
 * storing new rows. After the loop it is written to the matching stream_setting rows, together
 * with the polling time.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FetchFbStreamAbstractJob extends FacebookJob{
	private static final long serialVersionUID = 1406461489574492560L;
	private static final String DEBUG_TAG="fetch fb stream job";

	/**
	 * Stays null until setNewLastUpdate receives a time, then holds the largest one received;
	 * nothing resets it, so it accumulates over every manageResult call on this object.
	 */
	protected Long newLastUpdate;
	protected String subscribedStreamType;
	protected String subscribedStreamId;
	/**
	 * 0 means stored posts and comments trigger profile lookups and FetchFbProfileJob enqueues for
	 * unknown authors; any other value skips them. The value is also stored with each inserted
	 * post.
	 */
	protected int avoidDownloadAttachedData;
	/**
	 * These three values are written with every inserted or updated post, linking it to the feed,
	 * notification or source this job was created for.
	 */
	protected int belongsToNewsFeed;
	protected String belongsToNotificationId;
	protected String belongsToSourceId;

	public FetchFbStreamAbstractJob(String subscribedStreamType, String subscribedStreamId, int avoidDownloadAttachedData, int belongsToNewsFeed, String belongsToNotificationId, String belongsToSourceId) {
		this.subscribedStreamType=subscribedStreamType;
		this.subscribedStreamId=subscribedStreamId;
		this.avoidDownloadAttachedData=avoidDownloadAttachedData;
		this.belongsToNewsFeed=belongsToNewsFeed;
		this.belongsToNotificationId=belongsToNotificationId;
		this.belongsToSourceId=belongsToSourceId;
	}

	@Override
	public FacebookApiRequest buildRequest() {
		String fql = getUpdateStreamFql();
		Bundle params = new Bundle();
		// set the facebook query
		params.putString("q", fql);
		return new FacebookApiRequest("fql",params);
	}

	@Override
	public void manageResult(JSONObject fqlResultSet, Context context) {
		try {
			// getJSONArray throws when the key is missing, and the outer catch then skips
			// everything, including the polling update; a bad single element only skips that post
			// through the inner catch.
			JSONArray post_array = fqlResultSet.getJSONArray("fql_result_set");
			JSONObject post;
			for (int i=0; i<post_array.length();i++){
				try {
					post = post_array.getJSONObject(i);
					managePost(post,context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The polling time is stamped even when the result set is empty, while last_update
			// moves only when some new post or comment supplied a time.
			this.updateLastPolling(context);
			if (this.newLastUpdate != null){
				Utility.Log.e(DEBUG_TAG, "updating the stream to a new last update: "+this.newLastUpdate);
				this.updateLastUpdate(context,this.newLastUpdate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the post_id/actor_id check fails; any post that gets past it returns
	 * true, whether it was inserted or updated.
	 */
	protected boolean managePost(JSONObject post, Context context) {
		boolean result=false;
		String post_id,actor_id,app_id, source_id,attribution,target_id,message,app_data,action_links,privacy,permalink,tagged_ids,message_tags,description,description_tags;
		Long updated_time,created_time,type;
		post_id=post.optString("post_id");
		actor_id=post.optString("actor_id");
		if ((post_id!= null) && (actor_id!= null)){
			app_id=post.optString("app_id");
			source_id=post.optString("source_id");
			// A missing, null or non-numeric time is stored as 0.
			updated_time=post.optLong("updated_time");
			created_time=post.optLong("created_time");
			attribution=post.optString("attribution");
			target_id=post.optString("target_id");
			message=post.optString("message");
			app_data=post.optString("app_data");
			action_links=post.optString("action_links");
			privacy=post.optString("privacy");
			permalink=post.optString("permalink","");
			tagged_ids=post.optString("tagged_ids");
			message_tags=post.optString("message_tags");
			description=post.optString("description");
			description_tags=post.optString("description_tags");
			type=post.optLong("type");

			// likes management
			int likes_count_temp=-1;
			// With no likes object the post keeps an empty likes_store, a like count of -1 and
			// user_likes 0.
			String likes_store="";
			int user_likes_temp=0;
			JSONObject likes = post.optJSONObject("likes"); 
			if (likes!=null){
				// store json likes on db database
				likes_store = likes.toString();
				// set other informations about likes
				likes_count_temp=likes.optInt("count",-1);
				// optString also turns a JSON boolean into text, so both true and "true" set the
				// flag to 1.
				String user_likes_string=likes.optString("user_likes","false");
				if (user_likes_string.equals("true")) {
					user_likes_temp=1;
				}
				Utility.Log.d(DEBUG_TAG,"<"+user_likes_temp+"> user original likes string <"+user_likes_string+">");
			}

			// comments management
			int comments_count_temp=-1;
			JSONArray comments_array=null;
			JSONObject comments = post.optJSONObject("comments"); 
			if (comments!=null){
				// set other informations about comments
				comments_count_temp=comments.optInt("count",-1);
				// Stays null when the comments object or its comment_list is missing, which later
				// skips manageComments.
				comments_array=comments.optJSONArray("comment_list"); 
			}

			// attachment management
			int pic_is_big=0;
			String attachment_media_src="";
			String attachment_name="";
			String attachment_description="";
			String attachment_href="";
			Utility.Log.d(DEBUG_TAG,"comments count <"+comments_count_temp+">");
			Utility.Log.d(DEBUG_TAG,"reading attachment: "+post);
			JSONObject attachment = post.optJSONObject("attachment");
			if (attachment!=null){
				attachment_name=attachment.optString("name","");
				attachment_description=attachment.optString("description","");
				attachment_href=attachment.optString("href","");

				JSONArray media_array = attachment.optJSONArray("media");
				if (media_array!=null){
					// Only the first media item is read; later items are ignored.
					JSONObject media=media_array.optJSONObject(0);
					if (media!=null){
						attachment_media_src=media.optString("src","");
						Utility.Log.d(DEBUG_TAG,"attachment src is <"+attachment_media_src+">");
						// The media href replaces the attachment's own href, becoming "" when the
						// media item has none.
						attachment_href=media.optString("href","");
						// change the media to big
						if (attachment_media_src.length()>6){
							String attachment_media_end=attachment_media_src.substring(attachment_media_src.length()-6);
							if (attachment_media_src.length()>6 && attachment_media_end.equals("_s.jpg")){
								attachment_media_src=attachment_media_src.substring(0,attachment_media_src.length()-6)+"_n.jpg";
								pic_is_big=1;
								Utility.Log.d(DEBUG_TAG,"attachment src is now big");
							}
						}
					}
				}
			}

			// check if already present
			Cursor postInserted = FbPostDataSource.getPost(post_id, DbAccessor.getReadDbHelper(context).getDatabase());
			// A count of 0 selects the insert branch; moveToFirst puts the cursor on the stored
			// row so the update branch can read its comments_count.
			int num_rows=postInserted.getCount();
			postInserted.moveToFirst();
			if (num_rows==0){
				postInserted.close();
				// if not present add to the db
				this.setNewLastUpdate(updated_time);
				// fetch the actor if unknown. if the download is disabled this check is avoided.
				if (this.avoidDownloadAttachedData==0){
					// Each lookup opens its own cursor and closes it right after counting, before
					// any job is enqueued.
					Cursor cursor = FbProfileDataSource.getActor(actor_id,DbAccessor.getReadDbHelper(context).getDatabase());
					int count=cursor.getCount();
					cursor.close();
					Utility.Log.d(DEBUG_TAG, "Check if actor <"+actor_id+"> is already stored: "+count);
					if (count==0){
						FacebookJob fu = new FetchFbProfileJob(actor_id);
						Utility.Log.d(DEBUG_TAG, "enqueueing fu<"+actor_id+">");
						JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), fu);
					}
					// optString returns the text "null" for a JSON null, so both an empty and a
					// "null" target skip the lookup.
					if ((target_id.length()>0) && (!target_id.equals("null"))){
						cursor = FbProfileDataSource.getActor(target_id,DbAccessor.getReadDbHelper(context).getDatabase());
						int count2=cursor.getCount();
						cursor.close();
						Utility.Log.d(DEBUG_TAG, "Check if target <"+target_id+"> is already stored: "+count2);
						if (count2==0){
							FacebookJob fu = new FetchFbProfileJob(target_id);
							Utility.Log.d(DEBUG_TAG, "enqueueing fu<"+target_id+">");
							JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), fu);
						}
					}
				}
				// insert the post itself
				long postInsertResult =	FbPostDataSource.insertPost(DbAccessor.getWriteDbHelper(context).getDatabase(), context,
						post_id, app_id, source_id, updated_time, created_time, attribution, 
						actor_id, target_id, message, app_data, 
						action_links, 
						attachment_media_src, attachment_name, attachment_description, attachment_href, 
						likes_count_temp,
						privacy, permalink, tagged_ids, message_tags, description, description_tags, type, comments_count_temp, likes_store, pic_is_big, user_likes_temp,
						this.avoidDownloadAttachedData,this.belongsToNewsFeed, this.belongsToNotificationId, this.belongsToSourceId,0);
				// Comments are stored only when insertPost returns a positive row id.
				if ((postInsertResult>0) && (comments_array!=null)){
					this.manageComments(DbAccessor.getWriteDbHelper(context).getDatabase(),comments_array, post_id);
				}
			} else {
				// post already present

				// if received comments_count= -1 I will keep the old comment_count
				if (comments_count_temp<0){
					// Example: stored count 5 and a response without a comment count keep 5; a
					// stored value of -1 stays -1.
					int oldCommentsCount=postInserted.getInt(postInserted.getColumnIndex("comments_count"));
					if (oldCommentsCount>-1){
						comments_count_temp=oldCommentsCount;
					}
				}
				postInserted.close();
				// Likes and like counts are always overwritten here, even with -1 and an empty
				// likes_store when the response lacks likes.
				long updatePostResult =FbPostDataSource.updatePost(DbAccessor.getWriteDbHelper(context).getDatabase(), context, post_id, updated_time, likes_count_temp, comments_count_temp, likes_store, user_likes_temp, this.belongsToNewsFeed, this.belongsToNotificationId, this.belongsToSourceId);
				// Comments are stored only when updatePost reports a positive result.
				if ((updatePostResult>0) && (comments_array!=null)){
					// set new comments
					this.manageComments(DbAccessor.getWriteDbHelper(context).getDatabase(),comments_array, post_id);
				}
			}
			result=true;
		}
		return result;
	}

	protected abstract String getUpdateStreamFql();

	/**
	 * Does nothing when subscribedStreamType is null. A null subscribedStreamId updates every
	 * stream_setting row of that type; otherwise only the row with that id. last_polling is in
	 * epoch seconds.
	 */
	protected void updateLastPolling(Context context){
		if (this.subscribedStreamType!=null){
			ContentValues values = new ContentValues();
			int now=(int) (System.currentTimeMillis()/1000L);
			values.put("last_polling", now);
			String where =null;
			String[] whereArgs=null;
			if (this.subscribedStreamId==null){
				// the stream id is not set and the type is set so I'm updating the polling on all the streams of the specified type
				where="type = ?";
				whereArgs=new String[]{this.subscribedStreamType};
			} else {
				// the stream id is set so I'm updating only the stream with the corresponding stream id.
				where="id = ?";
				whereArgs=new String[]{this.subscribedStreamId};
			}
			long rowsAffected = DbAccessor.getWriteDbHelper(context).getDatabase().update("stream_setting", values, where, whereArgs);
			Utility.Log.d(DEBUG_TAG,"Last polling updated at <"+now+"> for "+this.subscribedStreamType+". Number of row affected: "+rowsAffected);
		}
	}

	/**
	 * Selects stream_setting rows the same way as updateLastPolling but writes the given time as
	 * last_update instead of the current time.
	 */
	protected void updateLastUpdate(Context context, long last_update){
		if (this.subscribedStreamType!=null){
			ContentValues values = new ContentValues();
			values.put("last_update", last_update);
			String where =null;
			String[] whereArgs=null;
			if (this.subscribedStreamId==null){
				// the stream id is not set and the type is set so I'm updating the polling on all the streams of the specified type
				where="type = ?";
				whereArgs=new String[]{this.subscribedStreamType};
			} else {
				// the stream id is set so I'm updating only the stream with the corresponding stream id.
				where="id = ?";
				whereArgs=new String[]{this.subscribedStreamId};
			}
			long rowsAffected = DbAccessor.getWriteDbHelper(context).getDatabase().update("stream_setting", values, where, whereArgs);
			Utility.Log.d(DEBUG_TAG,"Last polling updated at <"+last_update+"> for "+this.subscribedStreamType+". Number of row affected: "+rowsAffected);
		}
	}

	/**
	 * Keeps the maximum: with 100 stored, a call with 90 leaves 100 and a call with 120 sets 120;
	 * a null argument changes nothing.
	 */
	protected void setNewLastUpdate(Long updatedTime) {
		if (updatedTime!=null){
			Utility.Log.d(DEBUG_TAG,"setting new last update at "+updatedTime);
			if (this.newLastUpdate==null){
				this.newLastUpdate=updatedTime;
			}else{
				this.newLastUpdate=Math.max(newLastUpdate, updatedTime);
			}
		}
	}

	/**
	 * db is used for inserts, profile lookups and enqueues alike; callers pass the write database.
	 */
	protected void manageComments(SQLiteDatabase db, JSONArray comments_array, String post_fbid) {
		// store the comments and enqueue their unknown authors
		for (int i=0;i<comments_array.length();i++){
			JSONObject comment=comments_array.optJSONObject(i);
			if (comment!=null){
				Utility.Log.d(DEBUG_TAG,"comment json original value"+comment);

				String fbid,text,fromid,objectId;
				Long time;
				int like_count,user_likes_temp;
				fbid=comment.optString("id");
				if (fbid!=null){
					text=comment.optString("text","");
					fromid=comment.optString("fromid");
					objectId=comment.optString("objectId");
					// A missing, null or non-numeric time is stored as 0.
					time=comment.optLong("time");
					// A missing likes field is stored as -1, the same convention as posts.
					like_count=comment.optInt("likes",-1);
					user_likes_temp=0;
					String user_likes_string=comment.optString("user_likes","false");
					if (user_likes_string.equals("true")) {
						user_likes_temp=1;
					}
					Utility.Log.d(DEBUG_TAG,"<"+user_likes_temp+"> user original likes string <"+user_likes_string+">");
					// Only a positive result advances newLastUpdate, but any result other than -1
					// still runs the author check below.
					long res = FbCommentDataSource.insertComment(db, fbid, text, like_count, post_fbid, objectId, fromid, time, user_likes_temp,0);
					if (res>0){
						this.setNewLastUpdate(time);
					}
					if ((res != -1) && (this.avoidDownloadAttachedData==0)){ 
						// fetch the actor if not present. if the download is disabled this check is avoided.
						Cursor cursor = FbProfileDataSource.getActor(fromid,db);
						int count=cursor.getCount();
						cursor.close();
						Utility.Log.d(DEBUG_TAG, "Check if actor <"+fromid+"> is already stored: "+count);
						if (count==0){
							FacebookJob fu = new FetchFbProfileJob(fromid);
							Utility.Log.d(DEBUG_TAG, "enqueueing fu<"+fromid+">");
							JobQueueDataSource.enqueue(db, fu);
						}
					}				
				}
			}
		}
	}
}
