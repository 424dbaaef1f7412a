package am.ostre.Activity;

import am.ostre.CursorAdapter.CommentsCursorAdapter;
import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJob.FbPublishCommentJob;
import am.ostre.FacebookJob.FetchFbCommentsJob;
import am.ostre.FacebookJob.FetchFbProfileStreamJob;
import am.ostre.FacebookJob.FetchFbUsersJob;
import am.ostre.FacebookJob.LikeCommentJob;
import am.ostre.FacebookJob.UnLikeCommentJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.facebook.android.Facebook;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class used as base to classes which show single elements
 * 
 *         This activity will display the content available into the element<br>
 *         Here also there is a form to send a comment<br>
 */
public abstract class ShowSingleElementActivity extends OstreamListActivityAbstract {

    /**
     * The first page holds at most this many of the latest cached comments.
     */
    protected static final int COUNT_INITIAL_COMMENTS_TO_SHOW = 8; //the number of comments shown before of the 'show more comments' rim. 
    /**
     * This is the page size for the 'more comments' link; it also caps how many comments one
     * CommentsLoader run asks for.
     */
    protected static final int DEFAULT_MORE_COMMENTS_TO_LOAD = 8; //the default number of comments to show during the 'more comments' loading.
    private static final String DEBUG_TAG = "show single element activity"; //the tag that identify the logged stirng 
    //Comments variables
    private int countRemoteComments = -1; //the total number of comments on the remote service (facebook)
    private int countCachedComments = -1; //the total number of cached comments
    /**
     * This also sets how many comment positions are checked for profile data, from
     * currentCommentsProfilesChecking up to this value.
     */
    private int countShownComments = -1; //the total number of comments shown
    private int countLoadMore = -1; //the number of comments to load from the 'next comments' link
    protected boolean loadingMoreComments = false; //true while more comments are being downloaded
    protected BroadcastReceiver commentInsertedReceiver = null; //the reciver for the inserted comment
    /**
     * This is the first comment position, within the comments adapter, to check for missing
     * profile data. loadElement sets it back to 0 unless told to skip the check.
     */
    protected int currentCommentsProfilesChecking = 0;
    protected List<String> commentsProfilesChecked = new ArrayList<String>();
    /**
     * Contains the id of the element. <br>
     * This is the parameter extractd from the intent param associated to this activity
     */
    protected String elementId;
    /**
     * Flag stating if the element that has to be shown is cached.
     */
    protected boolean elementDataCached;
    /**
     * The view which represents the element that has to be shown.
     * It is set in the {@link #loadElement(boolean)} method using {@link #getElementView()}
     */
    View elementView;
    protected int refreshOptionId; //the id of the refresh option available in the menu 
    protected int searchOptionId; //the id of the search option available in the menu
    private int settingsOptionId; //the id of the settings option available in the menu
    protected int aboutOptionId; //the id of the about option available in the menu
    /**
     * If the user likes the comment
     */
    protected int userLikes;
    protected CommentsCursorAdapter commentsCursorAdapter;
    private AdView adView; //the AdMob view created for this activity
    /**
     * No code in this class reads or writes this flag.
     */
    protected boolean canUpdate = false; //if true the activity can be updated and the data reloaded

