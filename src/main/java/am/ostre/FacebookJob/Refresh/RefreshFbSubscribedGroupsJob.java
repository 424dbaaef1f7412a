/*
 * Refreshes the user's group subscriptions under the "2_GROUP" type. The FQL picks profiles whose
 * ids are groups the current user is a member of, and the base class stores and subscribes each
 * result.
 */
package am.ostre.FacebookJob.Refresh;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import org.json.JSONObject;

public class RefreshFbSubscribedGroupsJob extends RefreshFbSubscribedProfileAbstractJob {
    private static final String DEBUG_TAG = "fetch groups job";
    public static final String identifierPrefix = "fg";
    
    private static final long serialVersionUID = 1070255550803780351L;

    protected String applicationCacheDir;

	@Override
	public String getJobIdentifier() {
		// The identifier is "fg_" with a trailing underscore, while the friends and pages jobs
		// return the bare prefix.
		return identifierPrefix+"_";
	}
	
    @Override
    public String getFetchFql (){
        return "SELECT id, name, pic_square from profile where id in (select gid from group_member where uid = me())";
    }
    
	@Override
	public void manageResult(JSONObject fqlResultSetObject, Context context){
	    // Storing and subscribing happen in the superclass first; the remaining lines only read
	    // the saved access token and its expiry from the "ostream" preferences into a Facebook
	    // client object.
	    super.manageResult(fqlResultSetObject, context);
		SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
		// If nothing is saved, the token is null and the expiry is 0, and both are handed to the
		// client as they are.
		String facebookAccessToken = prefs.getString("facebookAccessToken", null);
		long facebookAccessTokenExpiration = prefs.getLong("facebookAccessTokenExpiration", 0);

    	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    	facebook.setAccessToken(facebookAccessToken);
    	facebook.setAccessExpires(facebookAccessTokenExpiration);
	}
    
	@Override
	public String getSubscribedType(){
		return "2_GROUP";
	}
	
	@Override
	public void manageError(Context context, int returnValue){
	    
	}
}
