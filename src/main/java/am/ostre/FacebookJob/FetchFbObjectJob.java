/*
 * Turns an object id into a follow-up job. buildRequest wraps a single GET on the id as a
 * "batch_request", and manageResult parses the response's "body" string as JSON. A body with a
 * "from" object is treated as a post, and a FetchFbPostJob for the body's own id is queued with
 * belongsToNotificationId attached. Any other body is handled like a group by queuing
 * FetchFbProfileStreamJob for the original objectId. A JSON failure is printed and nothing is
 * queued, and manageError does nothing.
 */
package am.ostre.FacebookJob;

import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility.Log;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchFbObjectJob extends FacebookJob {
    private static final String DEBUG_TAG = "FetchFbObjectId";
    protected String objectId;
    protected String belongsToNotificationId;




    public FetchFbObjectJob(String objectId,String belongsToNotificationId,Context context){
        this.objectId = objectId;
        this.belongsToNotificationId = belongsToNotificationId;
    }



    @Override
    public FacebookApiRequest buildRequest() {
        JSONObject objectIdRequest = new JSONObject();
        // If a put throws, the trace is printed and the request is still built from whatever
        // fields were set.
        try{
            Log.d(DEBUG_TAG,"sending facebook a request about <"+objectId+">");
             objectIdRequest.put("method","GET");
            objectIdRequest.put("relative_url",objectId);
        }catch (JSONException e){
            e.printStackTrace();
        }

        Bundle parameters = new Bundle();

        parameters.putString("batch_request", objectIdRequest.toString());
        return new FacebookApiRequest("batchable",parameters);
    }

    @Override
    public void manageResult(JSONObject fqlResultSet,Context context) {
        try {
            Log.d(DEBUG_TAG,"The response is "+fqlResultSet);
            // The body arrives as a string, not as a nested object, so it is parsed a second time.
            String bodyPlain = fqlResultSet.getString("body");
            JSONObject bodyJsonObject = new JSONObject(bodyPlain);

            JSONObject from = bodyJsonObject.optJSONObject("from");
            if(from!=null){
                // The queued post uses the id returned in the body, which may differ from the
                // requested objectId.
                String postId = bodyJsonObject.getString("id");
                Log.d(DEBUG_TAG,"this object is a post from <"+from+"> postId <"+postId+">");
                FetchFbPostJob updateJob = new FetchFbPostJob(postId,0,0,belongsToNotificationId,"");
                Log.d(DEBUG_TAG,"enqueueing fp<"+objectId+">");
                JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(),updateJob);
            }else {
                Log.d(DEBUG_TAG,"The object is not a post, will handle it like a group ");
                FetchFbProfileStreamJob updateJob = new FetchFbProfileStreamJob(objectId,0);
                Log.d(DEBUG_TAG,"enqueueing fs<"+objectId+">");
                JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(),updateJob);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void manageError(Context context, int returnValue){

    }
}
