/*
 * Shows one photo from the local cache together with its comments, by filling in the hooks its
 * single-element base activity calls. These hooks build the view from the photo row, supply the
 * refresh, comment-fetch and comment-publish jobs, and report cached and remote comment counts.
 * The like button chooses between a like and an unlike job based on userLikes, which is read
 * whenever the view is built. It queues the job, reloads the element and starts the job service.
 * After an update broadcast for this photo, the element is reloaded and the result is toasted.
 */
package am.ostre.Activity;

import am.ostre.CursorAdapter.PhotoCursorAdapter;
import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbPhotoDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJob.FbPublishCommentJob;
import am.ostre.FacebookJob.FetchFbCommentsJob;
import am.ostre.FacebookJob.FetchFbPhotoCommentsJob;
import am.ostre.FacebookJob.FetchFbPhotoJob;
import am.ostre.FacebookJob.LikePhotoJob;
import am.ostre.FacebookJob.UnLikePhotoJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ShowPhotoActivity extends ShowSingleElementActivity {

    private static final String DEBUG_TAG = "show photo activity";

    /**
     * Filled from the userLikes column each time getElementView reads the photo row, and 0 until
     * then. In onLikeClick, 0 sends a like, and any other value sends an unlike.
     */
    protected int userLikes;

    private final boolean skipPicLoading;

    public ShowPhotoActivity() {
        super();
        skipPicLoading = false;
    }

    @Override
    protected int getCountRemoteComments() {
        int returnValue = 0;

        Cursor cursorPhoto = FbPhotoDataSource.getPhoto(elementId,
                DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
        startManagingCursor(cursorPhoto);
        int countPhotos = cursorPhoto.getCount();
        Utility.Log.d(DEBUG_TAG, "count photo " + countPhotos);
        if(countPhotos > 0) {
            cursorPhoto.moveToFirst();
            returnValue = cursorPhoto.getInt(cursorPhoto.getColumnIndex("commentsCount"));
        }
        return  returnValue;
    }

    /**
     * When no cached row exists, it returns null instead of the inflated layout, and on the first
     * load it marks the next update as manual so its result is toasted. Otherwise it binds the
     * single row into R.layout.photo's photo_container.
     */
    @Override
    protected View getElementView() {

        View photoContainer = null;

        LayoutInflater inflater = getLayoutInflater();
        photoContainer = inflater.inflate(R.layout.photo, null);

        // read element from DB
        Cursor cursorPhoto = FbPhotoDataSource.getPhoto(elementId,
                DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
        startManagingCursor(cursorPhoto);
        int countPhotos = cursorPhoto.getCount();
        Utility.Log.d(DEBUG_TAG, "count photo " + countPhotos);
        if(countPhotos == 0) {

            if(isFirstLoading) {
                setNextUpdateAsManual();
            }
            photoContainer = null;

        } else {
            cursorPhoto.moveToFirst();

            // The like state is stored here so that onLikeClick knows which job to queue.
            userLikes = cursorPhoto.getInt(cursorPhoto.getColumnIndex("userLikes"));

            LinearLayout  photoLayout = (LinearLayout) photoContainer.findViewById(R.id.photo_container);

            PhotoCursorAdapter photoCursorAdapter = new PhotoCursorAdapter(
                    getApplicationContext(),
                    cursorPhoto,
                    R.layout.photo,
                    DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(),
                    false
            );
            // bindView is called directly to fill one layout from the cursor's current row, with
            // no list involved.
            photoCursorAdapter.bindView(photoLayout,
                    getApplicationContext(),
                    cursorPhoto
            );
        }

        return  photoContainer;
    }

    @Override
    protected FacebookJob getRefreshDataJob() {
        return new FetchFbPhotoJob(elementId);
    }

    @Override
    protected String getOnDataUpdateBroadcastAction() {
        // The action is keyed by elementId, so onNewDataAvailable reacts only to updates for this
        // photo.
        return FetchFbPhotoJob.getBroadcastAction(elementId);
    }

    @Override
    protected FetchFbCommentsJob FetchFbCommentsJob(int start, int count){
        // start and count pass straight through to select which page of comments to fetch.
        return new FetchFbPhotoCommentsJob(elementId, start, count, 1);
    }

    @Override
    protected FbPublishCommentJob getInsertCommentJob(String comment, String loggedUserId) {
        return new FbPublishCommentJob(elementId, elementId, comment, loggedUserId, getApplicationContext());
    }

    @Override
    protected int getCountCachedComments() {
        // Counts comments already stored locally for this photo's object id.
        return FbCommentDataSource.getCountCachedCommentsByObjectId(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(),
                                                                    elementId);
    }

    @Override
    protected Cursor getElementLastComments(int start, int offset) {
        return FbCommentDataSource.getCommentsByObjectId(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(),
                elementId, start, offset);
    }

    // called when user clicks on the like button
    public void onLikeClick(View v) {

        // The branch follows userLikes from the last load of the element.
        if (userLikes == 0) {
            LikePhotoJob likeJob = new LikePhotoJob(elementId, getApplicationContext());
            Utility.Log.d(DEBUG_TAG, "enqueueing like on photo id " + elementId);

            // enqueue in db
            SQLiteDatabase dbQueue = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();
            try {
                JobQueueDataSource.enqueue(dbQueue, likeJob);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The element is reloaded right after enqueueing so the view and userLikes are read
            // again from the database.
            loadElement();

            // trigger update service without waiting the timer to expire
            Intent intent = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
            getApplicationContext().startService(intent);
        } else {
            UnLikePhotoJob unLikeJob = new UnLikePhotoJob(elementId, getApplicationContext());
            Utility.Log.d(DEBUG_TAG, "enqueueing unlike on photo id " + elementId);

            // enqueue in db
            SQLiteDatabase dbQueue = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();
            try {
                JobQueueDataSource.enqueue(dbQueue, unLikeJob);
            } catch (Exception e) {
                e.printStackTrace();
            }

            loadElement();

            // trigger update service without waiting the timer to expire
            Intent intent = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
            getApplicationContext().startService(intent);

            // report usage event to analytics
            GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
            tracker.trackEvent("post",//category
                    "unlike",//action
                    "fromPost",//label
                    1);//value
        }

    }

    @Override
    protected void startUpdateService() {
        // A toast appears only for manual updates. It either warns that there is no connection or
        // confirms that the photo is updating.
        if(nextUpdateIsManual) {
            if(Utility.isDeviceConnected(getApplicationContext()) == false) {
                Toast.makeText(getApplicationContext(), "Unable to update, internet connection is unavailable", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Updating photo", Toast.LENGTH_SHORT).show();
            }
        }
        super.startUpdateService();
    }


    @Override
    protected void onNewDataAvailable(Intent intent) {
        super.onNewDataAvailable(intent);

        boolean success = intent.getBooleanExtra("success", false);
        String updatedAction = intent.getAction();

        // Only this photo's own broadcast action is handled.
        if (updatedAction.equals(getOnDataUpdateBroadcastAction())) {
            if (success) {
                loadElement();
                // If a successful update still leaves no cached photo, "unavailable" is toasted
                // even for automatic updates.
                if (elementDataCached == false) {
                    Toast.makeText(getApplicationContext(), "Photo is unavailable",
                            Toast.LENGTH_LONG).show();
                } else if (nextUpdateIsManual) {
                    Toast.makeText(getApplicationContext(), "Photo update finished",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (nextUpdateIsManual) {
                    Toast.makeText(getApplicationContext(), "Photo update failed",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected boolean isSentStatusOk() {
        // Returns true only when a cached row exists and its sent_status is SENT_STATUS_NULL or
        // SENT_STATUS_SENT. No row, or any other status, gives false.
        boolean returnValue = false;
        Cursor cursorPhoto = FbPhotoDataSource.getPhoto(elementId,
                DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
        startManagingCursor(cursorPhoto);
        int countPhotos = cursorPhoto.getCount();
        Utility.Log.d(DEBUG_TAG, "count photo " + countPhotos);
        if(countPhotos > 0) {
            cursorPhoto.moveToFirst();
            int sentStatus = cursorPhoto.getInt(cursorPhoto.getColumnIndex("sent_status"));
            if(sentStatus == FbPhotoDataSource.SENT_STATUS_NULL || sentStatus == FbPhotoDataSource.SENT_STATUS_SENT) {
                returnValue = true;
            }
        }
        return  returnValue;
    }
}
