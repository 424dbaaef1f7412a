/*
 * Builds the app's main menu as one scrolling list: a header with the logged user's picture and
 * name, a starred-profiles section read from the database, and fixed section footers for groups,
 * friends and pages, all joined in a MergeAdapter. Every resume first runs checkSetupStatus, which
 * reads flags from the "ostream" shared preferences and may start a setup screen, and then
 * rebuilds the list through showMenu. The click handlers, bound from the layouts by name, give the
 * tapped view padding and an accent text color and then start the target screen with a
 * right-to-left slide. onCreate and onDestroy raise and lower a shared analytics activity count.
 */
package am.ostre.Activity.Menu;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.InviteIntroActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Activity.Setup.SetupUserRegistrationActivity;
import am.ostre.Activity.ShowProfilePostsActivity;
import am.ostre.CursorAdapter.MenuProfileCursorAdapter;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Service.CleanerService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;

public class MenuActivity extends ListActivity
{
    static final String[] MENU_LIST = new String[] {"News Feed", "Notifications"};
    private static final String DEBUG_TAG = "menu";
    // The starred list's cursor; each showMenu releases the one of the pass before
    private Cursor starred;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Counts this activity as live in the analytics session; onDestroy lowers the count again,
        // so the two calls stay paired.
        GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();

        // Requested here in onCreate because a window feature can only be requested before any
        // content is set, and the list content is only added later, when showMenu sets the adapter
        // on resume.
        setMenuTitleBarLayout();

