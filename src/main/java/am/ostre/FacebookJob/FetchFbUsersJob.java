/*
 * Loads id, name and pic_square for a fixed list of user ids, leaving storage to the parent's
 * manageResult, then broadcasts an intent whose action is BROADCAST_ACTION + "." + md5 of the
 * comma-joined ids. The extra "success" is true after a result and false after an error, so a
 * listener registers for one specific list. getJobIdentifier uses the same hash, so the same ids
 * in the same order give the same identifier.
 */
package am.ostre.FacebookJob;

import am.ostre.Utility;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class FetchFbUsersJob extends FetchFbProfileAbstractJob{
	private static final long serialVersionUID = -4587418359850873530L;
	public static final String BROADCAST_ACTION = "am.ostre.updated.profiles";
	private static final String DEBUG_TAG="fetch users job";
	public static final String identifierPrefix="fu";

	private String[] userIds;
	protected String applicationCacheDir;

	@Override
	public String getJobIdentifier(){
		String listOfUserIds = Utility.implode(this.userIds, ",");
		return identifierPrefix+"_"+Utility.md5(listOfUserIds);
	}

	public FetchFbUsersJob(String[] userIds) {
		this.userIds=userIds;
	}
	
	@Override
	public String getFetchFql() {
		String userIdsString=Utility.implode(this.userIds, ",");
		// The ids are joined with commas and placed unquoted inside the IN list.
		return "SELECT id, name, pic_square from profile where id in ("+userIdsString+")";
	}
	
	@Override
	public void manageResult(JSONObject fqlResultSetObject, Context ctx){
		// The parent stores the profiles first, so listeners receive the broadcast only after the
		// rows are written.
		super.manageResult(fqlResultSetObject, ctx);
		// send broadcast
		Utility.Log.d(DEBUG_TAG, "Broadcasting message to update data of list userids <"+Utility.md5(Utility.implode(this.userIds, ","))+">");
		
		String dynamic_action = BROADCAST_ACTION+"."+Utility.md5(Utility.implode(this.userIds, ","));
		Intent intent = new Intent(dynamic_action);
		intent.putExtra("success", true);
		ctx.sendBroadcast(intent);
	}

	@Override
	public void manageError(Context ctx, int return_value){
		// send broadcast
		Utility.Log.d(DEBUG_TAG, "Broadcasting message to update data of list userids <"+Utility.md5(Utility.implode(this.userIds, ","))+">");
		String dynamic_action = BROADCAST_ACTION+"."+Utility.md5(Utility.implode(this.userIds, ","));
		Intent intent = new Intent(dynamic_action);
		intent.putExtra("success", false);
		ctx.sendBroadcast(intent);
	}
}
