/*
 * Shows the full list of starred profiles under a header, the screen that MenuActivity's
 * more-starred handler opens. The base class calls showMenu on each resume and handles taps, back
 * and search. The cursor goes through manageListCursor, so the cursor of the previous resume is
 * released first.
 */
package am.ostre.Activity.Menu;

import am.ostre.CursorAdapter.MenuProfileCursorAdapter;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.R;
import am.ostre.db.DbAccessor;

import android.database.Cursor;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;

public class MenuStarredActivity extends MenuProfilesActitivityAbstract
{
	private static final String DEBUG_TAG = "menu starred";

    @Override
	protected void showMenu()
	{
		// Synchronized "starred" section header
		View menuStarredTop = getLayoutInflater().inflate(R.layout.menu_synchronized_top, null);

		// Same query and arguments as the starred section of MenuActivity, here listed on a screen
		// of its own.
		Cursor starred = manageListCursor(StreamSettingDataSource.getStarred(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), 0));
		MenuProfileCursorAdapter starredListAdapter = new MenuProfileCursorAdapter(this, starred, R.layout.menu_profile_item);

		getListView().setDivider(null);
		getListView().setDividerHeight(0);

	       // Combining different list view elemets in a single adapter
        MergeAdapter mergeAdapter = new MergeAdapter();

	    mergeAdapter.addView(menuStarredTop); // for synchronized section
        mergeAdapter.addAdapter(starredListAdapter);

        setListAdapter(mergeAdapter);
	}
}
