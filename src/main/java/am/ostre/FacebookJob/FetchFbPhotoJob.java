/*
 * Fetches one photo's metadata with an FQL query on its object id, then saves it in the local
 * photo table and tells listeners. The job runner calls buildRequest, then either manageResult
 * with the response or manageError on failure. manageResult passes each row of fql_result_set to
 * managePhoto. A new photo is inserted, and a profile job is queued if its owner has no stored
 * profile; a stored photo is updated instead. In both cases a comments job is queued when the
 * photo has comments, and a broadcast keyed by the job's objectId reports the result.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbPhotoDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFbPhotoJob extends FacebookJob {
    private static final long serialVersionUID = 1406461489574492560L;
    protected final String identifierPrefix = "fph";

    private static final String DEBUG_TAG = "fetch fb photo job";
    /**
     * Receivers listen on this prefix plus a dot and an object id, as getBroadcastAction builds
     * it. For id 123 the action is am.ostre.updated.photo.123.
     */
    protected static String BROADCAST_ACTION = "am.ostre.updated.photo";
    /**
     * Caps how many comments one photo's comments job asks for.
     */
    private static final int DEFAULT_COMMENTS_TO_LOAD = 20;

    protected String objectId;
    /**
     * Written only when a photo is first inserted. The one-argument constructor sets it to 1.
     */
    protected int belongsToNotification;

    public static String getBroadcastAction(String objectId) {
        return BROADCAST_ACTION + "." + objectId;
    };

    public FetchFbPhotoJob(String photoId) {
        this(photoId, 1);
    }

    public FetchFbPhotoJob(String photoId, int belongsToNotification) {
        this.objectId = photoId;
        this.belongsToNotification = belongsToNotification;
    }

    @Override
    public FacebookApiRequest buildRequest() {
        // The id sits inside single quotes, so the query matches one object_id as a string.
        String updatePhotoFql = "SELECT object_id, pid, owner, src_big, caption, created, modified, album_object_id, like_info, comment_info FROM photo WHERE object_id='" + objectId
                + "'";

        // Create and add parameters that holds the query to a bundle.
        Utility.Log.d(DEBUG_TAG, "Building fql query: " + updatePhotoFql);

        Bundle parameters = new Bundle();
        parameters.putString("q", updatePhotoFql);

        // Build the request.
        return new FacebookApiRequest("fql", parameters);
    }

    @Override
    public void manageResult(JSONObject fqlResultSetObject, final Context context) {
        JSONArray fqlResultSet;
        try {
            // If fql_result_set is missing, the exception is printed and the method returns with
            // no broadcast. A bad single row is skipped and the loop goes on.
            fqlResultSet = fqlResultSetObject.getJSONArray("fql_result_set");
            for (int i = 0; i < fqlResultSet.length(); i++) {
                try {
                    managePhoto(fqlResultSet.getJSONObject(i), context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected boolean managePhoto(JSONObject photoJson, final Context context) {
        boolean success = false;
        String id = photoJson.optString("pid");
        String actor_id = photoJson.optString("owner");
        Long updated_time, created_time;
        String caption;
        String src;
        if (id == null || actor_id == null) {
            success = false;
        } else {
            String object_id = photoJson.optString("object_id");
            // A missing timestamp becomes 0. A value that is not a decimal number makes
            // Long.parseLong throw NumberFormatException, which the JSONException handlers in
            // manageResult do not catch.
            updated_time = Long.parseLong(photoJson.optString("modified", "0"));
            created_time = Long.parseLong(photoJson.optString("created", "0"));
            caption = photoJson.optString("caption");
            src = photoJson.optString("src_big");
            int likes = 0;
            int user_likes = 0;
            // like_info and comment_info are optional. When either is absent its counts stay 0,
            // and with 0 comments no comments job is queued.
            JSONObject json_likes_data = photoJson.optJSONObject("like_info");
            if (json_likes_data != null) {
                likes = json_likes_data.optInt("like_count", 0);
                user_likes = json_likes_data.optInt("user_likes", 0);
            }
            int comments = 0;
            JSONObject json_comment_data = photoJson.optJSONObject("comment_info");
            if (json_comment_data != null) {
                comments = json_comment_data.optInt("comment_count", 0);
            }
            Cursor cursor = FbPhotoDataSource.getPhoto(object_id, DbAccessor.getReadDbHelper(context).getDatabase());
            long count = cursor.getCount();
            cursor.close();
            if (count == 0) {
                cursor = FbProfileDataSource.getActor(actor_id, DbAccessor.getReadDbHelper(context).getDatabase());
                count = cursor.getCount();
                cursor.close();
                Utility.Log.d(DEBUG_TAG, "Check if actor <" + actor_id + "> is already stored: " + count);
                // The profile job is queued before the insert, and the photo row is stored either
                // way.
                if (count == 0) {
                    FacebookJob fu = new FetchFbProfileJob(actor_id);
                    Utility.Log.d(DEBUG_TAG, "enqueueing fu<" + actor_id + ">");
                    JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), fu);
                }
                FbPhotoDataSource.insertPhoto(DbAccessor.getWriteDbHelper(context).getDatabase(), context, id, object_id, updated_time, created_time,
                        actor_id, caption, src,  user_likes, likes, comments, belongsToNotification, 0);

                if (comments > 0) {
                    int offset;
                    // Asks for the last DEFAULT_COMMENTS_TO_LOAD of the count. With 35 comments,
                    // start is 15 and offset 20. With 5 comments, start is 0 and offset 5.
                    int start = Math.max(0, comments - DEFAULT_COMMENTS_TO_LOAD);
                    offset = Math.min(DEFAULT_COMMENTS_TO_LOAD , comments);
                    FacebookJob fc = new FetchFbPhotoCommentsJob(object_id, start, offset, 0);
                    Utility.Log.d(DEBUG_TAG, "enqueueing fetch photo comments about <" + object_id + "> starting from <" + start + " > to <" + offset + ">");
                    JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), fc);
                }

            } else {
                // The notification flag and the trailing 0 passed on insert are not rewritten on
                // update.
                FbPhotoDataSource.updatePhoto(DbAccessor.getWriteDbHelper(context).getDatabase(), context, id, object_id, updated_time, created_time,
                        actor_id, caption, src, user_likes, likes, comments);

                if (comments > 0) {
                    int offset;
                    // The window is the same as for a new photo, so each refresh of a commented
                    // photo queues another comments job.
                    int start = Math.max(0, comments - DEFAULT_COMMENTS_TO_LOAD);
                    offset = Math.min(DEFAULT_COMMENTS_TO_LOAD , comments);
                    FacebookJob fc = new FetchFbPhotoCommentsJob(object_id, start, offset, 0);
                    Utility.Log.d(DEBUG_TAG, "enqueueing fetch photo comments about <" + object_id + "> starting from <" + start + " > to <" + offset + ">");
                    JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), fc);
                }
            }
            Utility.Log.d(DEBUG_TAG, "Broadcasting photo <" + getBroadcastAction(objectId) + ">updated data");
            // Uses the requested objectId, not the object_id read from the row. The broadcast is
            // sent once per row handled.
            Intent intent = new Intent(getBroadcastAction(objectId));
            intent.putExtra("success", true);
            context.sendBroadcast(intent);

            success = true;
        }
        return success;
    }

    @Override
    public void manageError(Context context, int returnValue) {
        Utility.Log.e(DEBUG_TAG, "Error while updating, broadcasting error updating data");
        // Failure goes out on the same per-photo action, with success false.
        Intent intent = new Intent(getBroadcastAction(objectId));
        intent.putExtra("success", false);
        context.sendBroadcast(intent);
    }
}
