package am.ostre.FacebookJob;

import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and stores profiles. Subclasses supply the FQL query that selects
 * them.
 */
public abstract class FetchFbProfileAbstractJob extends FacebookJob {
    private static final long serialVersionUID = 8692482287918896374L;
    public static final String BROADCAST_ACTION = "am.ostre.updated.profile";
    private static final String DEBUG_TAG = "fetch fb profile abstract job";

    /**
     * The query must select id, name and pic_square, because manageResult reads them with
     * getString and skips any row that lacks one of them.
     */
    public abstract String getFetchFql();

    public FetchFbProfileAbstractJob() {
        super();
    }

    /**
     * Builds the FQL request from the query given by the subclass.
     */
    @Override
    public FacebookApiRequest buildRequest() {
        String fetchFql = getFetchFql();

        // Create and add parameters that holds the query to a bundle.
        Bundle parameters = new Bundle();
        parameters.putString("q", fetchFql);

        // Build the request.
        return new FacebookApiRequest("fql", parameters);
    }

    /**
     * Stores each returned profile and broadcasts its update.
     */
    @Override
    public void manageResult(JSONObject fqlResultSetObject, final Context context) {
        JSONArray fqlResultSet;
        // Without a result set the job returns early: no broadcasts, and onProfilesStored is not
        // called.
        try {
            fqlResultSet = fqlResultSetObject.getJSONArray("fql_result_set");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Utility.Log.d(DEBUG_TAG, "managing results");

        List<String> idsInserted = new ArrayList<String>();
        for (int i = 0; i < fqlResultSet.length(); i++) {
            try {
                // A JSON error on a row lands in the outer catch before the inner try, so that row
                // gets no broadcast.
                JSONObject actorJson = fqlResultSet.getJSONObject(i);

                String uid = actorJson.getString("id");

                Utility.Log.d(DEBUG_TAG, "managing actor " + uid);

                String name = actorJson.getString("name");
                String picSmall = actorJson.getString("pic_square");

                try {
                    // If storing fails, the uid is left out of idsInserted, onProfileStored is
                    // skipped and the finally block broadcasts success false. If onProfileStored
                    // throws, the uid has already been added.
                    FbProfileDataSource.storeActor(uid, name, picSmall, DbAccessor.getWriteDbHelper(context).getDatabase(), context);
                    idsInserted.add(uid);
                    onProfileStored(uid, name, picSmall, DbAccessor.getWriteDbHelper(context).getDatabase(), context);
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {

                    Utility.Log.d(DEBUG_TAG, "Broadcasting actor updated data <" + BROADCAST_ACTION + "." + uid + ">");
                    // Pass the result of the update to the interested receiver.
                    Intent intent = new Intent(BROADCAST_ACTION + "." + uid);
                    intent.putExtra("success", idsInserted.contains(uid));
                    context.sendBroadcast(intent);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // Called once after all rows are handled, even with an empty list.
        onProfilesStored(idsInserted, DbAccessor.getWriteDbHelper(context).getDatabase());
    }

    /**
     * Hook for subclasses, empty by default.
     */
    protected void onProfilesStored(List<String> idsInserted, SQLiteDatabase database) {
    }

    /**
     * Per-profile hook, called only after storeActor succeeds. Empty by default.
     */
    protected void onProfileStored(String uid, String name, String picSmall, SQLiteDatabase database, Context context) {
    }
}