        Utility.Log.d(DEBUG_TAG, "menu started");
    }

    public void setMenuTitleBarLayout()
    {
        // Hides the window's title bar; requestWindowFeature throws if content has already been
        // added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Tracking
        Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), getClass().getSimpleName(), getApplicationContext());

        Utility.Log.d(DEBUG_TAG, "menu resumed");

        // finish only asks the system to close the activity, so this call still goes on to
        // showMenu, even right after a setup screen has been started.
        if(!checkSetupStatus())
            finish();

        showMenu();
    }

    /**
     * Returns true only when setupCompleted is set and the news settings row exists, and may start
     * a setup screen or a service on the way. For example, setupCompleted 0 with
     * setupFacebookCompleted 0 starts SetupFacebookActivity, while setupCompleted 0 with both step
     * flags nonzero starts nothing and still returns false.
     */
    protected boolean checkSetupStatus()
    {
        boolean setupComplete = false;

        SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
        // A missing key reads as 0, so a fresh install counts as not set up.
        if(prefs.getLong("setupCompleted", 0) == 0) // Check if setup was completed
        {
            if(prefs.getLong("setupFacebookCompleted", 0) == 0) // Check if facebook settings were previously obtained
            {
                Intent intent = new Intent(this, SetupFacebookActivity.class);
                startActivity(intent);
            }
            else if(prefs.getLong("setupUserRegistrationCompleted", 0) == 0) // Check if user settings were previously obtained
            {
                Intent intent = new Intent(this, SetupUserRegistrationActivity.class);
                startActivity(intent);
            }
        }
        else
        {
            // A patch for lack of user settings row in database
            Cursor c = StreamSettingDataSource.getNewsSetting(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
            // Only the row count is needed, so it is read and the cursor is closed at once.
            int count = c.getCount();
            c.close();
            // A completed setup without a news settings row is treated as broken: all data is
            // deleted, setup restarts at the Facebook step, and the method returns false.
            if(count == 0)
            {
                    Utility.Log.w(DEBUG_TAG, "DATABASE NEWS SETTINGS ROW NOT FOUND, STARTING SETUP");
                    Utility.deleteAllData(getApplicationContext(), true);

                    Intent intent = new Intent(this, SetupFacebookActivity.class);
                    startActivity(intent);
            }
            else
            {
                // While subscriptionSetup is still 0 the CleanerService is started, but setup
                // still counts as complete and the menu is shown; showMenu then warns that items
                // may be incomplete.
                if(prefs.getInt("subscriptionSetup", 0) == 0)
                {
                    Intent updater = new Intent(getApplicationContext(), CleanerService.class);
                    getApplicationContext().startService(updater);
                }

                setupComplete = true;
            }
        }

        return setupComplete;
    }

    /**
     * Rebuilds the whole list on each call: new header views, a new starred cursor and a new
     * MergeAdapter replace those of the previous resume.
     */
    protected void showMenu()
    {
        View menuTop = getLayoutInflater().inflate(R.layout.menu_top, null);

        SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
        // The same flag that makes checkSetupStatus start the CleanerService.
        if(prefs.getInt("subscriptionSetup", 0) == 0)
            Toast.makeText(getApplicationContext(), "Setup on your device is not yet finished, menu items could be incomplete", Toast.LENGTH_LONG).show();

        // Both default to an empty string when no user has been stored.
        String loggedUserId = prefs.getString("loggedUserId", "");
        String loggedUserName = prefs.getString("loggedUserName", "");

        Utility.Log.d(DEBUG_TAG, "logged user name <"+loggedUserName+">");

        ImageView userpic = (ImageView) menuTop.findViewById(R.id.userpic);
        // The logged user's cached picture is shown when its cache file exists; otherwise the
        // bundled placeholder image is used.
        String loggedUserPicSrc = FbProfileDataSource.getActorPicCacheFile(getApplicationContext(), loggedUserId);
        File actorPicCacheFile = new File(loggedUserPicSrc);
        if(actorPicCacheFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(loggedUserPicSrc);
            userpic.setImageBitmap(bitmap);
        }
        else
        {
            userpic.setImageResource(R.drawable.img_profile_dummy);
        }

        TextView username = (TextView) menuTop.findViewById(R.id.username);
        username.setText(loggedUserName);
        // Removes the separators between list rows, including those between the merged sections.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);


        // Starred
        if(starred != null)
        {
            stopManagingCursor(starred);
            starred.close();
        }
        // Opens a new cursor over the starred profiles; it must stay open while the adapter reads
        // from it.
        starred = StreamSettingDataSource.getStarred(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), 0);
        // The activity closes this managed cursor at destroy. showMenu runs on every resume, so
        // the cursor of the pass before is released above.
        startManagingCursor(starred);
        // Each starred row is drawn with menu_profile_item; onListItemClick reads column 0 of this
        // cursor as the profile id and column 1 as its name.
        MenuProfileCursorAdapter starredCursorAdapter = new MenuProfileCursorAdapter(this, starred, R.layout.menu_profile_item);

        // Synchronized "starred" section header and footer
        View menuStarredTop = getLayoutInflater().inflate(R.layout.menu_synchronizedsection_top, null);
        View menuStarredBottom = getLayoutInflater().inflate(R.layout.menu_synchronizedsection_bottom, null);

        // Unsynchronized "others" section header
        View menuOthersTop = getLayoutInflater().inflate(R.layout.menu_otherssection_top, null);

        // Unsynchronized group, pages, friends lists footers
        View menuGroupsBottom = getLayoutInflater().inflate(R.layout.menu_groupssection_bottom, null);
        View menuPagesBottom = getLayoutInflater().inflate(R.layout.menu_pagessection_bottom, null);
        View menuFriendsBottom = getLayoutInflater().inflate(R.layout.menu_friendssection_bottom, null);

        // Combining different list view elemets in a single adapter
        MergeAdapter mergeAdapter = new MergeAdapter();

        // List positions follow the order of these calls. With three starred rows: 0 is the user
        // header, 1 the starred header, 2 to 4 the starred rows, 5 the starred footer, 6 the
        // others header, then 7 groups, 8 friends and 9 pages.
        mergeAdapter.addView(menuTop);

        mergeAdapter.addView(menuStarredTop); // for synchronized section
        mergeAdapter.addAdapter(starredCursorAdapter);
        mergeAdapter.addView(menuStarredBottom);

        mergeAdapter.addView(menuOthersTop); // for unsynchronized section
        // Footers appear in the order added here, groups, friends, pages, not in the order they
        // were inflated above.
        mergeAdapter.addView(menuGroupsBottom);
        mergeAdapter.addView(menuFriendsBottom);
        mergeAdapter.addView(menuPagesBottom);

        setListAdapter(mergeAdapter);
    }

    /**
     * Opens the filtered posts screen for the logged user, the same target a starred row opens.
     * loggedUserId must hold a decimal number, since Long.valueOf parses it into the Long extra.
     */
    public void onUserProfileClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, rounded to nearest: at density 1.5, 8 × 1.5 + 0.5 = 12.5
        // truncates to 12; at density 2.0, 16.5 truncates to 16.
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        // Top and bottom get twice the side padding, e.g. 12 px at the sides and 24 px above and
        // below at density 1.5.
        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.username);
        // The text view is looked up inside the clicked view, so this handler must be bound to a
        // view that contains R.id.username.
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //

        SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
        String loggedUserId = prefs.getString("loggedUserId", "");
        String loggedUserName = prefs.getString("loggedUserName", "");

        Intent intent = new Intent(getBaseContext(), ShowProfilePostsActivity.class); // Filtered News Feed
        intent.putExtra("profileId", Long.valueOf(loggedUserId));
        intent.putExtra("profileName", loggedUserName);
        startActivity(intent);

        // Called right after startActivity so the slide applies to the screen just started.
        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * Opens HomeActivity, with the same padding and color steps as the other handlers, here on the
     * R.id.newsfeed text.
     */
    public void onNewsFeedClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.newsfeed);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);

    }

    /**
     * Opens InviteIntroActivity after highlighting the R.id.removeads text.
     */
    public void onRemoveAdsClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.removeads);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //
        Intent intent = new Intent(this, InviteIntroActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    public void onSearchStarredClick(View v)
    {
    	// Don't check here, .onSearchRequested() is overridden below
        onSearchRequested();
    }

    /**
     * Opens MenuStarredActivity, the full starred list, after highlighting the R.id.morestarred
     * text.
     */
    public void onMoreStarredClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.morestarred);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //
        Intent intent = new Intent(this, MenuStarredActivity.class); // Full list
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * Opens MenuGroupsActivity, the full groups list, after highlighting the R.id.moregroups text.
     */
    public void onMoreGroupsClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.moregroups);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //
        Intent intent = new Intent(this, MenuGroupsActivity.class); // Full list
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * Opens MenuPagesActivity, the full pages list, after highlighting the R.id.morepages text.
     */
    public void onMorePagesClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.morepages);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //
        Intent intent = new Intent(this, MenuPagesActivity.class); // Full list
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * Opens MenuFriendsActivity, the full friends list, after highlighting the R.id.morefriends
     * text.
     */
    public void onMoreFriendsClick(View v)
    {
        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.morefriends);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //
        Intent intent = new Intent(this, MenuFriendsActivity.class); // Full list
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * position counts across the whole MergeAdapter, header views included. For a starred row the
     * item is the starred cursor already moved to that row, which is why the cast to Cursor and
     * the column reads below work.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Cursor cursor = (Cursor) getListAdapter().getItem(position); // Get pointer to the data row

        // The following code provides selected menu item visual feedback
        //
        int padding_in_dp = 8;
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        v.setPadding(padding_in_px, padding_in_px*2, padding_in_px, padding_in_px*2);
        TextView menuGroupItemText = (TextView) v.findViewById(R.id.menu_item_name);
        menuGroupItemText.setTextColor(Color.parseColor("#dd9915"));
        //

        Long profileId = cursor.getLong(0);
        String profileName = cursor.getString(1);

        Utility.Log.d(DEBUG_TAG, "Request to show profile id "+profileId);

        // The id goes in as a Long extra, the same type onUserProfileClick puts under this key.
        Intent intent = new Intent(getBaseContext(), ShowProfilePostsActivity.class); // Filtered News Feed
        intent.putExtra("profileId", profileId);
        intent.putExtra("profileName", profileName);
        startActivity(intent);

        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * The default back handling finishes this activity; the transition is set afterwards so the
     * closing uses the same slide as the forward moves.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * Closes the menu the same way as the back key, with the same transition.
     */
    public void onBackButtonClicked(View v)
    {
        finish();
        overridePendingTransition(R.anim.right_to_left_exit, R.anim.right_to_left_enter);
    }

    /**
     * Shows a toast while subscriptionSetup is 0, then starts the default search and returns the
     * framework's result.
     */
    @Override
    public boolean onSearchRequested()
    {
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
