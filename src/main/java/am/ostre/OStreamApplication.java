package am.ostre;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds global states for the current application
 */
public class OStreamApplication extends Application {
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final int MESSAGE_MAXIMUM_VISIBLE_CHARS = 150;
	// google analytics
	public static final String GA_API_KEY = "UA-XXXXXXXX-X";
	/**
	 * The same dispatch interval as in GoogleAnalyticsSessionManager, passed to startNewSession.
	 */
	public static final int GA_DISPATCH_INTERVAL = 2;

	/**
	 * flag telling whether the all jobs updater task is running
	 */
	protected boolean allJobsUpdaterTaskRunning = false;
	
	/**
	 * flag telling whether the cleaner task is running
	 */
	protected boolean cleanerTaskRunning = false;
	
	public static final boolean USE_DEFAULT_EXTERNAL_STORAGE_DIR = true;

	/**
	 * The read timeout and the connection timeout share the same value.
	 */
	public static final int READ_TIMEOUT = 7000;

	public static final int CONNECTION_TIMEOUT = 7000;

	public static final boolean isDebugVersion = false;

	/**
	 * The servers the app talks to: its own backend's hosts and the social network's API.
	 */
	public static String appServerUrl = "https://get.app.example";
	public static String updatesServerUrl = "http://updates.example";
	public static String backupServerUrl = "https://backup.example";
	public static String invitesServerUrl = "http://api.invites.example";
	public static String facebookGraphUrl = "https://graph.facebook.com/";

	public static final String FacebookAppId = "YOUR_FACEBOOK_APP_ID";

	protected GoogleAnalyticsTracker tracker;

	private Tracker defaultTracker;

	public static final String[] facebookUserPermission = new String[] { "email", "publish_actions", "user_about_me",
			"user_activities", "user_birthday", "user_checkins", "user_events", "user_groups", "user_interests",
			"user_likes", "user_location", "user_notes", "user_photos", "user_questions", "user_relationship_details",
			"user_relationships", "user_religion_politics", "user_status", "user_subscriptions", "user_videos",
			"user_website", "user_work_history", "friends_about_me", "friends_activities", "friends_birthday",
			"friends_checkins", "friends_education_history", "friends_events", "friends_games_activity",
			"friends_groups", "friends_hometown", "friends_interests", "friends_likes", "friends_location",
			"friends_notes", "friends_photos", "friends_questions", "friends_relationship_details",
			"friends_relationships", "friends_religion_politics", "friends_status", "friends_subscriptions",
			"friends_videos", "friends_website", "friends_work_history", "create_event", "create_note", "export_stream",
			"manage_friendlists", "manage_notifications", "photo_upload", "publish_checkins", "publish_stream",
			"read_mailbox", "read_requests", "read_stream", "rsvp_event", "share_item", "status_update", "video_upload",
			"xmpp_login" };

	/**
	 * uses the tracking id to start tracking activities
	 * 
	 * @return the tracker with a new session started
	 */
	public GoogleAnalyticsTracker getGATracker() {
		// Every call starts a new session on the shared tracker and replaces the stored reference.
		// Call it once per session, not just to fetch the tracker.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(GA_API_KEY, GA_DISPATCH_INTERVAL, this);
		return tracker;
	}

	/**
	 * @return the analytics tracker shared by the activities of the web view version
	 */
	synchronized public Tracker getDefaultTracker() {
		if (defaultTracker == null) {
			defaultTracker = new Tracker();
		}
		return defaultTracker;
	}

	/**
	 * @return whether the all jobs updater task is running
	 */
	public boolean isAllJobsUpdaterTaskRunning() {
		return allJobsUpdaterTaskRunning;
	}

	/**
	 * Marks the all jobs updater task as running
	 */
	public void setAllJobsUpdaterTaskRunning() {
		// Setting and checking are separate calls, so callers must check
		// isAllJobsUpdaterTaskRunning first to avoid starting the task twice.
		this.allJobsUpdaterTaskRunning = true;
	}

	/**
	 * Marks the all jobs updater task as not running
	 */
	public void setAllJobsUpdaterTaskNotRunning() {
		this.allJobsUpdaterTaskRunning = false;
	}

	/**
	 * @return whether the cleaner task is running
	 */
	public boolean isCleanerTaskRunning() {
		return cleanerTaskRunning;
	}

	/**
	 * Marks the cleaner task as running
	 */
	public void setCleanerTaskRunning() {
		// Callers must check isCleanerTaskRunning first; this setter does not refuse a second
		// start.
		this.cleanerTaskRunning = true;
	}

	/**
	 * Marks the cleaner task as not running
	 */
	public void setCleanerTaskNotRunning() {
		this.cleanerTaskRunning = false;
	}

}
