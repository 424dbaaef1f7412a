/*
 * Shows the locally stored notifications in a list, refreshes that list on every resume, and
 * starts a background update when the last poll is more than 60 seconds old. Just before an update
 * starts, the total and unread notification counts are saved. When the update broadcast reports
 * success, the list is refilled and the counts are compared to toast how many new notifications
 * arrived. On pause, each notification still flagged unread gets a mark-as-read job queued, and
 * the job service is started. Non-premium users get an ad banner, created once and destroyed with
 * the activity.
 */
package am.ostre.Activity;

import am.ostre.CursorAdapter.NotificationCursorAdapter;
import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.FetchFbNotificationsJob;
import am.ostre.FacebookJob.SetNotificationAsReadJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class  ShowNotificationsActivity extends OstreamListActivityAbstract {

    /**
     * Measured in seconds, because onResume compares it against the current Unix time in seconds,
     * not milliseconds.
     */
    private static final int AUTOUPDATE_INTERVAL_LASTPOLLING = 60;
    private static final int AUTOUPDATE_INTERVAL_LASTUPDATE = AUTOUPDATE_INTERVAL_LASTPOLLING * 2;

    private static final String DEBUG_TAG = "show notifications";

	// adView is a class attribute so that it can be destroyed in onDestroy()
    private AdView adView;
  
    /**
     * Counts saved by startUpdateService just before the update starts and read back in
     * onNewDataAvailable to work out how many notifications the update added.
     */
    private int beforeTotalPosts;
    private int beforeTotalPostsUnread;

    @Override
    protected FacebookJob getRefreshDataJob() {
        // This is the job the base class runs when it refreshes this screen's data.
        return new FetchFbNotificationsJob(1);
    }

    @Override
    protected ListView getActivityListView() {
        return getListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification alert icon is hidden while the notification list itself is on screen.
        ImageView notificationalert = (ImageView)findViewById(R.id.notificationalert);
        notificationalert.setVisibility(View.GONE);
        Utility.Log.d(DEBUG_TAG, "show notifications started");
            }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen queues a read job for every notification still unread, so anything
        // the list showed counts as seen.
        updateNotificationsReadState();
    }


    @Override
    public void onResume() {
        super.onResume();
        Utility.Log.d(DEBUG_TAG, "show notifications resumed");
        fillNotificationsList();
        // set update status and run auto update service if the last polling is too old
        int[] lastUtWithState = getLastUpdateInfo();
        setUpdateStatus(lastUtWithState[0]);

        int nowUT = (int)(System.currentTimeMillis() / 1000L);
        // Example: last_polling 1000 and now 1061 gives 61 > 60, so an update starts; at 1060 it
        // does not. If the setting could not be read, lastUtWithState[0] is 0, so the difference
        // is huge and an update always starts.
        if( (nowUT - lastUtWithState[0]) > AUTOUPDATE_INTERVAL_LASTPOLLING ) {
            startUpdateService();
        }

        SharedPreferences settings = getSharedPreferences("ostream", MODE_PRIVATE);
        // A missing "premium" key reads as 0, so ads are shown unless the flag was explicitly set
        // to a non-zero value.
        int userIsPremium = settings.getInt("premium",0);

        // suppress ads in premium version; the banner is added on the first resume only
        if(userIsPremium == 0 && adView == null) {
            adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            LinearLayout layout = (LinearLayout) findViewById(R.id.adsContainer);
            layout.addView(adView);
            adView.loadAd(Utility.admobCreateAdRequest(getApplicationContext()));
        }
    }


    @Override
    public void onDestroy() {
        // adView stays null for premium users because the banner is never created for them.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Reads last_polling from the notifications setting row. Any failure, such as an empty cursor
     * or a missing column, is caught and leaves the result at 0. It returns a one-element array.
     */
    protected int[] getLastUpdateInfo() {
        int lastPolledUT = 0;

        // retrieve last polled information, to understand if we should auto-update again
        Cursor cursor = null;
        try {
            cursor = StreamSettingDataSource.getNotificationsSetting(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
            cursor.moveToFirst();
            // The stored long is cast to int seconds before it is returned.
            lastPolledUT = (int)cursor.getLong(cursor.getColumnIndex("last_polling"));
            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            // The cursor is closed here because an exception skips the close inside the try.
            if(cursor != null) cursor.close();
        }
        return new int[] { lastPolledUT};
    }


    /**
     * Queries all stored notifications and either creates the list adapter or swaps its cursor,
     * keeping the top visible row in place across the swap. Any exception is printed and the
     * current list is left as it was.
     */
    protected void fillNotificationsList() {
        try {
            Cursor notificationsCursor = FbNotificationDataSource.getNotifications(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
            // The activity manages this cursor's lifecycle; changeCursor below closes the previous
            // one, which is no longer managed then (a closed managed cursor is requeried on restart).
            startManagingCursor(notificationsCursor);

            // An empty result leaves the adapter untouched, so rows already shown stay. On the
            // first load it also marks the next update as manual, so its outcome is toasted.
            if(notificationsCursor.getCount() == 0) {
                if(isFirstLoading) {
                    setNextUpdateAsManual();
                }
            }
            else {
                // if listview is empty, fill it, otherwise just change its data source
                ListView lv = getListView();
                if (lv.getAdapter() == null) {
                    NotificationCursorAdapter cursorAdapter = new NotificationCursorAdapter(this, notificationsCursor, R.layout.notificationitem);
                    setListAdapter(cursorAdapter);
                } else {
                    // The id and pixel offset of the top visible row are saved before the cursor
                    // swap. This lets the position be found again by id even if new rows shift the
                    // order.
                    setStoredCurrentVisibileElementId(getCurrentVisibileElementId());
                    setStoredCurrentVisibileElementOffset(getCurrentVisibileElementOffset());	// just to remember it
                    NotificationCursorAdapter cursorAdapter = (NotificationCursorAdapter) lv.getAdapter();
                    stopManagingCursor(cursorAdapter.getCursor());
                    cursorAdapter.changeCursor(notificationsCursor);
                }

                // restore last visible element, if it was changed
                if (!getStoredCurrentVisibleElementId().equals("")) {
                    // The saved id is looked up in the new cursor to get its new position, and the
                    // saved offset is applied to that row.
                    int itemPosition = getItemPositionByItemId(notificationsCursor, getStoredCurrentVisibleElementId());
                    restoreScrollPosition(itemPosition, getStoredCurrentVisibleElementOffset());
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Walks every stored notification and queues a SetNotificationAsReadJob for each one whose
     * is_unread column is exactly "1". An enqueue failure is printed and that row is skipped,
     * while the loop continues. The job service is started only if at least one job was created.
     */
    protected void updateNotificationsReadState() {
        // get the notifications
        Cursor notificationsCursor = FbNotificationDataSource.getNotifications(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
        startManagingCursor(notificationsCursor);
        boolean somethingToRefresh = false;

        notificationsCursor.moveToFirst();
        while (!notificationsCursor.isAfterLast()) {
            // enqueue read status job
            String notificationId = notificationsCursor.getString(notificationsCursor.getColumnIndex("_id"));
            String isUnread = notificationsCursor.getString(notificationsCursor.getColumnIndex("is_unread"));
            Utility.Log.d(DEBUG_TAG, "Checking notification <" + notificationId + "><" + isUnread+">");
            if (isUnread.equals("1")) {
                Utility.Log.d(DEBUG_TAG, "enqueuing notification as read action");
                SetNotificationAsReadJob notificationAsReadJob = new SetNotificationAsReadJob(notificationId, getApplicationContext());
                Utility.Log.d(DEBUG_TAG, "enqueueing like on post id " + notificationId);

                somethingToRefresh = true;
                try {
                    JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase(), notificationAsReadJob);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            notificationsCursor.moveToNext();
        }

        // Starting the service lets the queued read jobs run now, without waiting for a later run.
        if (somethingToRefresh) {
            Intent intent = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
            getApplicationContext().startService(intent);
        }
    }


    /**
     * Refreshes the "updated" label from the last polling time first, then reloads the list rows.
     */
    public void updateListData() {
        // refresh the update status
        int[] lastUtWithState = getLastUpdateInfo();
        setUpdateStatus(lastUtWithState[0]);
        fillNotificationsList();
    }


    protected void setUpdateStatus(int lastUt) {
        // Turns the Unix-seconds timestamp into a fuzzy date string for the header label.
        setCustomUpdatedDate(Utility.getFuzzyDate(lastUt, true));
    }



    /**
     * The object_type column picks the target screen. "group", "friend", "page" and "event" open
     * ShowProfilePostsActivity, with object_id parsed as a long profileId. "stream" and "photo"
     * pass object_id as a string elementId. Any other type does nothing. A non-numeric object_id
     * makes Long.parseLong throw for the profile cases.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor)getListAdapter().getItem(position);
        Intent intent = null;
        String objectType = cursor.getString(cursor.getColumnIndex("object_type"));
        Utility.Log.d(DEBUG_TAG, "obj type " + objectType);
        Utility.Log.d(DEBUG_TAG, "obj id " + cursor.getString(cursor.getColumnIndex("object_id")));
        if(objectType.equals("group")) {
            intent = new Intent(getApplicationContext(), ShowProfilePostsActivity.class);
            Utility.Log.d(DEBUG_TAG, "oid " + cursor.getString(cursor.getColumnIndex("object_id")));
            intent.putExtra("profileId", Long.parseLong(cursor.getString(cursor.getColumnIndex("object_id"))));
        } else if(objectType.equals("stream")) {
            intent = new Intent(getApplicationContext(), ShowPostActivity.class);
            intent.putExtra("elementId", cursor.getString(cursor.getColumnIndex("object_id")));
        } else if(objectType.equals("photo")) {
            intent = new Intent(getApplicationContext(), ShowPhotoActivity.class);
            intent.putExtra("elementId", cursor.getString(cursor.getColumnIndex("object_id")));
        } else if(objectType.equals("friend")) {
            intent = new Intent(getApplicationContext(), ShowProfilePostsActivity.class);
            intent.putExtra("profileId", Long.parseLong(cursor.getString(cursor.getColumnIndex("object_id"))));
        } else if(objectType.equals("page")) {
            intent = new Intent(getApplicationContext(), ShowProfilePostsActivity.class);
            intent.putExtra("profileId", Long.parseLong(cursor.getString(cursor.getColumnIndex("object_id"))));
        } else if(objectType.equals("event")) {
            // FIXME maybe we should use a ShowEventActivity
            intent = new Intent(getApplicationContext(), ShowProfilePostsActivity.class);
            intent.putExtra("profileId", Long.parseLong(cursor.getString(cursor.getColumnIndex("object_id"))));
        }
        if(intent != null) {
            startActivity(intent);
        }
    }


    @Override
    protected void startUpdateService() {
        // Toasts appear only when the update was marked manual; automatic updates stay silent.
        if(nextUpdateIsManual) {
            if(Utility.isDeviceConnected(getApplicationContext()) == false) {
                Toast.makeText(getApplicationContext(), "Unable to update, internet connection is unavailable", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Updating notifications", Toast.LENGTH_SHORT).show();
            }
        }
	
	
        // The counts are saved before super.startUpdateService so that onNewDataAvailable can
        // compare against the state from before this update.
        beforeTotalPosts = FbNotificationDataSource.getCountNotification(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
        beforeTotalPostsUnread = FbNotificationDataSource.getCountUnreadNotification(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
        super.startUpdateService();
    }


    @Override
    protected void onNewDataAvailable(Intent intent) {
        super.onNewDataAvailable(intent);
        
        boolean success = intent.getBooleanExtra("success", false);
        String updatedAction = intent.getAction();

        // Broadcasts carrying any other action are ignored.
        if (updatedAction.equals(getOnDataUpdateBroadcastAction())) {
            if (success) {
                updateListData();

                int afterTotalPosts = FbNotificationDataSource.getCountNotification(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
                int afterTotalPostsUnread = FbNotificationDataSource.getCountUnreadNotification(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
                // Example: before 10 total and 2 unread, after 12 and 5, so newPosts is 2 and
                // newPostsUnread is 3. The toast shows "3 new notifications". Before 10 and 2,
                // after 10 and 3, gives "1 new notification".
                if (afterTotalPosts > beforeTotalPosts || afterTotalPostsUnread > beforeTotalPostsUnread) {
                    int newPosts = afterTotalPosts - beforeTotalPosts;
                    int newPostsUnread = afterTotalPostsUnread - beforeTotalPostsUnread;

                    int countNewPosts = Math.max(newPosts, newPostsUnread);

                    String postString = "notifications";
                    if (countNewPosts == 1) {
                        postString = "notification";
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), (char) 8593 + " " + countNewPosts + " new " + postString, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                } else {
                    // An update that found nothing is reported only when it was manual.
                    if (nextUpdateIsManual) {
                        Toast.makeText(getApplicationContext(), "Notifications update finished: there were no new notifications", Toast.LENGTH_LONG).show();
                    }

                }
            } else {
                if (nextUpdateIsManual) {
                    Toast.makeText(getApplicationContext(), "Notifications update failed", Toast.LENGTH_LONG).show();
                }

            }
        }
    }


    @Override
    protected String getOnDataUpdateBroadcastAction() {
        return "am.ostre.updated.notification";
    }
}