    /**
     * When the activity starts the basic layout is set
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_listview);
        Utility.Log.d(DEBUG_TAG, "show single element activity started");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registering happens only in sendComment, and the field is not cleared after
        // unregistering. A later pause therefore unregisters an unregistered receiver, and Android
        // throws IllegalArgumentException, which is ignored here.
        if (commentInsertedReceiver != null) {
            try {
                unregisterReceiver(commentInsertedReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * to send a comment an user must click the sendComment button <br>
     * the comment written in the text field is enqueued to be published and the UI is reloaded<br>
     */
    public void sendComment(View v) {
        //hiding  the virtual keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        //getting the comment text
        final EditText commentTextField = (EditText) findViewById(R.id.textField);
        String comment = commentTextField.getText().toString();
        // This becomes true only after loadElement has built a cached element view; until then
        // nothing is enqueued.
        if (elementDataCached) { //the element is available
            // Only the empty string is refused; whitespace-only text has length of at least 1 and
            // is enqueued.
            if (comment.length() < 1) { //The comment text is empty
                Utility.Log.d(DEBUG_TAG, "not enqueuing because text is invalid");
            }
            //the user inserted a valid comment text, now I create the text on facebook
            else {
                Utility.Log.d(DEBUG_TAG, "enqueueing comment on object id " + elementId);
                SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);
                String loggedUserId = prefs.getString("loggedUserId", "");
                FbPublishCommentJob commentJob = getInsertCommentJob(comment, loggedUserId);
                // The receiver is registered before the job is enqueued and the service started,
                // so the job's broadcast cannot arrive before anything is listening. It reloads
                // the element when the publish status changes. One receiver serves every comment
                // sent from this screen: each send adds its action, and onPause unregisters them all.
                if (commentInsertedReceiver == null) commentInsertedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Utility.Log.d(DEBUG_TAG, "Activity has received command <" + intent.getAction() + "> to update comment inserted status");
                        loadElement();
                    }
                };
                // The action comes from the job, so the receiver only reacts to this comment's
                // broadcast.
                registerReceiver(commentInsertedReceiver, new IntentFilter(commentJob.getBroadcastAction()));
                SQLiteDatabase database = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();
                try {
                    JobQueueDataSource.enqueue(database, commentJob);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //the job is enqueued, now we have to update the UI
                loadElement(); //we update the UI
                //the textField must be cleared
                commentTextField.setText("");
                commentTextField.clearFocus();
                //scroll to last item
                getListView().setSelection(getListAdapter().getCount());
                //start the update service
                Intent reloadIntent = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
                // The service runs the queued job; enqueueing alone does not publish anything.
                getApplicationContext().startService(reloadIntent);
            }

        }
        //the post is not available
        else {
            Utility.Log.d(DEBUG_TAG, "the post is not available");
        }
    }

    /**
     * Return the facebook Job that would post a comment on facebook system
     * 
     * @param comment
     *            the comment to send
     * @param loggedUserId
     *            the user id that sends the comment
     */
    protected abstract FbPublishCommentJob getInsertCommentJob(String comment, String loggedUserId);

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The AdView must be destroyed before the activity is torn down.
            adView.destroy(); // destroying admob
        }
        super.onDestroy(); //normal behaviour
    }

    /**
     * Reads the element id from the intent extras and marks the passed notification as read<br>
     * Loads the UI using the element data and starts the {@link AllJobsUpdaterService}<br>
     * Shows the ads if the user is not premium
     */
    @Override
    public void onResume() {
        Utility.Log.d(DEBUG_TAG, "show single element activity resumed");
        //extracting the passed params
        try {
            Bundle extras = getIntent().getExtras();
            // elementId is read again from the same intent on every resume. When a notificationId
            // was passed, it is marked read on each resume as well.
            if (extras != null) {
                elementId = extras.getString("elementId");
                String notificationId = extras.getString("notificationId");
                if (notificationId != null) {
                    setNotificationAsRead(notificationId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //loading the view
        Utility.Log.d(DEBUG_TAG, "Builiding view for element id " + elementId);
        // The element is loaded before super.onResume.
        loadElement();
        //starting the service in case it is necessary
        startUpdateService();
        super.onResume();//normal methods' operations on resume state
        //<< ads settings if necessary
        //getting reference to the shared prefs
        SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);
        //if not premium user; the banner is added on the first resume only
        if (prefs.getInt("premium", 0) == 0 && adView == null) {
            //creating the adview to fetch the ad
            adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            // Find the View that will hold the ad
            LinearLayout ll = (LinearLayout) findViewById(R.id.adsContainer);
            //add the newly created adview to to the viewgroup
            ll.addView(adView);
            //fetch a new ad
            adView.loadAd(Utility.admobCreateAdRequest(getApplicationContext()));
        }

    }

    /**
     * Load the state of the element using the data stored in the DB for the current id. In case the element is not available the comment form is hidden
     * this is the standard way of loading elements checking the comments profile consistency
     */
    protected void loadElement() {
        loadElement(false);
    }

    /**
     * Load the state of the element using the data stored in the DB for the current id. In case the element is not available the comment form is hidden
     * 
     * @param avoidCheckComments
     *            if true the method will not ask for the consistency of the profiles belonging to the comments contained into the element
     */
    protected void loadElement(boolean avoidCheckComments) {
        //building the view
        elementView = getElementView();
       
        //the element is not cached
        if (elementView == null) {
            //hiding the comment form
            LinearLayout formContainer = (LinearLayout) findViewById(R.id.comment_writer);
            // With no cached element the form is hidden and none of the comment counters are
            // computed or updated.
            formContainer.setVisibility(View.GONE);
        }
        else {
        	
        	// The form stays hidden whenever the subclass reports a sent status that is not OK,
        	// even though the element is cached.
        	if(!isSentStatusOk()){
        		LinearLayout formContainer = (LinearLayout) findViewById(R.id.comment_writer);
                formContainer.setVisibility(View.GONE);
        	}
        	else{
        		//need to show the comments area with the textfield and the send button
                LinearLayout formContainer = (LinearLayout) findViewById(R.id.comment_writer);
                formContainer.setVisibility(View.VISIBLE);
    
        	}
        	
            elementDataCached = true;
            //fetching the information about comments
            //the number of comments actually remotely available
            countRemoteComments = getCountRemoteComments();
            //the number of comments saved in the local DB
            countCachedComments = getCountCachedComments();
            //No comment has been yet shown
            if (countShownComments == -1) {
                // The -1 sentinel means nothing has been shown yet. With 20 cached comments this
                // shows 8; with 3 cached it shows 3.
                countShownComments = Math.min(countCachedComments, COUNT_INITIAL_COMMENTS_TO_SHOW); //setting the number of comments to show for the first time
            }
            //more comments are cached than shown while still under the initial amount
            if (countShownComments < countCachedComments && countShownComments <= COUNT_INITIAL_COMMENTS_TO_SHOW) {
                countShownComments = Math.min(COUNT_INITIAL_COMMENTS_TO_SHOW, countCachedComments);
            }
            //the number of comments to load via the 'more comments' link
            countLoadMore = Math.min(countRemoteComments - countShownComments, DEFAULT_MORE_COMMENTS_TO_LOAD);
            //the cursor to the number of required comments must be updated
            Cursor comments = getElementLastComments(countShownComments);
            Utility.Log.d(DEBUG_TAG, "Comments shown <" + countShownComments + "> on a total of <" + countRemoteComments + ">");
            startManagingCursor(comments);
            commentsCursorAdapter = new CommentsCursorAdapter(this, comments, R.layout.comment_item);
            //hide the default selector
            getListView().setSelector(android.R.color.transparent);
            //creating and filling the adapter items
            //the lower patch to the list space
            View showPostPatch = getLayoutInflater().inflate(R.layout.show_post_patch, null);
            //the upper "show previous comments" container
            View commentsContainerTop = null;
            //the lower comments container
            View commentsContainerBottom = null;
            //the linearlayout that contains the comments label and the button to load previous comments
            if (countRemoteComments > 0) {
            commentsContainerTop = getLayoutInflater().inflate(R.layout.comments_container_top, null);
            TextView commentsPaginatorLabel = (TextView) commentsContainerTop.findViewById(R.id.comments_paginator_label); //text label
            commentsPaginatorLabel.setText("Shown " + countShownComments + " on " + countRemoteComments + " comments");
            //the textview that contains the next comments label
            TextView commentsPaginatorLink = (TextView) commentsContainerTop.findViewById(R.id.comments_paginator_link);
            if (countLoadMore > 0) { //the link is visibile only if there are some comments to load
                commentsPaginatorLink.setVisibility(View.VISIBLE); //set it visibile
                commentsPaginatorLink.setText("Load " + countLoadMore + " more comments");
            }
            else { //no more comments to load
                commentsPaginatorLink.setVisibility(View.GONE); //hiding the link
            }
            commentsContainerBottom = getLayoutInflater().inflate(R.layout.comments_container_bottom, null);
            }
            //Loading user information
            SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);
            String loggedUserId = prefs.getString("loggedUserId", "");
            //loading the user picture into the commentfield
            ImageView userpic = (ImageView) findViewById(R.id.userpic);
            String loggedUserPicSrc = FbProfileDataSource.getActorPicCacheFile(getApplicationContext(), loggedUserId);
            File actorPicCacheFile = new File(loggedUserPicSrc);
            // If the logged user's picture is not cached, the dummy image is shown instead.
            if (actorPicCacheFile.exists()) { // the file exitsts
                Bitmap bitmap = BitmapFactory.decodeFile(loggedUserPicSrc);
                userpic.setImageBitmap(bitmap);
            }
            else { // if not a dummy image is shown
                userpic.setImageResource(R.drawable.img_profile_dummy);
            }
            //merging all the adapters to make a single list
            MergeAdapter mergeAdapter = new MergeAdapter();
            // This order sets the screen layout: the element on top, then the paginator, the
            // comments, the bottom container, and the patch last.
            mergeAdapter.addView(elementView);
            if (commentsContainerTop !=null)
            	mergeAdapter.addView(commentsContainerTop);

            mergeAdapter.addAdapter(commentsCursorAdapter);
            if (commentsContainerBottom !=null)
            	mergeAdapter.addView(commentsContainerBottom);
            mergeAdapter.addView(showPostPatch);
            // The scroll position must be read before setListAdapter, because replacing the
            // adapter rebuilds the list from the top.
            int currentVisibleElementPosition = getActivityListView().getFirstVisiblePosition();
            int currentVisibileElementOffset = getCurrentVisibileElementOffset();
            Utility.Log.d(DEBUG_TAG, "before reloading view the scroll position is <" + currentVisibleElementPosition + "> and < " + currentVisibileElementOffset + ">");
            // Assign adapter to List
            setListAdapter(mergeAdapter);
            Utility.Log.d(DEBUG_TAG, " restoring scroll position from the last scroll value");
            // The saved position counts rows of the merged list (element view, paginator,
            // comments, footer), so it only lands on the same row while the rows above keep the
            // same number of entries.
            restoreScrollPosition(currentVisibleElementPosition, currentVisibileElementOffset);
            /**
             * If a comment is shown has to be
             * checked if thatcomment has all the consistent
             * profile data get all the profiles that has to be checked and
             * enqueue a job to download them
             */
            if (!avoidCheckComments) {
                // Every full reload rechecks from the first shown comment. Comments already
                // checked are skipped by id, not by position.
                currentCommentsProfilesChecking = 0;
                checkProfilesDataConsistency(); //This will force the checking of all the visible comments
            }

        }

    }
    
    /**
     * Returns an low number of last comments cursor to a total of available
     * 
     * @param countCommentsToLoad
     *            the number of comments to return
     * @return The cursor to the last comments of the element. It will have to be managed into the calling activity
     */
    public Cursor getElementLastComments(int countCommentsToLoad) {
        //calculating the parameters to get an adequate comments cursor
        //the position from which start getting the comments. If the number of comments to load is greater than the available comments nubmer we have to start from positioon 0
        int startingPositon = Math.max(countCachedComments - countCommentsToLoad, 0);
        //the maximum number of items to show. The same reasoning above applies
        int itemToShowCount = countCachedComments - startingPositon;
        Utility.Log.d(DEBUG_TAG, "showing <" + countCommentsToLoad + "> photo comments starting from <" + startingPositon + "> for <" + itemToShowCount + "> of a total <" + countCachedComments + ">");
        return getElementLastComments(startingPositon, itemToShowCount);
    }
    
    /**
     * Returns an low number of last comments cursor to a total of available
     * 
     * @param startingPositon
     *            the position where to start counting from
     * @param itemToShowCount
     *            the number of comments to return
     * @return The cursor to the last comments of the element. It will have to be managed into the calling activity
     */
    protected abstract Cursor getElementLastComments(int startingPositon, int itemToShowCount);

    
    /**
     * Returns the correct view to show on top of the screen
     * @return the view used for the element content
     */
    protected abstract View getElementView();

    protected abstract int getCountCachedComments();

    protected abstract int getCountRemoteComments();

    
    protected abstract boolean isSentStatusOk();
    
    
    public void onPaginatorClick(View v) {
        loadMoreComments();
    }

    /**
     * Start to load more comments for the element
     */
    protected void loadMoreComments() {
        //if there aren't enought cached items
        if (countLoadMore + countShownComments > countCachedComments) {
            Utility.Log.d(DEBUG_TAG, "Not enough cached posts to show, must remotely call facebook from <" + countShownComments + "> for <" + countLoadMore + ">comments");
            Toast.makeText(getApplicationContext(), "Downloading " + countLoadMore + " more comments", Toast.LENGTH_SHORT).show();
            // The flag allows one CommentsLoader at a time; repeated taps only show the toast. It
            // is cleared in onPostExecute.
            if (!loadingMoreComments) { // comments are not loading already
                loadingMoreComments = true;
                new CommentsLoader().execute(String.valueOf(countShownComments), String.valueOf(countLoadMore));
            }
        }
        else {
            showMoreComments();
        }
    }

    /**
     * Show more comments for the user
     */
    protected void showMoreComments() {
        // This raises the count past the initial 8, so the first-page rule in loadElement leaves
        // it alone on the reload.
        countShownComments += countLoadMore;
        Utility.Log.d(DEBUG_TAG, "Increasing the count shown comments of <" + countLoadMore + "> from <" + countShownComments + ">");
        loadElement();
    }

    /**
     * the facebookJob to use to load comments
     */
    protected abstract FetchFbCommentsJob FetchFbCommentsJob(int startingPositon, int itemToShowCount);

    /**
     * Check in the consistency of the data. <br>
     * The data to check are the data related to the comments for an element.<br>
     * The data that ar required to be downloaded is the profile that wrote the comments when they are not already downloaded
     */
    protected void checkProfilesDataConsistency() {
        List<String> profileIdsToCheck = new ArrayList<String>();
        Utility.Log.d(DEBUG_TAG, "checking -profile comments from <" + currentCommentsProfilesChecking + "> to <" + countShownComments + ">");
        // LOOP into the items to check
        for (int itemPositionComment = currentCommentsProfilesChecking; itemPositionComment < countShownComments; itemPositionComment++) {
            // The position is relative to the comments adapter, not the merged list, so 0 is the
            // first shown comment whatever header rows sit above it. The same cursor is moved to
            // that row, and a position past its last row leaves it after-last, which the guard
            // below skips.
            Cursor comment = (Cursor) commentsCursorAdapter.getItem(itemPositionComment);
            Utility.Log.d(DEBUG_TAG, "going to check profile on comment in position <" + itemPositionComment + ">");
            if (comment != null && !comment.isAfterLast() && !comment.isBeforeFirst()) {
                String commentId = comment.getString(comment.getColumnIndex("_id"));
                //the comment has been already checked
                if (commentsProfilesChecked.contains(commentId)) {
                    Utility.Log.d(DEBUG_TAG, "comment has been already checked");
                }
                else {
                    commentsProfilesChecked.add(commentId); //we mark that comment has been checked
                    Utility.Log.d(DEBUG_TAG, "going to check profiles on comment <" + commentId + "> on position <" + itemPositionComment + ">");

                    String actorId = comment.getString(comment.getColumnIndex("fromid"));
                    final String actorName;
                    if (comment.getColumnIndex("commentactorname") == 0 || comment.getString(comment.getColumnIndex("commentactorname")) == null) {
                        //there isn't any name available
                        actorName = null;

                    }
                    else {
                        //the saved actor name
                        actorName = comment.getString(comment.getColumnIndex("commentactorname"));
                    }
                    // Only actors that FbPostDataSource reports as inconsistent are downloaded. A
                    // null name is passed through unchanged.
                    if (!FbPostDataSource.isActorConsistent(actorId, actorName, getApplicationContext())) {
                        Utility.Log.d(DEBUG_TAG, "<" + actorId + "> is not stored");
                        profileIdsToCheck.add(actorId);
                    }
                }
            }
            else {
                Utility.Log.d(DEBUG_TAG, "No object really visible to check");
            }
        }
        //converting the lsit to an array
        String profileIdsToCheckArray[] = new String[profileIdsToCheck.size()];
        profileIdsToCheckArray = profileIdsToCheck.toArray(profileIdsToCheckArray);
        //download profile objects
        if (!profileIdsToCheck.isEmpty()) {
            DownloadProfile task = new DownloadProfile();
            task.execute(profileIdsToCheckArray);
        }
    }

    /**
     * It downloads the profile data that could be missed in producing the single element view<br>
     */
    protected class DownloadProfile extends AsyncTask<String[], Void, Long> {

        @Override
        protected Long doInBackground(String[]... profileIds) {

            // Only the first array is read. checkProfilesDataConsistency always passes exactly
            // one.
            String[] _profileIds = profileIds[0]; //the profiles to download
            //the job to download the missed profileIds
            FetchFbUsersJob fetchProfileNamesJob = new FetchFbUsersJob(_profileIds); //fetch profiles job
            //a facebookJobQueue to run the jobs
            FacebookJobQueue<Long, FacebookJob> jobQueue = new FacebookJobQueue<Long, FacebookJob>();
            // The queue holds a single job, so any fixed key works.
            long queueKey = 1;
            jobQueue.put(queueKey, fetchProfileNamesJob);
            //creating the facebook object
            Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);
            String facebookAccessToken = prefs.getString("facebookAccessToken", null);
            long facebookAccessTokenExpiration = prefs.getLong("facebookAccessTokenExpiration", 0);
            facebook.setAccessToken(facebookAccessToken);
            facebook.setAccessExpires(facebookAccessTokenExpiration);

            //creating FacebookJobRunner and running the jobs synchronously
            FacebookJobRunner mFacebookJobRunner = new FacebookJobRunner(jobQueue, facebook, getApplicationContext());
            // run() blocks this background thread until the job queue is done; onPostExecute
            // follows only after that.
            mFacebookJobRunner.run();
            Utility.Log.e(DEBUG_TAG, "profile downloaded!");

            return null; //no return, we are not interested in the return value
        }

        /**
         * Reloads the element without checking the comments profiles again
         * Notice that all these operations have to be executed only by the main thread
         */
        @Override
        protected void onPostExecute(Long id) {

            Utility.Log.e(DEBUG_TAG, "after downloaded an attachment");
            // Passing true stops a cycle of download, reload, check and download again for the
            // same profiles.
            loadElement(true);
        }

        /**
         * Send the broadcast with the data update action of this activity
         * 
         * the intent basically contains the status of the update.
         */
        private void updateListDataTroughBroadcastMessage() {
            //new intent to send
            Intent intent = new Intent(getOnDataUpdateBroadcastAction());
            intent.putExtra("success", true);
            getApplicationContext().sendBroadcast(intent); // sending the broadcast
        }

    }
    
    
    public void onProfileClick(View v) {
        // The view tag must hold a Long; any other type throws ClassCastException here.
        Long profileId = (Long) v.getTag();
        Intent intent = new Intent(getBaseContext(), ShowProfilePostsActivity.class);
        //It is used from the called class to determine the profile identifier
        intent.putExtra("profileId", profileId);
        startActivity(intent);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        // The getMenuInflater allows to access to the XML menu file and assigns
        // to the current menu
        getMenuInflater().inflate(R.menu.extended, menu);
        //Get a Menu Item from the current Menu
        MenuItem about = menu.findItem(R.id.about);
        MenuItem refresh = menu.findItem(R.id.refresh);
        MenuItem search = menu.findItem(R.id.search);
        MenuItem settings = menu.findItem(R.id.settings);
        // The ids are kept so onOptionsItemSelected can compare them. They are set only after the
        // menu has been inflated.
        settingsOptionId = settings.getItemId();
        aboutOptionId = about.getItemId(); //the id of the about item
        refreshOptionId = refresh.getItemId(); //the id of the refresh item
        searchOptionId = search.getItemId();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the menu is created these ids are 0, so an item with id 0 would match the first
        // branch.
        if (item.getItemId() == refreshOptionId) {
            Utility.Log.d(DEBUG_TAG, "refresh update clicked");
            // The next update is marked as manual before the service starts, so it is seen when
            // the service runs.
            setNextUpdateAsManual();
            startUpdateService();

        }
        else if (item.getItemId() == searchOptionId) {
            onSearchRequested();

        }
        else if (item.getItemId() == settingsOptionId) {
            startActivity(new Intent(this, SettingsActivity.class));

        }
        else if (item.getItemId() == aboutOptionId) {
            Toast.makeText(this.getApplicationContext(), "oStream private beta - Alex Sample, Jordan Example, Casey Placeholder and Morgan Demo", Toast.LENGTH_LONG).show();

        }
        // Every item is reported as handled, including ones that match no branch.
        return true;
    }

    
    
	public void onShareClick(View v){
	    //GET THE POST ID
		String postId = (String) v.getTag();
	    Utility.Log.d(DEBUG_TAG, "enqueueing share on post id "+postId);
	    
	    
	    // This call comes before the service start below so that the share job is queued when the
	    // service runs.
	    Utility.getFbPublishJobFromPostId(postId, getApplicationContext());
	    
	    //start the update service
        Intent updateIntent = new Intent(getApplicationContext(),AllJobsUpdaterService.class);
        getApplicationContext().startService(updateIntent);
	    
	    //Facebook
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
	            "ostream", Context.MODE_PRIVATE);
	    //Loading user information
	    String loggedUserId = prefs.getString("loggedUserId", "");
	    // The logged user's stream is refreshed after a share, starting from 0.
	    FacebookJob facebookUserPhotoStreamUpdaterJob = new FetchFbProfileStreamJob(
	            loggedUserId, 0);

	    JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(
	            getApplicationContext()).getDatabase(),
	            facebookUserPhotoStreamUpdaterJob);

	    GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	        //Tracking Event.    Category            Action          name
	        tracker.trackEvent("post",   "share",          "fromPost_Photo",      1);
	}
	

	public void onCommentLikeClick(View v) {
	    //GET THE COMMENT ID
	    String commentId = (String) v.getTag();

	    // The comment must exist locally. The cursor is read after moveToFirst without checking
	    // the result.
	    Cursor comment = FbCommentDataSource.getComment(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), commentId );
	    startManagingCursor(comment);
	    comment.moveToFirst();
	    
	    userLikes= comment.getInt(comment.getColumnIndex("user_likes"));

	    // A stored value of 0 means the user has not liked the comment, so a like is queued; any
	    // other value queues an unlike.
	    if(userLikes==0){
	        LikeCommentJob FbLikeCommentJob = new LikeCommentJob(commentId, getApplicationContext());
		    Utility.Log.d(DEBUG_TAG, "enqueueing like on comment id "+commentId);
		    try {
                JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(
                        getApplicationContext()).getDatabase(), FbLikeCommentJob);
            } catch (Exception e) {
                e.printStackTrace();
            }
		        //update the Ui
        		loadElement();
	    	    //start the update service
	            Intent updateIntent = new Intent(getApplicationContext(),AllJobsUpdaterService.class);
	            getApplicationContext().startService(updateIntent);
		    GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	        //Tracking Event.    Category            Action          name
	        tracker.trackEvent("comment",   "like",          "fromPost",      1);
	    }else{ //allora lo stiamo togliendo
	        UnLikeCommentJob FbUnLikeCommentJob = new UnLikeCommentJob(commentId, getApplicationContext());
	        Utility.Log.d(DEBUG_TAG, "enqueueing unlike on comment id "+commentId);
	        try {
	            JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(
	                    getApplicationContext()).getDatabase(), FbUnLikeCommentJob);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	            //update the Ui
	            loadElement();
	            //start the update service
	            Intent updateIntent = new Intent(getApplicationContext(),AllJobsUpdaterService.class);
	            getApplicationContext().startService(updateIntent);
	        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	        //Tracking Event.    Category            Action          name
	        tracker.trackEvent("comment",   "unlike",          "fromPost",      1);
	    }
	}
	
	
    @Override
    protected ListView getActivityListView() {

        // Returns null when the list is not a ListView. loadElement calls getFirstVisiblePosition
        // on the result without a null check.
        return getListView() instanceof ListView ? getListView() : null;
    }

    
    
    /**
     * The plain AsyncTask class that loads comments from the net
     */
    protected class CommentsLoader extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... stringParams) {
            // Both numbers come from loadMoreComments as strings: the offset equals the count
            // already shown, and the second is the page size.
            int startingPositon = Integer.parseInt(stringParams[0]);
            int itemToShowCount = Integer.parseInt(stringParams[1]);

            FetchFbCommentsJob commentsUpdaterJob = FetchFbCommentsJob(startingPositon, itemToShowCount);
            //a facebookJobQueue to run the jobs
            FacebookJobQueue<Long, FacebookJob> jobQueue = new FacebookJobQueue<Long, FacebookJob>();
            long queueKey = 1;
            jobQueue.put(queueKey, commentsUpdaterJob);
            //creating the facebook object
            Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);
            String facebookAccessToken = prefs.getString("facebookAccessToken", null);
            long facebookAccessTokenExpiration = prefs.getLong("facebookAccessTokenExpiration", 0);
            facebook.setAccessToken(facebookAccessToken);
            facebook.setAccessExpires(facebookAccessTokenExpiration);
            //running all jobs synchronously
            FacebookJobRunner facebookJobRunner = new FacebookJobRunner(jobQueue, facebook, getApplicationContext());
            facebookJobRunner.run();
            Utility.Log.d(DEBUG_TAG, "at the end of comments net loader");

            // onPostExecute does not use this value.
            return 1l;
        }

        @Override
        protected void onPostExecute(Long data) {
            Utility.Log.e(DEBUG_TAG, "after loaded new comments ");
            // This runs on the main thread after the download. showMoreComments reloads the
            // element, which reads the new cached count and rechecks profiles from the first
            // comment.
            showMoreComments();
            Toast.makeText(getApplicationContext(), "Comments loaded ", Toast.LENGTH_SHORT).show();
            currentCommentsProfilesChecking = 0; //starting checking from the beginning again
            // The flag is cleared only here, after the reload, so no second loader can start while
            // this one's results are being shown.
            loadingMoreComments = false;
        }

    }
	

}
