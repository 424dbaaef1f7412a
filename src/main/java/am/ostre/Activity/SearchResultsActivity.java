/*
 * Handles the two ways a search reaches the app. A VIEW intent opens one profile directly and then
 * closes this screen; any other action runs the query against the stored profiles and lists the
 * matches. A tapped row and a VIEW intent both end in showProfile, which passes the id as the long
 * extra "profileId".
 */
package am.ostre.Activity;

import am.ostre.CursorAdapter.SearchResultCursorAdapter;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.R;
import am.ostre.db.DbAccessor;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * The searchable activity (xml/searchable). A picked suggestion arrives as VIEW with the profile id
 * as data and opens that profile's stream; a typed query lists the matching profiles.
 */
public class SearchResultsActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// The data string must parse as a long; any other value throws NumberFormatException
			// here.
			showProfile(Long.valueOf(intent.getDataString()));
			finish();
		} else {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Cursor profiles = StreamSettingDataSource.searchProfile(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), query);
			// Managing the cursor ties its deactivation, requery and closing to this activity's
			// lifecycle.
			startManagingCursor(profiles);
			setListAdapter(new SearchResultCursorAdapter(this, profiles, R.layout.menu_profile_item));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's row id is the profile id (the _id column).
		showProfile(id);
	}

	protected void showProfile(long profileId) {
		Intent intent = new Intent(getBaseContext(), ShowProfilePostsActivity.class);
		intent.putExtra("profileId", profileId);
		startActivity(intent);
	}
}
