package am.ostre.FacebookJobRunner;

import am.ostre.OStreamApplication;
import am.ostre.Utility;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job runner for Facebook requests.
 *
 * Abstracts various Facebook API calls such as batch requests, fql requests and single requests,
 * and executes them in a queued fashion
 * Theoretically supports errors at the application level and Facebook level.
 *
 */
public class FacebookJobRunner {

    private static final String DEBUG_TAG = "Facebook job runner";
    /**
     * Maximum number of queries executable by the fql multiquery method
     */
    static public final int MAX_FQL_QUERIES = 40;
    /**
     * Maximum number of requests executable by the batch method
     */
    static public final int MAX_BATCH_REQUESTS = 40;
    /**
     * Maximum number of requests executable by the multipart form method
     */
    static public final int MAX_MULTIPART_FORM_REQUESTS = 4;
    /**
     * Used for return data
     */
    static public final int OK = 0;
    /**
     * Every job starts at SYSTEM_ERROR and moves to OK or FACEBOOK_ERROR only when a response for
     * it is parsed.
     */
    static public final int SYSTEM_ERROR = 1;
    static public final int FACEBOOK_ERROR = 2;

    protected FacebookJobQueue<Long, FacebookJob> jobQueue;
    protected Facebook facebook;
    protected Context context;

    /**
     * Used for batch requests in case batch requests are used.
     * Enables to identify the batch request and its related job
     */
    protected HashMap<Integer, Long> batchRequestsJobsAssociation;
    /**
     * Eventual return data.
     */
    protected HashMap<Long, Integer> returnData;

    /**
     * jobQueue keys must be java.lang.Long; context is used for the connectivity check, the job
     * callbacks and clearSetup.
     */
    public FacebookJobRunner(FacebookJobQueue<Long, FacebookJob> jobQueue, Facebook facebook,
                             Context context) {
        this.jobQueue = jobQueue;
        this.facebook = facebook;
        this.context = context;
    }

    /**
     * Initializes the return data structure
     */
    private void initReturnData() {
        returnData = new HashMap<Long, Integer>();

        // by default the return data values are set to system errors.
        // in case the facebook request to be executed is successful the
        // return data will be overwritten out with proper values
        setEachReturnDataToApplicationError();
    }

