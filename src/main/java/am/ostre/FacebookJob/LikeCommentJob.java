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

/**
 * Likes a comment. The local like count and flag are changed when the job is built, and the
 * request then posts the like.
 */
public class LikeCommentJob extends FacebookJob{
	private static final long serialVersionUID = 8547626836369064095L;
	private static final String DEBUG_TAG="like comment";
	protected String objectId;

	public LikeCommentJob(String objectId, Context ctx) {
		this.objectId=objectId;

		// The local change precedes the request. A like the server refuses is taken back
		// (manageResult, manageError); after a system error the job stays queued and is sent again.
		Cursor oldComment=null;
		try{
			oldComment=FbCommentDataSource.getComment(DbAccessor.getReadDbHelper(ctx).getDatabase(), this.objectId);
			oldComment.moveToFirst();
			int likesCount=oldComment.getInt(oldComment.getColumnIndex("like_count"));
			int userLikes=oldComment.getInt(oldComment.getColumnIndex("user_likes"));
			// An already liked comment keeps its count, so a second tap does not count twice.
			if (userLikes==1){
				Utility.Log.d(DEBUG_TAG, "This comment is already liked, nothing to do here");
			} else {
				long likeResult = FbCommentDataSource.setLikesCount(DbAccessor.getWriteDbHelper(ctx).getDatabase(), this.objectId, likesCount+1);
				FbCommentDataSource.setLiked(DbAccessor.getWriteDbHelper(ctx).getDatabase(), this.objectId);
				Utility.Log.d(DEBUG_TAG, "like result "+likeResult);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(oldComment!=null) oldComment.close();
		}
	}

	@Override
	public FacebookApiRequest buildRequest() {
		JSONObject likeRequest = new JSONObject();
		try {
			likeRequest.put("method", "POST");
			// Sent as one batch entry: POST <objectId>/likes.
			likeRequest.put("relative_url", this.objectId+"/likes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle params = new Bundle();
		params.putString("batch_request", likeRequest.toString());
		return new FacebookApiRequest("batchable",params);
	}

	@Override
	public void manageResult(JSONObject fqlResultSet, Context ctx) {
		String result;
		try {
			result = fqlResultSet.getString("body");
			Utility.Log.d(DEBUG_TAG, "like result "+result);
			// A refused like is taken back locally: the unlike job's constructor undoes it.
			if(!result.equals("true")) new UnLikeCommentJob(this.objectId, ctx);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void manageError(Context ctx, int return_value){
		// A refused like is dropped from the queue, so it is taken back locally.
		if(return_value==FacebookJobRunner.FACEBOOK_ERROR) new UnLikeCommentJob(this.objectId, ctx);
	}
}
