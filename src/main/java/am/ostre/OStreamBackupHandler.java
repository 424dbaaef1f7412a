/*
 * Backs up the user's configuration by turning the starred profile rows and every default shared
 * preference into one JSON object and posting it, with the logged-in user id, to the backup
 * server. Restoring takes two separate paths. restoreSettings writes back only the boolean
 * settings from a given JSON string. Starred profiles are first parked in the "ostream"
 * preferences by temporaryStoreConfiguration, and a later call to restoreStarred stars each saved
 * profile id in the writable database and then deletes the parked copy. The backup and both
 * restore methods catch and print their errors rather than throwing them.
 */
package am.ostre;

import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OStreamBackupHandler {
	private static final String DEBUG_TAG = "backup handler";
	
	/**
	 * Builds the configuration JSON and sends it with a synchronous HTTP POST, so the calling
	 * thread blocks until the server answers or an I/O error is caught below.
	 */
	public static void backupConfiguration(Context context) {
		JSONObject configuration = new JSONObject();
		
		try {
			// Profiles
			configuration.put("starredProfiles", getStarredProfilesJson(DbAccessor.getReadDbHelper(context).getDatabase()));
			
			// Sync options
			SharedPreferences settingsSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// getAll returns keys of every stored type and all of them go into the JSON, but
			// restoreSettings later reads back only the boolean ones.
			Map<String, ?> settingsSharedPrefsMap = settingsSharedPrefs.getAll();
			JSONObject settingsSharedPrefsJson = new JSONObject();
			for (Map.Entry<String, ?> entry : settingsSharedPrefsMap.entrySet()) {
				Utility.Log.d(DEBUG_TAG, "backing up key <"+entry.getKey() + "> to value <"+entry.getValue()+">");
				settingsSharedPrefsJson.put(entry.getKey(), entry.getValue());
			}
			configuration.put("settings", settingsSharedPrefsJson);
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// The endpoint path is appended to the static backupServerUrl field, which is not
			// final, so its value at call time decides the host.
			HttpPost httpPost = new HttpPost(OStreamApplication.backupServerUrl + "/android/backupConfiguration.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    	// The user id comes from the private "ostream" preferences; with no logged-in user it
	    	// is the empty string and the backup is still sent.
	    	SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
	    	String loggedUserId = prefs.getString("loggedUserId", "");
	        nameValuePairs.add(new BasicNameValuePair("uid", loggedUserId));  
	        // The whole configuration travels as one form field holding its JSON text.
	        nameValuePairs.add(new BasicNameValuePair("configuration", configuration.toString()));
			// Building the form entity is the step that can throw UnsupportedEncodingException.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse httpResponse = httpClient.execute(httpPost);
		    HttpEntity httpEntity = httpResponse.getEntity();
		    // The response body is only logged; the method returns nothing to the caller.
		    String serverResponse = EntityUtils.toString(httpEntity);
		    
		    Utility.Log.d(DEBUG_TAG, "Ostream backup server response "+ serverResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces one object per starred row with the keys profileId, profileSynchronizationType and
	 * profileSynchronizationOption. On an empty cursor moveToFirst leaves isAfterLast true, so the
	 * result is an empty array. restoreStarred reads back only profileId.
	 */
	protected static JSONArray getStarredProfilesJson(SQLiteDatabase database) {
		Cursor starredProfilesCursor = StreamSettingDataSource.getStarred(database, 0);
		starredProfilesCursor.moveToFirst();
		JSONArray starredProfilesJson = new JSONArray();
		while (!starredProfilesCursor.isAfterLast()) {
			JSONObject starredProfile = new JSONObject();
			String profileId = starredProfilesCursor.getString(starredProfilesCursor.getColumnIndex("_id"));
			int synchronizationType = starredProfilesCursor.getInt(starredProfilesCursor.getColumnIndex("synchronization_type"));
			int synchronizationOption = starredProfilesCursor.getInt(starredProfilesCursor.getColumnIndex("synchronization_option"));
			// If a put fails, the partly filled object is still appended and the loop goes on to
			// the next row.
			try {
				starredProfile.put("profileId", profileId);
				starredProfile.put("profileSynchronizationType", synchronizationType);
				starredProfile.put("profileSynchronizationOption", synchronizationOption);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			starredProfilesJson.put(starredProfile);
			starredProfilesCursor.moveToNext();
		}
		starredProfilesCursor.close();
		return starredProfilesJson;
	}
	
	/**
	 * The cast of keys() to Iterator<String> below is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static void restoreSettings(String backedupConfigurationString, Context context) {
		try {
			// Malformed input throws here and is caught at the end, so no setting is written.
			JSONObject backedupConfiguration = new JSONObject(backedupConfigurationString);
			// Sync options
			if (backedupConfiguration.has("settings")) {
				
				// getString on a nested object returns its JSON text, which is parsed again, so
				// "settings" may be stored either as an object or as a string.
				String settingsString = backedupConfiguration.getString("settings");
				JSONObject settingsJsonObject = new JSONObject(settingsString);
				Iterator<String> keys = settingsJsonObject.keys();
				SharedPreferences settingsSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settingsSharedPrefs.edit();
				while (keys.hasNext()) {
					String key = keys.next();
					// Only Boolean values are restored; strings, numbers and other types are
					// skipped without a log line.
					Object object = settingsJsonObject.get(key);
					if (object instanceof Boolean) {
						Utility.Log.d(DEBUG_TAG, "restoring key <"+key+"> to value <"+object+">");
						editor.putBoolean(key, (Boolean) settingsJsonObject.get(key));
					}
				}
				// The puts are written together here, so an exception earlier in the loop leaves
				// every preference unchanged.
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Stores the raw string without parsing it; invalid JSON only shows up when restoreStarred
	 * reads it back.
	 */
	public static void temporaryStoreConfiguration(String backedupConfiguration, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
		prefs.edit().putString("tmpConfiguration", backedupConfiguration).commit();
	}
	
	/**
	 * For a parked value such as {"starredProfiles":[{"profileId":"42"}]} this calls
	 * starSetting("42", db) once.
	 */
	public static void restoreStarred(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
		try {
			String backedupConfigurationString = prefs.getString("tmpConfiguration", "");
			// The empty-string default means nothing is parked, so parsing is skipped.
			if (backedupConfigurationString.length() > 0) {
				JSONObject backedupConfiguration = new JSONObject(backedupConfigurationString);
				// Restore starred profiles
				if (backedupConfiguration.has("starredProfiles")) {
					JSONArray starredProfiles = backedupConfiguration.getJSONArray("starredProfiles");
					for (int i=0; i<starredProfiles.length();i++) {
						// optJSONObject gives null for an entry that is not an object, and the
						// resulting exception ends the loop; ids starred before it stay starred.
						String starredId = starredProfiles.optJSONObject(i).getString("profileId");
						StreamSettingDataSource.starSetting(starredId, DbAccessor.getWriteDbHelper(context).getDatabase());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the try, so the parked configuration is removed whether the restore succeeded
		// or failed, and a failed one is not retried.
		prefs.edit().remove("tmpConfiguration").commit();
	}
}
