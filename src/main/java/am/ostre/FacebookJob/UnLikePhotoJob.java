package am.ostre.FacebookJob;

import am.ostre.DataSource.FbPhotoDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes back the user's like on a photo before the server confirms it. The constructor decrements
 * the cached likesCount and clears userLikes, and buildRequest issues a DELETE on the photo's
 * likes as one batchable entry. When the reply is not "true", or the runner reports a Facebook
 * error, a LikePhotoJob is built whose constructor restores the local like.
 */
public class UnLikePhotoJob extends FacebookJob {
    private static final String DEBUG_TAG = "likeObject";
    
    protected String objectId;

    private static final long serialVersionUID = 8547626836369064095L;

    /**
     * The local rows change as soon as this runs, before the job is queued or sent.
     */
    public UnLikePhotoJob (String objectId, Context context) {
        super();
        this.objectId = objectId;
        
        //mark the photo as unLiked
        Cursor originalPhoto = null;
        try {
            // getPhoto takes the id first and the database second, the reverse of the comment data
            // source.
            originalPhoto = FbPhotoDataSource.getPhoto (
                objectId,
                DbAccessor.getReadDbHelper(context).getDatabase()
            );
            // An unknown photo gives an empty cursor, so the next getInt throws and the catch
            // skips both writes.
            originalPhoto.moveToFirst();

            int likesCount = originalPhoto.getInt(originalPhoto.getColumnIndex("likesCount"));
            int userLikes = originalPhoto.getInt(originalPhoto.getColumnIndex("userLikes"));
            
            // Photos use the camel-case columns likesCount and userLikes, not the snake-case names
            // used for comments and posts.
            if (userLikes == 0) {
                Utility.Log.d(DEBUG_TAG, "This post is already unliked, nothing to do here");

            } else {
                // For example, with likesCount 3 and userLikes 1, the photo is stored with 2 likes
                // and the flag then set to unliked.
                long likeResult = FbPhotoDataSource.setLikesCount(
                	DbAccessor.getWriteDbHelper(context).getDatabase(),
                	objectId,
                	likesCount - 1
                );
                
                FbPhotoDataSource.setUnLiked(
                        DbAccessor.getWriteDbHelper(context).getDatabase(),
                        objectId
                );
                Utility.Log.d(DEBUG_TAG, "like result "+likeResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed even when reading or writing throws.
            if (originalPhoto != null) originalPhoto.close();
        }
    }

    @Override
    public FacebookApiRequest buildRequest() {
        
        JSONObject likeRequest = new JSONObject();
        try {
            // The log says "like" but the method below is DELETE, so this request removes a like.
            Utility.Log.d(DEBUG_TAG, "sending facebook like request /"+objectId+"/likes");
            likeRequest.put("method", "DELETE");
            likeRequest.put("relative_url", objectId+"/likes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Bundle parameters = new Bundle();
        parameters.putString("batch_request", likeRequest.toString());
        return new FacebookApiRequest("batchable", parameters);
    }

    @Override
    public void manageResult(JSONObject fqlResultSet, Context context) {
        
        try {
        	// getString throws if "body" is absent, and then no rollback happens.
        	String body = fqlResultSet.getString("body");
        	Utility.Log.d(DEBUG_TAG, "like result "+body);
        	// A refused unlike is taken back locally: the like job's constructor undoes it.
        	if (!body.equals("true")) new LikePhotoJob(objectId, context);
        	
        } catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
    
	/**
	 * Only FACEBOOK_ERROR triggers the local re-like; any other code keeps the photo unliked.
	 */
	@Override
	public void manageError(Context context, int returnValue){
	    // A refused unlike is dropped from the queue, so it is taken back locally.
	    if (returnValue == FacebookJobRunner.FACEBOOK_ERROR) new LikePhotoJob(objectId, context);
	}
}
