/*
 * Refreshes the user's page subscriptions. The FQL selects the id, name and square picture for
 * every page the current user is a fan of, and the base class records them under the "3_PAGE" type
 * and unsubscribes pages of that type that are no longer returned.
 */
package am.ostre.FacebookJob.Refresh;

import android.content.Context;

public class RefreshFbSubscribedPagesJob extends RefreshFbSubscribedProfileAbstractJob {
    private static final String DEBUG_TAG = "fetch friends job";
    public static final String identifierPrefix = "fp";
    private static final long serialVersionUID = 1070255550803780351L;

    protected String applicationCacheDir;

	@Override
	public String getJobIdentifier() {
		return identifierPrefix;
	}
	
    @Override
    public String getFetchFql (){
        return "SELECT id, name, pic_square FROM profile WHERE id in (select page_id from page_fan where uid = me())";
    }
    
	@Override
	public String getSubscribedType(){
		return "3_PAGE";
	}
	
	@Override
	public void manageError(Context context, int returnValue){
	    
	}
}
