/*
 * Shows every group under a groups header, as a full list opened from the main menu. The base
 * class calls showMenu on each resume and handles taps, back and search. The groups cursor goes
 * through manageListCursor, so the cursor of the previous resume is released first.
 */
package am.ostre.Activity.Menu;

import am.ostre.CursorAdapter.MenuProfileCursorAdapter;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.R;
import am.ostre.db.DbAccessor;

import android.database.Cursor;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;

public class MenuGroupsActivity extends MenuProfilesActitivityAbstract
{
    private static final String DEBUG_TAG = "menu profiles";

    @Override
    protected void showMenu()
    {
        // "groups" section header
        View menuGroupsTop = getLayoutInflater().inflate(R.layout.menu_groups_top, null);

        Cursor groups = manageListCursor(StreamSettingDataSource.getAllGroups(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), 0));
        MenuProfileCursorAdapter groupsListAdapter = new MenuProfileCursorAdapter(this, groups, R.layout.menu_profile_item);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // Combining different list view elemets in a single adapter
        MergeAdapter mergeAdapter = new MergeAdapter();

        // The header takes position 0, so the first group sits at position 1.
        mergeAdapter.addView(menuGroupsTop);
        mergeAdapter.addAdapter(groupsListAdapter);

        setListAdapter(mergeAdapter);
    }
}
