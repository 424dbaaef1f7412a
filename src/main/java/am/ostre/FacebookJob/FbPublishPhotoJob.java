package am.ostre.FacebookJob;

import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FbPublishPhotoJob extends FacebookJob {

	private final static String DEBUG_TAG = "publish";
	/**
	 * This holds the same value as FbPublishJob's serialVersionUID. It only has to stay stable for
	 * this class.
	 */
	private static final long serialVersionUID = 5005120735823270970L;
	
	private String postTmpId;
	private final String imageLocation;
	protected String targetId;
	protected String message;
	protected String privacy;
	protected String placeId;
	
	/**
	 * A standard Action of a BroadCast to notify that something in the stream
	 * has been updated
	 */
	private static final String BROADCAST_ACTION = "am.ostre.inserted.post";
	
	
	@Override
	public FacebookApiRequest buildRequest()
	{
		Utility.Log.e(DEBUG_TAG, "image location: " + imageLocation);
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		parameters.putString("targetId", targetId);
		parameters.putString("file_location", imageLocation);
		
		// The request carries the file path, not the image bytes.
		return new FacebookApiRequest("multipartform", parameters);
	}

	@Override
	public void manageResult(JSONObject fqlResultSet, Context context) {
		
		//Delete the post from database, in order to allow to retrieve it as
		//download operation
		FbPostDataSource.deletePostCache(context, DbAccessor.getWriteDbHelper(context).getDatabase(), postTmpId);
		
		//Create the update news feed job. It's not really necessary to check the result for errors or other things,
		//life is easier this way
		FacebookJob updateFeedJob = new FetchFbProfileStreamJob(targetId, 0);
		Utility.Log.d(DEBUG_TAG, "enqueueing fu<" + targetId + ">");
		JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), updateFeedJob);
		
	}
	
	@Override
	public void manageError(Context context, int returnValue) {
		// Only return value 2 sets status 3 on the temporary post. The broadcast is sent for every
		// value.
		if(returnValue == FacebookJobRunner.FACEBOOK_ERROR)
			FbPostDataSource.setSentStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), postTmpId, FbPostDataSource.SENT_STATUS_ERROR);
		
		//CACHE: give feedback to the update feed adapter
		Utility.Log.d(DEBUG_TAG, "Broadcasting profile feed updated data");
		Intent intent = new Intent(FetchFbProfileStreamJob.getBroadcastAction(targetId));
		intent.putExtra("success", true);
		intent.putExtra("returnValue", returnValue);
		
		context.sendBroadcast(intent);
	}
	
	public FbPublishPhotoJob(String message, String targetId, String placeId, String privacy, String imageLocation, int imageOrientation, Context context) {
		super();
		
		this.message = message;
		this.targetId = targetId;
		this.placeId = placeId;
		this.privacy = privacy;
		this.imageLocation = imageLocation;
		
		//Generate a user friendly id in order to allow the cache to insert it
		try {
			
			// The image path is part of the digest input, so the same text with another photo gets
			// another temporary id.
			byte[] bytesOfMessage = (message + targetId + placeId + imageLocation).getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytesOfTmpPost = md.digest(bytesOfMessage);
			
			postTmpId = new BigInteger(1, bytesOfTmpPost).toString(16);
			Utility.Log.d(DEBUG_TAG, "post tmp id " + postTmpId);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		/**
		 * Cache the attached photo
		 */
		//Get the width of the device, in order to resize a photo which will fit in the app layout
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// This is the default display's width in pixels. The photo is decoded to fit it.
		int deviceWidth = d.getWidth();
		
		Bitmap attacchedImageBitmap = Utility.bitmapDecodeURIMemorySafe(imageLocation, deviceWidth);
		
		// An orientation of 0 or below leaves the bitmap unrotated.
		if(imageOrientation > 0)
			attacchedImageBitmap = Utility.bitmapAdjustRotation(attacchedImageBitmap, imageOrientation);
		
    	// Every photo job uses this one fixed file name, so each new job overwrites the previous
    	// file.
    	String tmpAttachedImageUri = FbPostDataSource.getAttachmentPicCacheDir(context) + "attchdtmpimg.jpg";
    	
    	try {
			OutputStream tmpAttachedImageOutputStream = new FileOutputStream(tmpAttachedImageUri);
			// Compressed as PNG. For PNG the quality argument has no effect.
			attacchedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, tmpAttachedImageOutputStream);
			tmpAttachedImageOutputStream.close();
			
			//Insert into database
			try {
				Long currentUnixTime = System.currentTimeMillis()/1000L;		
				
				//Get logged id
				SharedPreferences settings = context.getSharedPreferences("ostream", Context.MODE_PRIVATE); /* Private, no one can access*/
				String loggedId = settings.getString("loggedUserId", "");
				
				long insertedPostId = 
					FbPostDataSource.insertPost(DbAccessor.getWriteDbHelper(context).getDatabase(), context, postTmpId, "", targetId, 
												currentUnixTime, currentUnixTime, "", loggedId, targetId, 
												message, "", "", tmpAttachedImageUri, "", "", "", 0, privacy, 
												"", "", "", "", "", 0L, 0, "", 
												1, 0, 0, 0, "", targetId, 1);
				Utility.Log.d(DEBUG_TAG, "inserted post id " + insertedPostId); 
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// If the file cannot be opened or written, no post is inserted. The finally block still runs.
			return;
		} finally {
	    	
	    	//Delete the temporary image
	    	File tmpImageObject = new File(tmpAttachedImageUri);
	    	tmpImageObject.delete();
	    }
	}
}
