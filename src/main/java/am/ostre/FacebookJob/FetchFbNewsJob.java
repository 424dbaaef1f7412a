package am.ostre.FacebookJob;

import am.ostre.Utility;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * This class is the implementation of fetching the things in the news feed of
 * the user logged into the application
 */
public class FetchFbNewsJob extends FetchFbStreamAbstractJob {

	private static final String DEBUG_TAG = "fetch fb news job";
	public static final String BROADCAST_ACTION = "am.ostre.updated.news";
	private final static long serialVersionUID = -6292717677678578953L;
	/**
	 * This is a fixed identifier with no id appended, so every news job shares "fn".
	 */
	protected final String identifierPrefix = "fn";
	
	public FetchFbNewsJob() {
		// A value of 0 keeps attached data on, which adds the comments column to the query.
		this(0);
	}
	
	public FetchFbNewsJob(int avoidDownloadAttachment) {
		super("NEWS", null, avoidDownloadAttachment, 1,
				"",
				"");
		
	}
	
	@Override
	public String getJobIdentifier() {
		return identifierPrefix;
	}
	
	@Override
	protected String getUpdateStreamFql()	{
		
		String stream_newfeed_fql;
		
		// Both queries select the same columns, except that comments is added when attached data
		// is on.
		if(avoidDownloadAttachedData == 0) {
			stream_newfeed_fql = "SELECT post_id, app_id, source_id, updated_time, created_time, attribution, actor_id, target_id, message, app_data," +
				"action_links, attachment, likes, privacy, permalink, tagged_ids," +
				"message_tags, description, description_tags, type, comments FROM stream WHERE filter_key in " +
				"(SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') " ;
		}
		else {
			stream_newfeed_fql = "SELECT post_id, app_id, source_id, updated_time, created_time, attribution, actor_id, target_id, message, app_data," +
				"action_links, attachment, likes, privacy, permalink, tagged_ids," +
				"message_tags, description, description_tags, type FROM stream WHERE filter_key in " +
				"(SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') ";			
		}
		return stream_newfeed_fql;
	}
	
	@Override
	public void manageResult(JSONObject fqlResultSetObject, Context context) {
		// The parent handles the rows first, so this broadcast goes out only after they are
		// processed.
		super.manageResult(fqlResultSetObject, context);
		
		//By the fact the status message has been manage, the attachment and
		//other information has been queued, we can give some feedback to
		//the fragment displaying the news stream
		Utility.Log.d(DEBUG_TAG, "Broadcasting news feed updated data");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("success", true);
		
		context.sendBroadcast(intent);
	}
	
	@Override
	public void manageError(Context context, int returnValue) {		
		//Give some feedback in error case, in order to notify the listeners of the
		//broadcast
		Utility.Log.e(DEBUG_TAG, "Error while updating, broadcasting error updating data");

		//TODO: add to the intent an information about type of error
		Intent intent = new Intent(BROADCAST_ACTION);
		// Receivers can tell errors from success only by this flag, because returnValue is not put
		// in the intent.
		intent.putExtra("success", false);
		context.sendBroadcast(intent);
	}
}
