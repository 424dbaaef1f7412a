/*
 * Builds the FQL request for one window of a post's comments, set by the post id, start and offset
 * given to the constructor.
 */
package am.ostre.FacebookJob;

import am.ostre.FacebookJobRunner.FacebookApiRequest;

import android.os.Bundle;

public class FetchFbPostCommentsJob extends FetchFbCommentsJob {
    private static final String DEBUG_TAG = "fetch fb post comments job";
    public static final String identifierPrefix = "fcpms";

    @Override
    public String getJobIdentifier() {
        // Because start and offset are part of the identifier, each window of the same post is a
        // separate job, for example fcpms_P_0_20.
        return identifierPrefix + "_" + postId + "_" + start + "_" + offset;
    }

    protected String postId;

    public FetchFbPostCommentsJob(String postId, int start, int offset, int avoidDownloadAttachedData) {
        this.start = start;
        this.offset = offset;
        this.postId = postId;
        this.avoidDownloadAttachedData = avoidDownloadAttachedData;
    }

    @Override
    public FacebookApiRequest buildRequest() {
        // LIMIT start,offset skips start rows and returns at most offset rows. With start 15 and
        // offset 20, rows 15 to 34 come back.
        String updateStreamFql = "SELECT id,post_id,object_id, text, likes, fromid,time FROM comment WHERE post_id = '" + postId + "' limit " + start + "," + offset;

        // Create and add parameters that holds the query to a bundle.

        Bundle parameters = new Bundle();
        parameters.putString("q", updateStreamFql);

        // Build the request.
        return new FacebookApiRequest("fql", parameters);
    }

}
