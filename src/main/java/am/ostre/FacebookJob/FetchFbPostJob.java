/*
 * Refreshes one stream post by its id and broadcasts the result on an action for that post. Row
 * handling is passed to the parent's manageResult. This class adds the post-specific query, a job
 * identifier and the success or failure broadcasts.
 */
package am.ostre.FacebookJob;

import am.ostre.Utility;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class FetchFbPostJob extends FetchFbStreamAbstractJob {
    private static final long serialVersionUID = -6292717677678578953L;

    private static final String DEBUG_TAG = "fetch fb post job";
    public static final String BROADCAST_ACTION = "am.ostre.updated.post";

    protected final String identifierPrefix = "fp";
    private final String postId;

    public static String getBroadcastAction(final String postId) {
        return new StringBuilder(BROADCAST_ACTION).append(".").append(postId).toString();
    };

    public FetchFbPostJob(String postIdToRetrieve, int avoidDownloadAttachedData, int belongsToNewsFeed, String belongsToNotificationId, String belongsToProfileId) {
        // Passes null for the first two parent arguments; the post is chosen only by postId in
        // getUpdateStreamFql.
        super(null, null, avoidDownloadAttachedData, belongsToNewsFeed, belongsToNotificationId, belongsToProfileId);
        this.postId = postIdToRetrieve;
    }

    @Override
    public String getJobIdentifier() {
        // The identifier is fp_ plus the post id, so two jobs for the same post share one
        // identifier whatever their other constructor arguments are.
        return new StringBuilder(identifierPrefix).append("_").append(postId).toString();
    }

    protected String getUpdateStreamFql() {
        // The post id is quoted and matched against post_id, so the query selects at most that one
        // post.
        return "SELECT post_id, app_id, source_id, updated_time, created_time, attribution, actor_id, target_id, message, app_data,"
                + "action_links, attachment, likes, privacy, permalink, tagged_ids,"
                + "message_tags, description, description_tags, type, comments FROM stream WHERE post_id = '" + postId + "'";
    }

    @Override
    public void manageResult(JSONObject fqlResultSetObject, final Context context) {
        super.manageResult(fqlResultSetObject, context);

        // Success is broadcast once the parent's handling returns, with no check on how many rows
        // came back.
        Utility.Log.d(DEBUG_TAG, "Broadcasting post feed <" + getBroadcastAction(postId) + ">updated data");
        Intent intent = new Intent(getBroadcastAction(postId));
        intent.putExtra("success", true);
        context.sendBroadcast(intent);
    }

    @Override
    public void manageError(Context context, int returnValue) {
        Utility.Log.e(DEBUG_TAG, "Error while updating, broadcasting error updating data <" + getBroadcastAction(postId) + ">");
        // The failure goes out on the same per-post action as success, with success false.
        Intent intent = new Intent(getBroadcastAction(postId));
        intent.putExtra("success", false);
        context.sendBroadcast(intent);
    }

}
