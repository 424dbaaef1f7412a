package am.ostre.FacebookJob;

import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJobRunner.FacebookApiRequest;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This job check if there's a new post in a group, by checking the update_time of the group.
 * If there's something new, it enqueues a {@link FetchFbProfileStreamJob} to update the stream
 * of that group
 * 
 */

public class CheckFbGroupStreamJob extends FacebookJob {

	private static final String DEBUG_TAG = "check fb group stream job";
	private static final long serialVersionUID = 9179727387913229907L;
	public final static String identifierPrefix = "cg";
	protected String groupId;
	
	@Override
	public String getJobIdentifier() {
		// The identifier is the prefix plus the group id, e.g. "cg_123" for group 123, so each
		// group gets its own identifier.
		return identifierPrefix + "_" + groupId;
	}
	/**
	 * The constructor; it take the id of the group to check
	 * @param groupId string: the id of the group to check for new things
	 */
	public CheckFbGroupStreamJob(String groupId) {
		this.groupId = groupId;
	}
	
	@Override
	public FacebookApiRequest buildRequest() {
		// Only update_time is requested. Each row of the result is compared on its own below.
		String checkGroupFql = "SELECT update_time FROM group WHERE gid = " + groupId;
		
		Bundle parameters = new Bundle();
		parameters.putString("q", checkGroupFql);
		
		return new FacebookApiRequest("fql", parameters);
	}
	
	@Override
	public void manageError(Context context, int returnValue) {
	}
	
	@Override
	public void manageResult(JSONObject fqlResultSetObject, Context context) {
		
		JSONArray fqlResultSet;
		
		try {
			// Without the result array there is nothing to compare, so the job ends without
			// enqueueing anything.
			fqlResultSet = fqlResultSetObject.getJSONArray("fql_result_set");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		for(int i = 0; i < fqlResultSet.length(); i++)
		{
			try {
				JSONObject groupInfo = fqlResultSet.getJSONObject(i);
				long lastFqlUpdated = Long.parseLong(groupInfo.getString("update_time"));
				Utility.Log.d(DEBUG_TAG, "last update time from server " + lastFqlUpdated );
				
				//Check if the group should be updated
				SQLiteDatabase db = DbAccessor.getReadDbHelper(context).getDatabase();
				// The check only reads, so the read helper is enough. The write helper is fetched
				// only when a fetch job has to be enqueued.
				if(!isGroupUpToDate(db, lastFqlUpdated))
				{
					//Enqueue fetch parameters
					db = DbAccessor.getWriteDbHelper(context).getDatabase();
					enqueue(db);
				}
				
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}			
		}		
	}
	/**
	 * Enqueue a {@link FetchFbProfileStreamJob} to fetch the stream of the group.
	 * @param db a writable instance of the database
	 */
	protected void enqueue(SQLiteDatabase db)
	{
		//Enqueue update fb group
		FetchFbStreamAbstractJob updateJob = new FetchFbProfileStreamJob(groupId, 0);
		Utility.Log.d(DEBUG_TAG, "enqueueing fs<" + groupId + ">");
		JobQueueDataSource.enqueue(db, updateJob);
	}
	
	/**
	 * Check if the group is already stored in the database with te same fql last update
	 * @param db the database
	 * @param fqlLastUpdate the time when the group has been updated last time
	 * @return boolean: if the profile is up to date
	 */	
	protected boolean isGroupUpToDate(SQLiteDatabase db, long fqlLastUpdate)
	{
		Utility.Log.d(DEBUG_TAG, "Checking stream id " + groupId);
		
		Cursor profileSettingRow = StreamSettingDataSource.getProfileSetting(db, groupId);
		// This expects a stream setting row for the group. The last_update of the first row is the
		// value compared.
		profileSettingRow.moveToFirst();
		
		long localFbUpdate = profileSettingRow.getLong(profileSettingRow.getColumnIndex("last_update"));
		profileSettingRow.close();
		Utility.Log.d(DEBUG_TAG, "Local last update: " + localFbUpdate + " server last update: " + fqlLastUpdate );
		
		// Only a strictly newer local time counts as up to date. Equal times return false, so a
		// group whose stored time equals the server time is fetched again.
		if(localFbUpdate > fqlLastUpdate)
			return true;
		else
			return false;
	}
}
