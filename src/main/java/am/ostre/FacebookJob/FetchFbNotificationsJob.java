/*
 * Fetches up to 15 of the current user's notifications with one FQL query and reconciles each
 * returned row with the local notification table. Rows whose object type is one of six supported
 * kinds are inserted if new, updated if their updated_time changed, or only get their unread flag
 * synced. Before a row is stored, a group object is resolved through a Graph request into either a
 * post or a group. New or changed rows then go through newNotificationFired, which queues
 * follow-up jobs and raises a user notification when the row is unread. After the loop,
 * last_polling is stamped and a success broadcast is sent; a response with no result set goes to
 * manageError instead.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.OStreamNotificationAdapter;
import am.ostre.Utility.Log;
import am.ostre.db.DbAccessor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFbNotificationsJob extends FacebookJob {
    /**
     * Action of the intent sent at the end of every run, with a boolean "success" extra: true
     * after manageResult walks a result set, false from manageError.
     */
    public static final String BROADCAST_ACTION = "am.ostre.updated.notification";
    private static final String DEBUG_TAG = "fetch fb notification job";
    private static final long serialVersionUID = -1475459847010150328L;
    /**
     * Concatenated into the FQL query as its limit, so one run sees at most 15 notifications.
     */
    private final int defaultLimit = 15;
    //Don't use it in this job
    protected int avoidDownloadAttachedData;


    public FetchFbNotificationsJob(int avoidDownloadAttachedData){
        this.avoidDownloadAttachedData = avoidDownloadAttachedData;
        this.avoidDownloadAttachedData=0;
    }
    /**
     * Delegates with 0, the value that lets newNotificationFired and the insert path queue
     * follow-up jobs.
     */
    public FetchFbNotificationsJob(){
        this(0);
    }



    @Override
    public String getJobIdentifier() {
        return "no";
    }

    @Override
    public FacebookApiRequest buildRequest() {
        Bundle parameters = new Bundle();
        // me() restricts the rows to the user whose access token runs the request; the column list
        // matches the keys read in manageResult.
        String updateNotificationFql = "SELECT notification_id, sender_id, created_time, updated_time, title_text, body_text, href, app_id, is_unread, is_hidden, object_id, object_type, icon_url FROM notification WHERE recipient_id = me() limit "+defaultLimit;
        parameters.putString("q", updateNotificationFql);
        return new FacebookApiRequest("fql", parameters);
    }

    @Override
    public void manageResult(JSONObject fqlResultSetObject,Context context) {
        JSONArray fqlResultSet;
        try {
            // Without a result set, the job returns before updating last_polling and broadcasts
            // the failure.
            fqlResultSet = fqlResultSetObject.getJSONArray("fql_result_set");
        } catch (JSONException e){
            e.printStackTrace();
            manageError(context, FacebookJobRunner.SYSTEM_ERROR);
            return;
        }
        Log.d(DEBUG_TAG,fqlResultSet.toString());

        // Each notification has its own try, so an exception on one skips only the rest of that
        // row and the loop goes on with the next.
        for(int i =0; i<fqlResultSet.length();i++){
        try{

        JSONObject notificationJson = fqlResultSet.getJSONObject(i);
        // The opt getters return "" or 0 for a missing key instead of throwing, so a partial row
        // is still processed; for example, a missing object_type gives "", which fails the type
        // filter below.
        String id = notificationJson.optString("notification_id");
        String sender_id = notificationJson.optString("sender_id");
        String created_time = notificationJson.optString("created_time");
        String updated_time = notificationJson.optString("updated_time");

        String textTitle = notificationJson.optString("title_text");
        String textBody = notificationJson.optString("body_text");
        String href = notificationJson.optString("href");
        Long app_id = notificationJson.optLong("app_id");
        String isUnread = notificationJson.optString("is_unread");
        String isHidden = notificationJson.optString("is_hidden");

        String objectId = notificationJson.optString("object_id");
        String objectType = notificationJson.optString("object_type");
        String iconUrl = notificationJson.optString("icon_url");

        Log.d(DEBUG_TAG,"href: "+href);
        Log.d(DEBUG_TAG,"type: "+objectType);
        Log.d(DEBUG_TAG,"object id: "+objectId);
        Log.d(DEBUG_TAG,"title: "+textTitle);


        Log.d(DEBUG_TAG,"storing notification id "+id);

        // Notifications of any other object type are skipped entirely: they are not stored, no
        // jobs are queued and the user is not notified.
        if(objectType.equals("group") || objectType.equals("friend") || objectType.equals("page") || objectType.equals("event") || objectType.equals("stream") || objectType.equals("photo")) {
            // A count above zero means this notification id was stored on an earlier run.
            Cursor checkNotificationId = FbNotificationDataSource.getNotification(DbAccessor.getReadDbHelper(context).getDatabase(), id);
            if (checkNotificationId.getCount() > 0) {
                checkNotificationId.moveToFirst();
                String dbUpdatedTime = checkNotificationId.getString(checkNotificationId.getColumnIndex("updated_time"));
                // An equal updated_time means the content is unchanged, so only the unread flag is
                // compared and written; no jobs are queued and no notification is raised.
                if (updated_time.equals(dbUpdatedTime)) {
                    Log.d(DEBUG_TAG, "notification <" + id + "> is up to date");
                    String notificationReadStatus = checkNotificationId.getString(checkNotificationId.getColumnIndex("is_unread"));
                    if (!isUnread.equals(notificationReadStatus)) {
                        Log.d(DEBUG_TAG, "notification has changed isUnread status");
                        Log.d(DEBUG_TAG, "0 unread status <" + isUnread + ">");
                        FbNotificationDataSource.setNotificationIsUnreadStatus(DbAccessor.getWriteDbHelper(context).getDatabase(), id, isUnread);
                    }
                } else {
                    Log.d(DEBUG_TAG, "updating notification <" + id + ">");
                    // A null result drops this notification, so the stored row keeps its old data.
                    // The cursor is closed before the lookup, which may throw or lead to continue,
                    // either of which skips the close at the end of the block.
                    checkNotificationId.close();
                    String[] newObjectData = replaceObjectDataIfNeeded(objectType,objectId,id,context);
                    if(null==newObjectData) {
                        continue;
                    }
                    // A group that resolves to a post comes back as {"stream", postId}, so both
                    // the stored row and the follow-up jobs then refer to the post instead of the
                    // group.
                    objectType = newObjectData[0];
                    objectId = newObjectData[1];


                    FbNotificationDataSource.updateNotification(id, sender_id, created_time, updated_time, textTitle, textBody, href, app_id, isUnread, isHidden, objectId, objectType, iconUrl, DbAccessor.getWriteDbHelper(context).getDatabase());

                    newNotificationFired(objectId, objectType, id, textTitle, isUnread,context,DbAccessor.getWriteDbHelper(context).getDatabase());

                    }
                checkNotificationId.close();
                } else {
                // Path for a notification seen for the first time: resolve the group, insert the
                // row, queue a profile fetch for an unknown sender, then fire the notification.
                checkNotificationId.close();
                String[] newObjectData = replaceObjectDataIfNeeded(objectType,objectId,id,context);
                if(null==newObjectData)
                    continue;
                objectType = newObjectData[0];
                objectId = newObjectData[1];
                FbNotificationDataSource.insertNotification(id, sender_id, created_time, updated_time, textTitle, textBody, href, app_id, isUnread, isHidden, objectId, objectType, iconUrl, DbAccessor.getWriteDbHelper(context).getDatabase(),context);
                if(avoidDownloadAttachedData==0) {
                    Cursor checkActor = FbProfileDataSource.getActor(sender_id, DbAccessor.getReadDbHelper(context).getDatabase());

                    int countActors = checkActor.getCount();
                    checkActor.close();
                    // Zero rows means the sender has no stored profile, so a FetchFbProfileJob for
                    // sender_id is queued to fill it in.
                    if (countActors == 0) {
                        FacebookJob senderJob = new FetchFbProfileJob(sender_id);
                        Log.d(DEBUG_TAG, "enqueueing fu<" + sender_id + ">");
                        JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), senderJob);
                    }
                }
                newNotificationFired(objectId,objectType ,id,textTitle , isUnread,context,DbAccessor.getWriteDbHelper(context).getDatabase());
                }
                checkNotificationId.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        // Reached whenever the result set parsed, even if every row threw, so last_polling
        // advances and success true is broadcast.
        updateLastPolling(context);

        Log.d(DEBUG_TAG, "Broadcasting notificationd updated data");
        final Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("success",true);
        context.sendBroadcast(intent);

    }

    /**
     * Writes the current time in whole seconds into last_polling on every stream_setting row of
     * type NOTIFICATION; for example, 1700000000123 ms is stored as 1700000000.
     */
    protected void updateLastPolling(Context context){
        ContentValues values = new ContentValues();
        int lastUpdate = (int) (System.currentTimeMillis() / 1000);
        values.put("last_polling",lastUpdate);
        String whereClause = "type = 'NOTIFICATION'";
        long rowAffected = DbAccessor.getWriteDbHelper(context).getDatabase().update("stream_setting", values, whereClause, null);
        Log.d(DEBUG_TAG,"Last polling updated at <"+lastUpdate+"> for notifications stream . Number of row affected: "+rowAffected);
    }

    /**
     * Only "group" needs translating; every other type comes back as {objectType, objectId}. Index
     * 0 holds the type and index 1 the id, and a null result tells the caller to skip the
     * notification.
     */
    private String[] replaceObjectDataIfNeeded(String objectType,String objectId,String notificationId,Context context) throws MalformedURLException, IOException, JSONException{
        String[] objectTypeReturn;
        if(objectType.equals("group")){
            objectTypeReturn = getRealObjectDataFromGroupNotification(objectId,notificationId,context);
        }else{
            String[] orignal = {objectType,objectId};
            objectTypeReturn = orignal;
        }
        return objectTypeReturn;
    }

    /**
     * Looks up the object with the token saved in the "ostream" preferences. Network and JSON
     * exceptions propagate to manageResult and skip that notification. An object with "from"
     * becomes {"stream", its own id}. One with "owner" stays {"group", objectId}. Anything else
     * yields null.
     */
    private String[] getRealObjectDataFromGroupNotification(String objectId,String notificationId,Context context) throws MalformedURLException, IOException, JSONException{
        Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        // If nothing was saved, the token is null and the expiration is 0.
        SharedPreferences prefs = context.getSharedPreferences("ostream", 0);
        String facebookAccessToken = prefs.getString("facebookAccessToken", null);
        long facebookAccessTokenExpiration = prefs.getLong("facebookAccessTokenExpiration", 0);
        facebook.setAccessToken(facebookAccessToken);
        facebook.setAccessExpires(facebookAccessTokenExpiration);
        String[] result;

            Log.d(DEBUG_TAG,"executing Facebook request to translate object id <"+objectId+">");

            // The response body comes back as a string and is parsed as JSON below.
            String objectIdTranslatorString = facebook.request("/"+objectId);
             Log.d(DEBUG_TAG,"original response "+objectIdTranslatorString);
            JSONObject bodyJsonObject = new JSONObject(objectIdTranslatorString);


            JSONObject from = bodyJsonObject.optJSONObject("from");
            if(from!=null){
                String postId = bodyJsonObject.getString("id");
                Log.d(DEBUG_TAG,"this object is a post from <"+from+"> postId <"+postId+">");
                result = new String[] {"stream",postId};
            }else {
                Log.d(DEBUG_TAG,"The object is not a post");

                JSONObject owner = bodyJsonObject.optJSONObject("owner");
                if (owner != null) {
                    result = new String[]{"group", objectId};
                } else {
                    result=null;//Objects that are neither a post nor a group generate no update or notification
                }
            }


        return result;
    }

    /**
     * Pulls a post id out of a group URL path. "/groups/123/456/" yields "456". When that segment
     * is "permalink", the next one is used, so "/groups/123/permalink/789/" yields "789". It
     * returns null when the first segment is not "groups", when either slash after the group
     * segment is missing, or when any step throws, since the catch leaves postId at its last
     * value.
     */
    private String getPostIdFromGroupNotification(String href){
        String postId = null;
        try{
            URL url = new URL(href);
            String fileName = url.getFile();
            Log.d(DEBUG_TAG,"File name: "+fileName);
            int pathLevelOneIndexFinish = fileName.indexOf("/",1);
            String pathLevelOneString = fileName.substring(1,pathLevelOneIndexFinish);
            Log.d(DEBUG_TAG,"path level one "+pathLevelOneString);
            if(pathLevelOneString.equals("groups")){
                int pathLevelThreeIndexStart = fileName.indexOf("/",pathLevelOneIndexFinish+1);
                int pathLevelThreeIndexFinish =fileName.indexOf("/",pathLevelThreeIndexStart+1);
                if(pathLevelThreeIndexStart>-1 && pathLevelThreeIndexFinish>-1){
                    postId = fileName.substring(pathLevelThreeIndexStart+1,pathLevelThreeIndexFinish);
                    if(postId.equals("permalink")){
                        postId=null;

                        int pathLevelFourIndexStart = fileName.indexOf("/",pathLevelThreeIndexStart+1);
                        int pathLevelFourIndexFinish =fileName.indexOf("/",pathLevelThreeIndexFinish+1);
                        postId = fileName.substring(pathLevelFourIndexStart+1,pathLevelFourIndexFinish);
                    }
                    Log.d(DEBUG_TAG,"post id found: "+postId);
                }

            }
        }catch (Exception e){
            Log.d(DEBUG_TAG,"Something went wrong while decoding url");
        }
        return postId;
    }

    /**
     * Queues work by object type. Group, friend and page also get a stream setting. Group, friend,
     * page and event get a profile fetch if no profile is stored, plus a profile stream job.
     * Stream gets a post job tied to this notification, and photo gets a photo job. All of this
     * happens only when avoidDownloadAttachedData is 0. The user notification below is independent
     * of that flag.
     */
    protected void newNotificationFired(String objectId, String objectType, String notificationId,String textTitle,String isUnread,Context context,SQLiteDatabase database){
        Log.d(DEBUG_TAG,"new notification fired: object type" + objectType +" <"+textTitle+"> object id <"+objectId+">");

        if(avoidDownloadAttachedData==0) {


            // Event is included here for the profile and stream jobs but is excluded from
            // addObjectConnection on the next line.
            if (objectType.equals("group") || objectType.equals("friend") || objectType.equals("page") || objectType.equals("event")) {
                if (objectType.equals("group") || objectType.equals("friend") || objectType.equals("page")) {
                    addObjectConnection(database, objectType, objectId);
                }
                Cursor profileCursor = FbProfileDataSource.getActor(objectId, database);
                int countProfiles = profileCursor.getCount();
                profileCursor.close();
                if (countProfiles == 0) {
                    FetchFbProfileJob updateProfileJob = new FetchFbProfileJob(objectId);
                    Log.d(DEBUG_TAG, "enqueueing fetch profile<" + objectId + ">");
                    JobQueueDataSource.enqueue(database, updateProfileJob);
                }
                FetchFbStreamAbstractJob updateJob = new FetchFbProfileStreamJob(objectId, 0);
                Log.d(DEBUG_TAG, "enqueueing fs<" + objectId + ">");
                JobQueueDataSource.enqueue(database, updateJob);
            } else if (objectType.equals("stream")) {
                FetchFbStreamAbstractJob updateJob = new FetchFbPostJob(objectId,0,0,notificationId,"");
                Log.d(DEBUG_TAG, "enqueueing fp<" + objectId + ">");
                JobQueueDataSource.enqueue(database, updateJob);
            } else if (objectType.equals("photo")) {
                FetchFbPhotoJob updateJob = new FetchFbPhotoJob(objectId);
                Log.d(DEBUG_TAG, "enqueueing fph<" + objectId + ">");
                JobQueueDataSource.enqueue(database, updateJob);
            }
        }
        // is_unread is compared as the string "1", and textTitle is passed as both the title and
        // the body text of the notification.
        if(isUnread.equals("1")){
            Log.d(DEBUG_TAG,"Something new to notify: "+textTitle+" "+textTitle+" "+objectType+" "+objectId);
            OStreamNotificationAdapter.notification(context,notificationId,textTitle,textTitle,objectType,objectId);
        }
    }

    /**
     * Stores a subscription setting only when none exists for objectId, so repeated notifications
     * about the same object add no duplicate. The type becomes 1_FRIEND, 2_GROUP or 3_PAGE; any
     * other type would store an empty string.
     */
    private void addObjectConnection(SQLiteDatabase database,String objectType,String objectId){
        Log.d(DEBUG_TAG, "addObject: checking if profile settings is stored");
        Cursor settingCursor = StreamSettingDataSource.getProfileSetting(database,objectId);
        int countSetting = settingCursor.getCount();
        settingCursor.close();
        if(countSetting==0){
            Log.d(DEBUG_TAG, "addObject: profile setting is not stored, storing");
            String subscribedType = "";
            if(objectType.equals("friend")){
                subscribedType = "1_FRIEND";
            }else if(objectType.equals("group")){
                subscribedType = "2_GROUP";
            }else if(objectType.equals("page")){
                subscribedType = "3_PAGE";
            }
            Log.d(DEBUG_TAG, "addObject: subscribed type is "+subscribedType);
            StreamSettingDataSource.storeSetting(subscribedType,objectId,0,0,1,0,0,database);
        }
    }

    /**
     * returnValue is ignored. The listeners only get success false, and last_polling is left
     * unchanged.
     */
    @Override
    public void manageError(Context context, int returnValue){
        Log.e(DEBUG_TAG, "Error while updating, broadcasting error updating data");
        final Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("success",false);
        context.sendBroadcast(intent);
    }
}
