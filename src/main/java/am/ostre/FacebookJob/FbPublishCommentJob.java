package am.ostre.FacebookJob;

import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class FbPublishCommentJob extends FacebookJob {

	private final static String DEBUG_TAG = "comment post";
	private static final long serialVersionUID = 3205610682852077941L;
	
	protected String postId;
	private String commentTmpId;
	protected String message;
	
	/**
	 * Return a constant BROADCAST_ACTION plus the id of the 
	 * temporary comment
	 */
	public String getBroadcastAction() {		
		// Each pending comment gets its own action, e.g. "am.ostre.inserted.comment.<tmp id>", so
		// a receiver can listen for that one comment alone.
		return BROADCAST_ACTION + "." + commentTmpId;
	}
	
	/**
	 * A standard Action of a BroadCast to notify that something in the stream
	 * has been updated
	 */
	private static final String BROADCAST_ACTION = "am.ostre.inserted.comment";
	

	public String getCommentTmpId() {
		return commentTmpId;
	}

	@Override
	public FacebookApiRequest buildRequest() {
		// Sent as one batch entry: a POST to "<postId>/comments" with the URL-encoded message as
		// the form body.
		JSONObject commentRequest = new JSONObject();
		
		try {
			commentRequest.put("method", "POST");
			commentRequest.put("relative_url", postId + "/comments");
			commentRequest.put("body", "message=" + Uri.encode(message));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Bundle parameters = new Bundle();
		parameters.putString("batch_request", commentRequest.toString());
		
		return new FacebookApiRequest("batchable", parameters);
	}
	
	@Override
	public void manageResult(JSONObject fqlResultSet, Context context) {
		
		String commentResult;
		// Set only once the comment has its server id and sent status in the database.
		boolean posted = false;
		try {
			commentResult = fqlResultSet.getString("body");
			Utility.Log.d(DEBUG_TAG, "comment result " + commentResult);
			JSONObject commentResultObject = new JSONObject(commentResult);
			
			// A response body without an id counts as a failed post.
			String commentFbId = commentResultObject.optString("id", "");
			
			if(commentFbId.equals(""))
			{
				Utility.Log.d(DEBUG_TAG, "error while inserting new comment");
				// Status 3 is written under the temporary id, which the comment keeps.
				FbCommentDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), commentTmpId, FbCommentDataSource.SENT_STATUS_ERROR);
			}
			else
			{
				Utility.Log.d(DEBUG_TAG, "gonna replace the tmp comment id with new one");
				
				try {
					//Replace tmp comment id with the new one, in order to avoid duplicates
					FbCommentDataSource.replaceCommentId(DbAccessor.getWriteDbHelper(context).getDatabase(), commentTmpId, commentFbId);
					FbCommentDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), commentFbId, FbCommentDataSource.SENT_STATUS_SENT);
					posted = true;
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that cannot be read has no id either, so the comment is marked as failed.
			FbCommentDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), commentTmpId, FbCommentDataSource.SENT_STATUS_ERROR);
		}
		
		//CACHE: give feedback to the update feed adapter
		Utility.Log.d(DEBUG_TAG, "Broadcasting comment post error data");
		// This runs on every path; success tells whether the comment was posted and stored.
		Intent intent = new Intent(getBroadcastAction());
		intent.putExtra("success", posted);
		context.sendBroadcast(intent);
	}

	@Override
	public void manageError(Context context, int returnValue) {
		// The comment was not posted: the temporary comment is marked as failed
		FbCommentDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), commentTmpId, FbCommentDataSource.SENT_STATUS_ERROR);
		
		Utility.Log.d(DEBUG_TAG, "Broadcasting comment post error data");
		Intent intent = new Intent(getBroadcastAction());
		intent.putExtra("success", false);
		context.sendBroadcast(intent);
	}

	/**
	 * Class constructor, it requires all the parameters to publish a comment on Facebook
	 * @param postId String: the id of the post on which the comment has to be posted
	 * @param objectId String: the id of the object the comment refers to
	 * @param message String: the message to post as comment
	 * @param fromId String: the id of the author of the comment
	 * @param context The context to insert the post
	 */
	public FbPublishCommentJob(String postId, String objectId, String message, String fromId, Context context) {
		super();
		
		this.postId = postId;
		this.message = message;
		
		//Generate a user friendly id in order to allow the cache to insert it
		try {
			
			// The temporary id is the post id plus a digest of message and author. It lets the
			// comment be stored before the server id exists.
			byte[] bytesOfMessage = (message + fromId).getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytesOfTmpPost = md.digest(bytesOfMessage);
			
			commentTmpId = postId + "_" + new BigInteger(1, bytesOfTmpPost).toString(16);
			Utility.Log.d(DEBUG_TAG, "comment tmp id " + commentTmpId);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		//Insert comment on database
		Long currentUnixTime = System.currentTimeMillis() / 1000L;
		try {
			long insertedCommentId = 
				FbCommentDataSource.insertComment(DbAccessor.getWriteDbHelper(context).getDatabase(), commentTmpId, message, 0, postId, objectId, fromId, currentUnixTime, 0, 1);
			Utility.Log.d(DEBUG_TAG, "insert comment id " + insertedCommentId); 
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

}
