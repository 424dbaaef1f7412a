/*
 * Base for full-list menu screens such as friends, groups, pages and starred profiles. On each
 * resume it tracks a page view, turns on fast scrolling and calls the subclass's showMenu, which
 * builds the list and passes its cursor through manageListCursor so the earlier cursor is
 * released. A tap on a row opens that profile's posts. Back, by key or by button, starts
 * MenuActivity anew with a left-to-right slide.
 */
package am.ostre.Activity.Menu;

import am.ostre.Activity.ShowProfilePostsActivity;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Utility;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public abstract class MenuProfilesActitivityAbstract extends ListActivity
{
    static final String[] MENU_LIST = new String[] {"News Feed", "Notifications"};
    private static final String DEBUG_TAG = "menu";
    // The list's cursor; each showMenu releases the one of the resume before
    private Cursor listCursor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();

        // Must run here, before showMenu. A window feature can only be requested before content
        // is added, and setListAdapter adds it.
        setMenuTitleBarLayout();

        Utility.Log.d(DEBUG_TAG, "menu started");
    }

    public void setMenuTitleBarLayout()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Tracking
        Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), getClass().getSimpleName(), getApplicationContext());

        Utility.Log.d(DEBUG_TAG, "menu resumed");

        // Enables the fast-scroll thumb on the list; set again on every resume, before showMenu
        // replaces the adapter.
        getListView().setFastScrollEnabled(true);

        showMenu();
    }

    /**
     * Called on every resume; implementations set the list adapter and take their cursor through
     * manageListCursor so it is closed on the next call and at destroy.
     */
    protected abstract void showMenu();

    /**
     * Manages the cursor that showMenu lists, in place of the one of the resume before, which is
     * released.
     */
    protected Cursor manageListCursor(Cursor cursor)
    {
        // Null only on the first call, when there is no earlier cursor to release.
        if (listCursor != null)
        {
            stopManagingCursor(listCursor);
            listCursor.close();
        }
        listCursor = cursor;
        // Once managed, the activity also closes this cursor at destroy.
        startManagingCursor(listCursor);
        return listCursor;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // position counts across the merged list, header included; for a profile row the item is
        // the subclass's cursor moved to that row, with the id in column 0 and the name in column
        // 1.
        Cursor cursor = (Cursor) getListAdapter().getItem(position); // Get pointer to the data row

        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        // Same rounding as in the main menu: at density 2.0, 8 × 2 + 0.5 = 16.5 truncates to 16 px
        // at the sides and 32 px above and below.
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.menu_item_name);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //
        Long profileId = cursor.getLong(0);
        String profileName = cursor.getString(1);

        Utility.Log.d(DEBUG_TAG, "Request to show group id "+profileId);

        Intent intent = new Intent(getBaseContext(), ShowProfilePostsActivity.class); // Filtered News Feed
        intent.putExtra("profileId", profileId);
        intent.putExtra("profileName", profileName);
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so this activity is not finished; a new MenuActivity is started on
        // top, and the left-to-right slide reverses the forward animation.
        Intent intent = new Intent(getBaseContext(), MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
    }

    public void onBackButtonClicked(View v)
    {
        // The handler must be bound to an ImageView, whose image is swapped to the pressed state
        // before MenuActivity starts.
        ImageView imv = (ImageView) v;
        imv.setImageResource(R.drawable.backtomenu_pressed);

        Intent intent = new Intent(getBaseContext(), MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
    }

    @Override
    public boolean onSearchRequested()
    {
        // Same toast as in MenuActivity while subscriptionSetup is 0, then the default search.
        SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
        if(prefs.getInt("subscriptionSetup", 0) == 0)
            Toast.makeText(getApplicationContext(), "Setup on your device is not yet finished, search results could be incomplete", Toast.LENGTH_LONG).show();

        return super.onSearchRequested();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Tracking
        GoogleAnalyticsTracker.getInstance().dispatch();
        // Lowers the analytics count raised in onCreate.
        GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
    }
}
