/*
 * Fetches one profile by id. The query selects the id, name and pic_square columns that the
 * parent's manageResult reads, and the job identifier is fu_ plus the id.
 */
package am.ostre.FacebookJob;

import android.content.Context;

public class FetchFbProfileJob extends FetchFbProfileAbstractJob {
    private static final long serialVersionUID = -4587418359850873530L;
    private static final String DEBUG_TAG = "fetch profile job";
    public final static String identifierPrefix = "fu";
    private String userId;
    protected String applicationCacheDir;

    @Override
    public String getJobIdentifier() {
        return identifierPrefix + "_" + userId;
    }

    public FetchFbProfileJob(String uid) {
        this.userId = uid;
    }

    @Override
    public String getFetchFql() {
        return "SELECT id, name, pic_square from profile where id = '" + this.userId + "'";
    }

    /**
     * No broadcast is sent on failure, so receivers of the profile action get nothing when the
     * request fails.
     */
    @Override
    public void manageError(Context context, int returnValue) {
        // nothing to do.
    }
}
