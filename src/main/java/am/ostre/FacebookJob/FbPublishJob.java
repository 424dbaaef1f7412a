/*
 * Publishes a post, with optional link details, to a target's feed and keeps a local copy of it in
 * the post cache while the request is pending. The constructor can insert a temporary post keyed
 * by a hash-derived id. buildRequest then produces one batchable POST, and the runner later calls
 * manageResult or manageError. If the reply carries an id, the temporary row is re-keyed to the
 * server id and marked sent; otherwise it is marked as failed. Both paths end with a broadcast on
 * the target's profile stream action so that a listening feed can refresh.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbPostDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class FbPublishJob extends FacebookJob {

	private final static String DEBUG_TAG = "publish";
	private static final long serialVersionUID = 5005120735823270970L;
	
	private final String link;
	private final String name;
	private final String picture;
	private final String caption;
	private final String description;
	/**
	 * Lowercase hex MD5 of message, targetId and placeId, used as the key to re-key or flag the
	 * cached row; it stays null when the constructor skips the temporary post.
	 */
	private String postTmpId;
	protected String targetId;
	protected String message;
	protected String privacy;
	protected String placeId;
	
	
	@Override
	public FacebookApiRequest buildRequest() {
		JSONObject fbPubRequest = new JSONObject();
		
		
		// All fields are URL-encoded and joined into one form body. A null field is written as the text "null".
		String postParameters = "message="+ Uri.encode(message) + "&link=" + Uri.encode(link) + "&name=" + Uri.encode(name) + "&picture=" + Uri.encode(picture)+ "&caption=" + Uri.encode(caption) + "&description=" + Uri.encode(description);
		try {
			fbPubRequest.put("method", "POST");			
			fbPubRequest.put("body",  postParameters);
			// The entry posts to "<targetId>/feed/"; privacy and placeId are not part of the
			// request.
			fbPubRequest.put("relative_url", targetId + "/feed/");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Bundle parameters = new Bundle();
		parameters.putString("batch_request", fbPubRequest.toString());
		
		
		return new FacebookApiRequest("batchable", parameters);
	}

	@Override
	public void manageResult(JSONObject fqlResultSet, Context context) {		
		
		String postResult;
		try {
			// The batch reply holds the server response as a JSON string under "body", so that
			// string is parsed a second time.
			postResult = fqlResultSet.getString("body");
			Utility.Log.d(DEBUG_TAG, "post result " + postResult);
			JSONObject postResultObject = new JSONObject(postResult);
			
			String postFbId = postResultObject.optString("id", "");
			
			// A body without an id, such as an error object, counts as a failed post.
			if(postFbId.equals(""))
			{
				Utility.Log.d(DEBUG_TAG, "error while inserting new post");
				FbPostDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), postTmpId, FbPostDataSource.SENT_STATUS_ERROR);
			}
			else
			{
				Utility.Log.d(DEBUG_TAG, "gonna replace the tmp post id with new one");
				
				try {
					//Replace tmp post id with the new one, in order to avoid duplicates
					FbPostDataSource.replacePostId(DbAccessor.getWriteDbHelper(context).getDatabase(), postTmpId, postFbId);
					// The status is set by postFbId, the id the row was given by the line above,
					// so this call has to run after the re-key.
					FbPostDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), postFbId, FbPostDataSource.SENT_STATUS_SENT);
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//CACHE: give feedback to the update feed adapter
		Utility.Log.d(DEBUG_TAG, "Broadcasting profile feed updated data");
		// Sent on every path, even after a JSON error, and always with success set to true.
		Intent intent = new Intent(FetchFbProfileStreamJob.getBroadcastAction(targetId));
		intent.putExtra("success", true);
		
		context.sendBroadcast(intent);
	}
	
	@Override
	public void manageError(Context context, int returnValue) {
		// Only FACEBOOK_ERROR marks the cached post as failed; for any other return value the row
		// keeps its current status.
		if(returnValue == FacebookJobRunner.FACEBOOK_ERROR)
			FbPostDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), postTmpId, FbPostDataSource.SENT_STATUS_ERROR);
		
		//CACHE: give feedback to the update feed adapter
		Utility.Log.d(DEBUG_TAG, "Broadcasting profile feed updated data");
		Intent intent = new Intent(FetchFbProfileStreamJob.getBroadcastAction(targetId));
		intent.putExtra("success", true);
		// Listeners get success true here as well and must read returnValue to tell an error
		// apart.
		intent.putExtra("returnValue", returnValue);
		
		context.sendBroadcast(intent);
	}
	
	public FbPublishJob(String message, String targetId, String placeId, String link, String name, String picture, String caption, String description, String privacy, Context context, boolean avoidTemporaryPost) {
		super();
		
		this.message = message;
		this.targetId = targetId;
		this.placeId = placeId;
		this.link = link;
		this.name = name;
		this.picture = picture;
		this.caption = caption;
		this.description = description;
		this.privacy = privacy;
		
		//Generate a user friendly id in order to allow the cache to insert it
		if(!avoidTemporaryPost)
		{
			try {
				
				// The same message, target and place always give the same id, and a null placeId
				// adds the text "null" to the hashed input.
				byte[] bytesOfMessage = (message + targetId + placeId).getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] bytesOfTmpPost = md.digest(bytesOfMessage);
				
				// Sign 1 reads the digest as a positive number, and toString(16) drops leading
				// zeros, so the id can be shorter than 32 characters.
				postTmpId = new BigInteger(1, bytesOfTmpPost).toString(16);
				Utility.Log.d(DEBUG_TAG, "post tmp id " + postTmpId);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			try {
				Long currentUnixTime = System.currentTimeMillis()/1000L;		
				
				//Get logged id
				SharedPreferences settings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE); /* Private, no one can access*/
				// An empty string is used when no logged user id is stored.
				String loggedId = settings.getString("loggedUserId", "");
				
				// Creation and update time are both the current Unix time in seconds; for example,
				// 1000500 ms gives 1000.
				long insertedPostId = 
					FbPostDataSource.insertPost(DbAccessor.getWriteDbHelper(context).getDatabase(), context, postTmpId, "", targetId, 
												currentUnixTime, currentUnixTime, "", loggedId, targetId, 
												message, "", "", "", "", "", "", 0, privacy, 
												"", "", "", "", "", 0L, 0, "", 
												0, 0, 0, 0, "", targetId, 1);
				Utility.Log.d(DEBUG_TAG, "insert post id " + insertedPostId); 
			}
			catch(Exception e) {
				// A failed insert is only printed, and the job is still built without a cached
				// post.
				e.printStackTrace();
			}
		}
	}
}