    /**
     * Parses the job queue and executes then unified Facebook requests for various
     * job requests.
     * Returns the related data and executes callbacks potentially registered
     * in case of return errors.
     */
    protected void execute() {
        FbQueries fbQueries;

        // Runs before the early return, so run() always yields a fresh map: every job at
        // SYSTEM_ERROR when offline, empty for an empty queue.
        initReturnData();

        if (!Utility.isDeviceConnected(context) || jobQueue.size() <= 0) {
            // Returning here skips callJobErrorsCallbacks, so no job gets manageError on this
            // path.
            return;
        }

        // Created before buildFbQueries, which fills it; a map left from a previous run would
        // point batch positions at the wrong jobs.
        batchRequestsJobsAssociation = new HashMap<Integer, Long>();

        Utility.Log.d(DEBUG_TAG, "Building a new Facebook request with <" +
                jobQueue.size() + "> jobs");

        try {
            fbQueries = buildFbQueries(jobQueue);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException here, for example from a malformed batch_request, aborts the run:
            // nothing is sent, every job stays SYSTEM_ERROR and no error callback runs.
            return;
        }

        // execute multi-part forms
        for (Iterator<?> iter = fbQueries.multipartFormRequests.keys(); iter.hasNext(); ) {
            try {
                // The key is the job index as a string and is parsed back to a long for the result
                // handler.
                String key = (String) iter.next();
                Bundle multipartFormParameters = (Bundle) fbQueries.multipartFormRequests.get(key);

                File attachedFile = new File(multipartFormParameters.getString("file_location"));
                String message = multipartFormParameters.getString("message");
                String targetId = multipartFormParameters.getString("targetId");
                Utility.Log.d(DEBUG_TAG, "request to upload file <" + message + "> <" + targetId + " <"
                        + multipartFormParameters.getString("file_location") + ">");

                HttpParams params = new BasicHttpParams();
                params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                DefaultHttpClient mHttpClient = new DefaultHttpClient(params);

                HttpPost httppost = new HttpPost(OStreamApplication.facebookGraphUrl + targetId + "/photos");
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                try {
                    multipartEntity.addPart("access_token", new StringBody(facebook.getAccessToken()));
                    Charset chars = Charset.forName("UTF-8");
                    multipartEntity.addPart("message", new StringBody(message, chars));
                    FileBody bin = new FileBody(attachedFile);
                    multipartEntity.addPart("source", bin);

                    httppost.setEntity(multipartEntity);
                    // On a network or protocol exception the job keeps SYSTEM_ERROR and the loop
                    // moves on to the next upload.
                    String responseText = EntityUtils.toString(mHttpClient.execute(httppost).getEntity());
                    Utility.Log.d(DEBUG_TAG, "Fb upload mime return data: " + responseText);
                    handleMultiPartFormReturnData(Long.parseLong(key), responseText);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    mHttpClient.getConnectionManager().shutdown();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // build the unique fb request if there are any
        JSONArray batchRequests = fbQueries.batchRequests;
        String facebookBatchReturnData;
        // Sent only when at least one batchable job was queued; the array order matches the ids in
        // batchRequestsJobsAssociation.
        if (batchRequests.length() > 0) {
            Utility.Log.d(DEBUG_TAG, "there are batch requests to execute");
            Bundle params = new Bundle();
            params.putString("access_token", facebook.getAccessToken());
            params.putString("batch", batchRequests.toString());

            try {
                // An empty graph path with a batch parameter posts the whole array as one call;
                // the response is an array in the same order.
                facebookBatchReturnData = facebook.request("", params, "POST");
                // the access token is kept out of the log
                Utility.Log.d(DEBUG_TAG, "Facebook batch request executed with batch " + batchRequests);
                Utility.Log.d(DEBUG_TAG, "Fb Batch return: " + facebookBatchReturnData);
                handleBatchReturnData(facebookBatchReturnData);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Execute FQL
         */
        String facebookFqlReturnData;
        JSONObject fqlQueries = fbQueries.fqlQueries;
        Bundle parameters = new Bundle();
        // Query names are job indexes, so each result's "name" leads back to its job.
        if (fqlQueries.length() > 0) {
            Utility.Log.d(DEBUG_TAG, "Executing fql queries: " + fqlQueries.toString());
            parameters.putString("queries", fqlQueries.toString());
            parameters.putString("method", "fql.multiquery");
            try {
                facebookFqlReturnData = facebook.request(parameters);
                Utility.Log.d(DEBUG_TAG, "Facebook fql request executed");
                Utility.Log.d(DEBUG_TAG, "Fql return data " + facebookFqlReturnData);
                handleFqlReturnData(facebookFqlReturnData);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs last, after every request kind, so each job's status is final before manageError is
        // called.
        callJobErrorsCallbacks();
    }

    /**
     * Parses the returned data in search of errors which can be trapped and calls
     * the relative callbacks.
     *
     * In case of Facebook and system errors, the callbacks allow to notify
     * the user of the error.
     *
     * The error type is passed to the callback.
     *
     */
    private void callJobErrorsCallbacks() {
        Set<Map.Entry<Long, Integer>> s = returnData.entrySet();
        Iterator<Map.Entry<Long, Integer>> itr = s.iterator();

        while (itr.hasNext()) {
            Map.Entry<Long, Integer> m = itr.next();
            long jobIndex = m.getKey();
            int result = m.getValue();

            // Non-OK also covers jobs cut off by a limit or with an unrecognized method, which
            // stay SYSTEM_ERROR.
            if (result != OK) {
                FacebookJob job = jobQueue.get(jobIndex);
                Utility.Log.e(DEBUG_TAG, "calling manage error");
                job.manageError(context, result);
            }
        }
    }

    /**
     * Main method called for execution
     * @return HashMap containing the returned data of the requests
     */
    public HashMap<Long, Integer> run() {
        execute();
        return returnData;
    }

    /**
     * Sets each returnData value to an application error
     */
    protected void setEachReturnDataToApplicationError() {
        setEachReturnData(SYSTEM_ERROR);
    }

    /**
     * Sets each returnData value to a Facebook error
     */
    protected void setEachReturnDataToFacebookError() {
        setEachReturnData(FACEBOOK_ERROR);
    }

    /**
     * Sets each returnData value not yet OK to a specified value
     * @param value
     */
    protected void setEachReturnData(int value) {
        // A job already set to OK by an earlier step keeps it, so it never gets manageError after
        // its manageResult.
        Set<Map.Entry<Object, FacebookJob>> s = jobQueue.entrySet();
        Iterator<Map.Entry<Object, FacebookJob>> itr = s.iterator();

        while (itr.hasNext()) {
            Map.Entry<Object, FacebookJob> m = itr.next();
            if (!Integer.valueOf(OK).equals(returnData.get(m.getKey()))) {
                returnData.put((Long) m.getKey(), value);
            }
        }

    }

    /**
     * Parses the job queue in order to collect the requests
     * @param jobQueue
     * @return
     * @throws JSONException
     */
    protected FbQueries buildFbQueries(FacebookJobQueue<Long, FacebookJob> jobQueue)
           throws JSONException {
        FbQueries fbQueries = new FbQueries();
        FacebookApiRequest facebookApiRequest = null;
        // batchRequestId is the position in the batch array; it is recorded against the job index
        // because the batch response is read back by position.
        int batchRequestId = 0;
        int countFqlQueries = 0;
        int countMultipartformRequests = 0;


        Set<Map.Entry<Object, FacebookJob>> s = jobQueue.entrySet();
        Iterator<Map.Entry<Object, FacebookJob>> itr = s.iterator();

        // HashMap order decides which jobs fall beyond a limit; those are not sent this run and
        // end as SYSTEM_ERROR.
        while (itr.hasNext()) {
            Map.Entry<Object, FacebookJob> m = itr.next();
            long jobIndex = (Long) m.getKey();
            FacebookJob job = m.getValue();

            // buildRequest is called once per job per run.
            facebookApiRequest = job.buildRequest();
            if (FacebookApiRequest.METHOD_FQL.equals(facebookApiRequest.getMethod())) {
                if (countFqlQueries < MAX_FQL_QUERIES) {
                    Utility.Log.d(DEBUG_TAG, "Enqueuing <" + countFqlQueries + "> fql query");
                    fbQueries.fqlQueries.put(String.valueOf(jobIndex),
                            facebookApiRequest.getParams().getString("q"));
                    countFqlQueries++;
                } else {
                    Utility.Log.d(DEBUG_TAG, "Fql queries limit reached, not enqueueing");
                }
            } else if (FacebookApiRequest.METHOD_BATCHABLE.equals(facebookApiRequest.getMethod())) {
                if (batchRequestId < MAX_BATCH_REQUESTS) {
                    // batch_request must be JSON object text; a parse error throws out of this
                    // method and aborts execute().
                    JSONObject batchRequest = new JSONObject(facebookApiRequest.getParams().
                            getString("batch_request"));
                    fbQueries.batchRequests.put(batchRequest);
                    Utility.Log.d(DEBUG_TAG, "batch request id " + batchRequestId + " job index " + jobIndex);
                    batchRequestsJobsAssociation.put(batchRequestId, jobIndex);
                    batchRequestId++;
                } else {
                    Utility.Log.d(DEBUG_TAG, "Batch requests limit reached, not enqueueing");
                }
            } else if (FacebookApiRequest.METHOD_MULTIPARTFORM.equals(facebookApiRequest.getMethod())) {
                if (countMultipartformRequests < MAX_MULTIPART_FORM_REQUESTS) {
                    // The Bundle itself is stored; execute() casts it back and reads
                    // file_location, message and targetId from it.
                    fbQueries.multipartFormRequests.put(String.valueOf(jobIndex),
                            facebookApiRequest.getParams());
                    countMultipartformRequests++;
                } else {
                    Utility.Log.d(DEBUG_TAG, "Multipart form requests limit reached, not enqueueing");
                }
            }
        }

        return fbQueries;
    }

    /**
     * Collect returned Fql results and dispatch it to the relative jobs
     * @param facebookFqlReturnData
     */
    protected void handleFqlReturnData(String facebookFqlReturnData) {
        Utility.Log.d(DEBUG_TAG, "facebook fql return data " +
                facebookFqlReturnData);
        JSONArray returnDataJsonArray;

        JSONObject resultSet;
        try {
            // A successful multiquery returns an array; an error comes back as an object carrying
            // error_code.
            returnDataJsonArray = new JSONArray(facebookFqlReturnData);
        } catch (JSONException e) {
            Utility.Log.e(DEBUG_TAG,
                    "facebook fql return data invalid <" + facebookFqlReturnData + ">");
            // facebookFqlReturnData is a json object
            int errorCode;
            try {
                resultSet = new JSONObject(facebookFqlReturnData);
                errorCode = resultSet.getInt("error_code");
                Utility.Log.d(DEBUG_TAG, "Facebook error code: " + errorCode);

                // flag the related-job-data with a facebook error
                setEachReturnDataToFacebookError();

                // Codes 190 and 200 through 299 trigger clearSetup; 199 and 300 do not. Batch and
                // upload errors use the same rule.
                if (errorCode == 190 || (errorCode > 199 && errorCode < 300)) {
                    clearSetup(context);
                }

                return;
            } catch (JSONException ignore) {
            }

            // Neither an array nor an object with error_code: every job keeps SYSTEM_ERROR.
            return;
        }

        for (int i = 0; i < returnDataJsonArray.length(); i++) {
            // facebook APIs return data for job requests
            JSONObject jobData;
            try {
                jobData = returnDataJsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // A bad element ends the loop; later results are dropped and their jobs stay
                // SYSTEM_ERROR.
                return;
            }

            // contains the facebook query name
            if (!jobData.has("name")) {
                return;
            }

            FacebookJob job;
            try {
                // name is the job index used as the query key in buildFbQueries.
                long jobIndex = Long.parseLong(jobData.getString("name"));
                job = jobQueue.get(jobIndex);
                job.manageResult(jobData, context);
                // OK is set only after manageResult returns without a JSONException.
                returnData.put(jobIndex, OK);
            } catch (NumberFormatException ignore) {
                ignore.printStackTrace();
            } catch (JSONException ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Collect returned batch request results and dispatch it to the relative jobs
     * @param facebookBatchReturnData
     */
    protected void handleBatchReturnData(String facebookBatchReturnData) {
        Utility.Log.d(DEBUG_TAG, "facebook batch return data " +
                facebookBatchReturnData);
        JSONArray returnDataJsonArray =  null;
        JSONObject resultSet;
        try {
            returnDataJsonArray = new JSONArray(facebookBatchReturnData);
        } catch (JSONException e) {
            Utility.Log.e(DEBUG_TAG, "facebook batch return data invalid <" + facebookBatchReturnData + ">");
            // the fb return data is an object
            int errorCode;
            try {
                // Every job in the queue not yet OK, not only batch jobs, is flagged FACEBOOK_ERROR
                // below.
                resultSet = new JSONObject(facebookBatchReturnData);
                errorCode = resultSet.getInt("error_code");
                Utility.Log.d(DEBUG_TAG, "Facebook error code: " + errorCode);

                // flag the related-job-data with a facebook error
                setEachReturnDataToFacebookError();

                if (errorCode == 190 || (errorCode > 199 && errorCode < 300)) {
                    clearSetup(context);
                }

                return;
            } catch (JSONException ignore) {
            }

            return;
        }

        for (int i = 0; i < returnDataJsonArray.length(); i++) {
            // facebook APIs return data for job requests
            JSONObject eachData;
            try {
                eachData = returnDataJsonArray.getJSONObject(i);
                // Response position i maps to its job through the id recorded when the batch was
                // built.
                long jobIndex = batchRequestsJobsAssociation.get(i);
                FacebookJob job = jobQueue.get(jobIndex);
                // Each element carries its own HTTP status code; only a 200 reaches manageResult,
                // any other flags its job with a facebook error.
                if (eachData.getInt("code") != 200) {
                    returnData.put(jobIndex, FACEBOOK_ERROR);
                    continue;
                }
                job.manageResult(eachData, context);
                returnData.put(jobIndex, OK);
            } catch (JSONException ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Manage the result of single requests with multiform data
     * @param jobIndex
     * @param responseText
     */
    protected void handleMultiPartFormReturnData(long jobIndex, String responseText) {
        Utility.Log.d(DEBUG_TAG, "multitype form return data " +
                responseText);
        int errorCode;
        JSONObject returnDataJsonObject;

        try {
            returnDataJsonObject = new JSONObject(responseText);
            // A response without error_code counts as success, since the default is 0.
            errorCode = returnDataJsonObject.optInt("error_code", 0);

            if (errorCode > 0) {
                Utility.Log.d(DEBUG_TAG, "Facebook error code: " + responseText);

                // flag the related-job-data with a facebook error
                returnData.put(jobIndex, FACEBOOK_ERROR);

                if (errorCode == 190 || (errorCode > 199 && errorCode < 300)) {
                    clearSetup(context);
                }
            } else {
                FacebookJob job = jobQueue.get(jobIndex);
                job.manageResult(returnDataJsonObject, context);
                returnData.put(jobIndex, OK);
            }

        } catch (JSONException ignore) {
            // flag the related-job-data with an application error
            returnData.put(jobIndex, SYSTEM_ERROR);
        }
    }

    /**
     * Clear setup
     *
     * @param context
     */
    protected void clearSetup(Context context) {
        boolean resetActivity = false;

        Utility.deleteAllData(context, resetActivity);
    }

    /**
     * Container for queued queries
     */
    protected class FbQueries {
        /**
         * fqlQueries maps job index strings to query text; multipartFormRequests maps them to the
         * job's Bundle.
         */
        JSONObject fqlQueries = new JSONObject();
        JSONArray batchRequests = new JSONArray();
        JSONObject multipartFormRequests = new JSONObject();

        public FbQueries() {
        }
    }

}
