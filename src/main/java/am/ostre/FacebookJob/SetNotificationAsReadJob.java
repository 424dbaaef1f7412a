/*
 * Marks one notification as read. The constructor flags it as read in the local database right
 * away and remembers the logged user id. buildRequest packs a POST that clears the unread flag
 * into a batchable request, and manageResult only logs the body it gets back. The local change
 * stays in place whatever the response is.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNotificationAsReadJob extends FacebookJob {
    private static final String DEBUG_TAG = "Set notification as read object";
    
    protected String notificationId;
    
    private final String loggedUserId;
    
    public static final String identifierPrefix = "snr";

	@Override
	public String getJobIdentifier() {
		// The notification id is part of the identifier, so jobs for different notifications
		// differ; for example, id 42 gives "snr_42".
		return identifierPrefix+"_"+notificationId;
	}

    private static final long serialVersionUID = 8547626836369064095L;

    public SetNotificationAsReadJob (String notificationId, Context context) {
        super();
        this.notificationId = notificationId;
        
        // The user id is read once here and kept in a final field; if it is absent, the empty
        // string is used and ends up in the request URL.
        SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
        loggedUserId = prefs.getString("loggedUserId", "");
        
        //mark the notification as read
        try {
	        // Any failure while writing the flag is printed and swallowed, so the job is still
	        // built and its request can still be sent.
	        Long readResult = FbNotificationDataSource.setNotificationAsRead(
	        	DbAccessor.getWriteDbHelper(context).getDatabase(),
	        	notificationId
	        );
	        Utility.Log.d(DEBUG_TAG, "notification read result "+readResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public FacebookApiRequest buildRequest() {
        
        JSONObject readRequest = new JSONObject();
        try {
            readRequest.put("method", "POST");
            // The target object is named notif_<user>_<notification>, and unread=0 goes as a query
            // parameter; for example, user 7 and notification 42 give "notif_7_42?unread=0".
            readRequest.put("relative_url", "notif_"+loggedUserId+"_"+notificationId+"?unread=0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Bundle parameters = new Bundle();
        // The single batch entry is passed as a JSON string under "batch_request", with the
        // "batchable" marker in the request.
        parameters.putString("batch_request", readRequest.toString());
        return new FacebookApiRequest("batchable", parameters);
    }

    @Override
    public void manageResult(JSONObject fqlResultSet, Context context) {
        
        try {
        	// A response without a "body" field throws; it is only printed, and no other handling
        	// follows.
        	String body = fqlResultSet.getString("body");
        	Utility.Log.d(DEBUG_TAG, "notification read result "+body);
        	
        } catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
    
	@Override
	public void manageError(Context context, int returnValue){
	    
	}
}
