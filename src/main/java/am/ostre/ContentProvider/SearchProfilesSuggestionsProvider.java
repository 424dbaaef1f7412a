/*
 * Turns a profile search into suggestion rows for the platform search UI. query lowercases the
 * last path segment of the uri and passes it to StreamSettingDataSource.searchProfile on the read
 * database. It copies each matching row into an in-memory MatrixCursor that uses the SearchManager
 * suggestion columns. The other provider operations change nothing: delete and update return 0,
 * and insert and getType return null.
 */
package am.ostre.ContentProvider;

import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.db.DbAccessor;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;

public class SearchProfilesSuggestionsProvider extends ContentProvider {
	
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds search suggestions for profiles matching the last path segment of the uri.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	String needle = uri.getLastPathSegment().toLowerCase();
    	// The order of these columns must match the order of values given to addRow below, since
    	// MatrixCursor maps values by position.
    	String[] columnNames = {
    		"_id",
    		SearchManager.SUGGEST_COLUMN_TEXT_1,
    		SearchManager.SUGGEST_COLUMN_ICON_1,
    		SearchManager.SUGGEST_COLUMN_TEXT_2,
    		SearchManager.SUGGEST_COLUMN_INTENT_DATA
    	};
    	MatrixCursor searchResultResponse = new MatrixCursor(columnNames);
    	
    	Cursor searchResult = StreamSettingDataSource.searchProfile(DbAccessor.getReadDbHelper(getContext()).getDatabase(), needle);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty MatrixCursor is returned.
		searchResult.moveToFirst();
		while(!searchResult.isAfterLast()) {

			String profileId = searchResult.getString(searchResult.getColumnIndex("_id"));
			String profileName = searchResult.getString(searchResult.getColumnIndex("name"));
			// The icon uri is built from this path whether or not the cached picture file exists.
			String profilePic = FbProfileDataSource.getActorPicCacheFile(getContext(), profileId);
			String profileType = searchResult.getString(searchResult.getColumnIndex("type"));
						
			SharedPreferences shared = getContext().getSharedPreferences("ostream", Context.MODE_PRIVATE);
			// A missing key gives an empty string, so normally no row is labelled "You".
			String loggedUserId = shared.getString("loggedUserId", "");
			
			// The logged-in user's own row is labelled "You". Any other type must be at least two
			// characters long. For example, "abPage" becomes "Page".
			if(profileId.equals(loggedUserId)) {
				profileType = "You";
			}
			else {
				// drop the two-character type prefix
				profileType = profileType.substring(2);
			}

			// The profile id fills both _id and the intent data column, so a chosen suggestion
			// carries the id.
			searchResultResponse.addRow(new Object [] {profileId, profileName, Uri.fromFile(new File(profilePic)), profileType, profileId});

			searchResult.moveToNext();
		}
		// The source cursor can be closed because its values were copied into the MatrixCursor row
		// by row.
		searchResult.close();

        return searchResultResponse;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
	
}
