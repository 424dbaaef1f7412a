/*
 * Unlikes a post locally first and then on the server. The constructor reads the cached post,
 * lowers likes_count by one and clears user_likes only if the user currently likes it.
 * buildRequest sends DELETE <id>/likes as a batchable entry. A reply other than "true", or a
 * FACEBOOK_ERROR from the runner, creates a LikePostJob, whose constructor re-applies the like
 * locally.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbPostDataSource;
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

public class UnLikePostJob extends FacebookJob {
    private static final String DEBUG_TAG = "unLikeObject";
    
    protected String objectId;

    private static final long serialVersionUID = 8547626836369064095L;

    /**
     * Local writes happen inside the constructor, so instantiating the job is enough to change the
     * stored post.
     */
    public UnLikePostJob (String objectId, Context context) {
        super();
        this.objectId = objectId;
        
        //mark the post as unLiked
        Cursor originalPost = null;
        try {
            // The post is read through the read helper, while both updates below go through the
            // write helper.
            originalPost = FbPostDataSource.getPost (
            	objectId,
                DbAccessor.getReadDbHelper(context).getDatabase()
            );
            // An empty cursor for an uncached post makes getInt throw; the catch prints it and
            // nothing is written.
            originalPost.moveToFirst();
            int likesCount = originalPost.getInt(originalPost.getColumnIndex("likes_count"));
            int userLikes = originalPost.getInt(originalPost.getColumnIndex("user_likes"));
            
            // A zero flag stops the decrement, so the count cannot drift down on repeated unlikes.
            if (userLikes == 0) {
                Utility.Log.d(DEBUG_TAG, "This post is already unliked, nothing to do here");

            } else {
                // For example, likes_count 10 with user_likes 1 is written back as 9, and the post
                // is then marked unliked.
                long likeResult = FbPostDataSource.setLikesCount(
                	DbAccessor.getWriteDbHelper(context).getDatabase(),
                	objectId,
                	likesCount - 1
                );
                
                FbPostDataSource.setUnLiked(
                        DbAccessor.getWriteDbHelper(context).getDatabase(),
                        objectId
                );
                Utility.Log.d(DEBUG_TAG, "like result "+likeResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor whether or not an exception was thrown.
            if (originalPost != null) originalPost.close();
        }
    }

    @Override
    public FacebookApiRequest buildRequest() {
        
        JSONObject likeRequest = new JSONObject();
        try {
            likeRequest.put("method", "DELETE");
            likeRequest.put("relative_url", objectId+"/likes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Bundle parameters = new Bundle();
        parameters.putString("batch_request", likeRequest.toString());
        // The "batchable" marker and the "batch_request" JSON match the other like, unlike and
        // notification jobs.
        return new FacebookApiRequest("batchable", parameters);
    }

    @Override
    public void manageResult(JSONObject fqlResultSet, Context context) {
        
        try {
        	// Success is judged only by the body being exactly "true".
        	String body = fqlResultSet.getString("body");
        	Utility.Log.d(DEBUG_TAG, "like result "+body);
        	// A refused unlike is taken back locally: the like job's constructor undoes it.
        	if (!body.equals("true")) new LikePostJob(objectId, context);
        	
        } catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
    
	/**
	 * Other return codes do not roll back, so the post stays unliked locally.
	 */
	@Override
	public void manageError(Context context, int returnValue){
	    // A refused unlike is dropped from the queue, so it is taken back locally.
	    if (returnValue == FacebookJobRunner.FACEBOOK_ERROR) new LikePostJob(objectId, context);
	}
}
