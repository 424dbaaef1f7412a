/*
 * Refreshes the stream posted to one profile, hands row handling to the parent, then broadcasts
 * success on an action for that profile. manageError broadcasts failure on the same action.
 * avoidDownloadAttachedData decides which query is used.
 */
package am.ostre.FacebookJob;

import am.ostre.Utility;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class FetchFbProfileStreamJob extends FetchFbStreamAbstractJob {
    private static final long serialVersionUID = 8841202165328142438L;

    private static final String DEBUG_TAG = "fetch fb group job";
    public static final String BROADCAST_ACTION = "am.ostre.updated.profilestream";
    public final static String identifierPrefix = "fg";

    protected String profileId;

    public static String getBroadcastAction(final String profileId) {
        return new StringBuilder(BROADCAST_ACTION).append(".").append(profileId).toString();
    };

    public FetchFbProfileStreamJob(String profileId, int avoidDownloadAttachedData) {
        // The 2_GROUP tag goes first, with a news feed flag of 0 and an empty notification id. The
        // profile id is passed both as the source and as the owning profile.
        super("2_GROUP", profileId, avoidDownloadAttachedData, 0, "", profileId);
        this.profileId = profileId;
    }

    @Override
    public String getJobIdentifier() {
        return identifierPrefix + "_" + profileId;
    }

    protected String getUpdateStreamFql() {
        // When the value is 0, the comments column is also selected. Any other value leaves it
        // out, so no comment data comes back with the posts.
        if(avoidDownloadAttachedData == 0)  {
            // source_id is compared without quotes, unlike the quoted post_id in FetchFbPostJob,
            // so the profile id goes into the query as a bare literal.
            return ("SELECT post_id, app_id, source_id, updated_time, created_time, attribution, actor_id, target_id, message, app_data,"
                    + "action_links, attachment, likes, privacy, permalink, tagged_ids,"
                    + "message_tags, description, description_tags, type, comments FROM stream WHERE source_id = " + profileId);
        } else {
            return ("SELECT post_id, app_id, source_id, updated_time, created_time, attribution, actor_id, target_id, message, app_data,"
                    + "action_links, attachment, likes, privacy, permalink, tagged_ids,"
                    + "message_tags, description, description_tags, type FROM stream WHERE source_id = " + profileId);
            
        }
    }

    @Override
    public void manageResult(JSONObject fqlResultSetObject, final Context context) {
        super.manageResult(fqlResultSetObject, context);

        // Sent after the parent's handling returns, whatever the number of rows.
        Utility.Log.d(DEBUG_TAG, "Broadcasting profile feed updated data");
        Intent intent = new Intent(getBroadcastAction(profileId));
        intent.putExtra("success", true);
        context.sendBroadcast(intent);
    }

    @Override
    public void manageError(Context context, int returnValue) {
        Utility.Log.e(DEBUG_TAG, "Error while updating, broadcasting error updating data");
        // The failure goes out on the same per-profile action as success, with success false.
        Intent intent = new Intent(getBroadcastAction(profileId));
        intent.putExtra("success", false);
        context.sendBroadcast(intent);
    }

}
