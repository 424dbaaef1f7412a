/*
 * Refreshes the user's friend subscriptions. It supplies FQL that selects the id, name and square
 * picture of each friend of the current user, and the "1_FRIEND" type under which the base class
 * records each returned profile as a setting.
 */
package am.ostre.FacebookJob.Refresh;

import android.content.Context;

public class RefreshFbFriendsJob extends RefreshFbSubscribedProfileAbstractJob {
    private static final String DEBUG_TAG = "fetch friends job";
    public static final String identifierPrefix = "ff";
    private static final long serialVersionUID = -4587418359850873530L;

    protected String applicationCacheDir;

	@Override
	public String getJobIdentifier() {
		return identifierPrefix;
	}
	
    @Override
    public String getFetchFql (){
        // The nested select keeps only profile rows whose id appears as uid2 in a friend row that
        // has me() as uid1.
        return "SELECT id, name, pic_square from profile where id in (select uid2 from friend where uid1 = me())";
    }
    
	@Override
	public String getSubscribedType(){
		return "1_FRIEND";
	}
	
	@Override
	public void manageError(Context context, int returnValue){
	    
	}
}
