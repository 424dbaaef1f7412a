package am.ostre.FacebookJobRunner;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Subclass fields must be serializable too. manageResult runs as each response is parsed;
 * manageError runs once at the end for every job not marked OK, including jobs cut off by a limit.
 */
public abstract class FacebookJob implements Serializable{

    private static final long serialVersionUID = -1281021596778028305L;

    protected FacebookJob() {
    }

    /**
     * Build the JOB request to be enqueued.
     *
     * @return FacebookApiRequest
     */
    public abstract FacebookApiRequest buildRequest();

    /**
     * Manage the result of the job.
     * This is called upon Facebook returning an OK status response for the JOB.
     * @param eachData
     * @param context
     */
    public abstract void manageResult(JSONObject eachData, Context context);

    /**
     * Manages the different errors the job can encounter.
     * Errors can be:
     * 1) An application error.
     * 2) A Facebook API error.
     * And can be determined by the receiving param returnData.
     * @param context
     * @param returnData
     */
    public abstract void manageError(Context context, int returnData);

    /**
     * Each job can return its job identifier in case of execution errors.
     * @return the job identifier, considering different job types have different identifiers
     */
    public String getJobIdentifier() {
        return null;
    }
}
