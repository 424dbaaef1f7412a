/*
 * Fetches one page of comments on a photo, reusing the start, offset and avoidDownloadAttachedData
 * fields inherited from FetchFbCommentsJob.
 */
package am.ostre.FacebookJob;

import am.ostre.FacebookJobRunner.FacebookApiRequest;

import android.os.Bundle;

public class FetchFbPhotoCommentsJob extends FetchFbCommentsJob {
    private static final String DEBUG_TAG = "fetch fb post comments job";
    public static final String identifierPrefix = "fcphms";
    protected String objectId;

    @Override
    public String getJobIdentifier() {
        // For objectId 42, start 0 and offset 25 this gives "fcphms_42_0_25", so jobs for the same
        // photo and page share one identifier.
        return identifierPrefix+"_"+objectId+"_"+start+"_"+offset;
    }

    public FetchFbPhotoCommentsJob(String objectId,int start, int offset,int avoidDownloadAttachedData){
        this.start = start;
        this.offset = offset;
        this.objectId = objectId;
        this.avoidDownloadAttachedData = avoidDownloadAttachedData;
    }

    @Override
    public FacebookApiRequest buildRequest() {
        // Becomes "limit start,offset", so offset acts as the row count: start 0 with offset 25
        // returns the first 25 comments.
        String updateStreamFql = "SELECT id,post_id,object_id, text, likes, fromid,time FROM comment WHERE object_id = '"+ objectId+"' limit " + start + "," + offset;
        Bundle parameters = new Bundle();
        parameters.putString("q", updateStreamFql);
        return new FacebookApiRequest("fql", parameters);
    }
}
