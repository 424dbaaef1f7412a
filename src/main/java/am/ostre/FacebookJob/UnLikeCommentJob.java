/*
 * Removes the user's like from a comment optimistically. The constructor lowers the cached like
 * count and clears the user-like flag right away, and buildRequest sends a DELETE on the comment's
 * likes. If the server refuses or the request fails, the change is rolled back through the like
 * job's constructor. The photo and post unlike jobs follow the same pattern.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbCommentDataSource;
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

public class UnLikeCommentJob extends FacebookJob {
    private static final String DEBUG_TAG = "likeObject";
    
    protected String objectId;

    private static final long serialVersionUID = 8547626836369064095L;

    /**
     * Constructing the job changes the database before any request is sent, so each new instance
     * has this side effect.
     */
    public UnLikeCommentJob (String objectId, Context context) {
        super();
        this.objectId = objectId;
        
        //mark the comment as unLiked
        Cursor originalComment = null;
        try {
            originalComment = FbCommentDataSource.getComment (
                DbAccessor.getReadDbHelper(context).getDatabase(),
                objectId
            );
            // If the comment is not cached, the cursor is empty and getInt throws; the catch
            // prints the exception and the rows stay untouched.
            originalComment.moveToFirst();

            int likesCount = originalComment.getInt(originalComment.getColumnIndex("like_count"));
            int userLikes = originalComment.getInt(originalComment.getColumnIndex("user_likes"));
            
            // The flag guards the count, so a repeated unlike does not lower it twice.
            if (userLikes == 0) {
                Utility.Log.d(DEBUG_TAG, "This comment is already unliked, nothing to do here");

            } else {
                // For example, like_count 5 with user_likes 1 becomes 4 with the flag cleared; a
                // second call then sees 0 and stops.
                long likeResult = FbCommentDataSource.setLikesCount(
                	DbAccessor.getWriteDbHelper(context).getDatabase(),
                	objectId,
                	likesCount - 1
                );
                
                FbCommentDataSource.setUnLiked(
                        DbAccessor.getWriteDbHelper(context).getDatabase(),
                        objectId
                );
                Utility.Log.d(DEBUG_TAG, "like result "+likeResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            if (originalComment != null) originalComment.close();
        }
    }

    @Override
    public FacebookApiRequest buildRequest() {
        
        JSONObject likeRequest = new JSONObject();
        try {
            likeRequest.put("method", "DELETE");
            // A DELETE on <id>/likes removes the current user's like from that object.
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
        	// Only the exact body "true" counts as success; any other text leads to the rollback.
        	String body = fqlResultSet.getString("body");
        	Utility.Log.d(DEBUG_TAG, "like result "+body);
        	// A refused unlike is taken back locally: the like job's constructor undoes it.
        	if (!body.equals("true")) new LikeCommentJob(objectId, context);
        	
        } catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
    
	/**
	 * Error codes other than FACEBOOK_ERROR leave the local unlike in place.
	 */
	@Override
	public void manageError(Context context, int returnValue){
	    // A refused unlike is dropped from the queue, so it is taken back locally.
	    if (returnValue == FacebookJobRunner.FACEBOOK_ERROR) new LikeCommentJob(objectId, context);
	}
}
