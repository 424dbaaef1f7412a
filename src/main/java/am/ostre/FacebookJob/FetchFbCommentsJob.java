package am.ostre.FacebookJob;

import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class fetch the comments of a certain given post.
 * The useful information will be inserted in the database
 * Abstract, needs information about how the data will be fetched
 *
 */

public abstract class FetchFbCommentsJob extends FacebookJob {
	
	private final static String DEBUG_TAG = "fetch fb comments job";
	private static final long serialVersionUID = 5341741646670156072L;
	
	/**
	 * A value of 0 means the author profile is checked for each inserted comment. Any other value
	 * skips that check.
	 */
	protected int avoidDownloadAttachedData;
	protected int start;
	protected int offset;
	/**
	 * A standard Action of a BroadCast to notify that something in the comments
	 * has been updated
	 */
	public static final String BROADCAST_ACTION = "am.ostre.updated.comment";

	@Override
	public void manageResult(JSONObject fqlResultSetObject, Context context) {
		
		Utility.Log.d(DEBUG_TAG, "fetching comments result" + fqlResultSetObject.toString());
		
		JSONArray comments;
		
		try {
			// Without the result array the job stops and nothing is written.
			comments = fqlResultSetObject.getJSONArray("fql_result_set");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// A single writable handle serves every insert and enqueue in the loop.
		SQLiteDatabase db = DbAccessor.getWriteDbHelper(context).getDatabase();
		
		manageComments(db, comments);
	}
	
	/**
	 * Manage insertion of comments in the stream
	 * @param db
	 * @param comments
	 */
	private void manageComments(SQLiteDatabase db, JSONArray comments)
	{
		for(int i = 0; i < comments.length(); i++)
		{
			// A null entry, meaning not an object, is skipped.
			JSONObject someCommentInfo = comments.optJSONObject(i);
			
			if(someCommentInfo != null)
			{							
				String id = someCommentInfo.optString("id");
				
				if(id != null)
				{															
					String text = someCommentInfo.optString("text", "");
					String postFbid = someCommentInfo.optString("post_id", "");
					String objectId = someCommentInfo.optString("object_id", "");
					String fromid = someCommentInfo.optString("fromid");
					
					// A value of -1 stands for a missing likes count.
					int likesCount = someCommentInfo.optInt("likes", -1);
					
					int userLikes = 0; //False, in sqlite
					String userLikesString = someCommentInfo.optString("user_likes", "false");
					// Only the exact string "true" becomes 1. A missing field or any other value
					// stays 0.
					if(userLikesString.equals("true"))
						userLikes = 1; //True, in sqlite
					
					Utility.Log.d(DEBUG_TAG, "<"+userLikes+"> user original likes string <" + userLikesString + ">");
					
					// A missing time is stored as 0.
					Long time = Long.parseLong(someCommentInfo.optString("time", "0"));				
						
					// The last argument is 0 for fetched comments, where a locally written comment
					// passes 1.
					long insertedCommentId = FbCommentDataSource.insertComment(db, 
																			   id, 
																			   text, 
																			   likesCount, 
																			   postFbid,
																			   objectId, 
																			   fromid, 
																			   time, 
																			   userLikes, 
																			   0);
					
					// A value of -1 means the insert did not happen, so no profile check follows.
					if(insertedCommentId != -1)
					{
						
						//Check if we have to update the profile of the user
						if(avoidDownloadAttachedData == 0)
						{
							Cursor actorCursor = FbProfileDataSource.getActor(fromid, db);					
							// Any stored row for the author counts. Only a count of 0 enqueues a
							// profile fetch.
							int fetchActorProfile = actorCursor.getCount();
							actorCursor.close();
					
							Utility.Log.d(DEBUG_TAG, "Check if actor <" + fromid + "> is already stored: " + fetchActorProfile);
							if(fetchActorProfile == 0)
							{
								FacebookJob actorJob = new FetchFbProfileJob(fromid);
								Utility.Log.d(DEBUG_TAG, "enqueueing fu<" + fromid + ">");
								JobQueueDataSource.enqueue(db, actorJob);
							}
						}
					} //Comment inserted
				} //Check if comment id is not null
			} //Something is returned by the optJSONObject(i)
		} //For cycle	
	}
	
	@Override
	public void manageError(Context context, int returnValue) {
	}
}
