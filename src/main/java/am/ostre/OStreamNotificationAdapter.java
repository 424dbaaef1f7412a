/*
 * Decides whether to post a status-bar notification for one event, and builds it. The checks run
 * in order: a nonzero "setupCompleted" time in the "ostream" preferences, the master
 * "facebook_notifications" switch, then the switch for the event's type. Vibration and sound
 * defaults follow two more settings. With grouping on (the default), every notification uses
 * system id 1, and when more than one unread notification is stored, a single summary that opens
 * the notifications list is posted instead. Otherwise the type picks the screen to open: profile
 * posts for group, friend, page and event, a post for stream, a photo for photo.
 */
package am.ostre;

import am.ostre.Activity.ShowNotificationsActivity;
import am.ostre.Activity.ShowPhotoActivity;
import am.ostre.Activity.ShowPostActivity;
import am.ostre.Activity.ShowProfilePostsActivity;
import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.db.DbAccessor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class OStreamNotificationAdapter {
	private static final String DEBUG_TAG = "oStream notification";

	/**
	 * type must not be null because equals is called on it. id is used both as the
	 * "notificationId" extra and, through its hashCode, as the system id. objectId is a numeric
	 * profile id for profile types or an element id otherwise.
	 */
	public static void notification(Context context, String id, String contentTitle, String contentText, String type,
			String objectId) {
		SharedPreferences prefs = context.getSharedPreferences("ostream",
				Context.MODE_PRIVATE);
		// Zero is also the default, so a missing key counts as setup not completed.
		long setupCompleted = prefs.getLong("setupCompleted", 0);
		if (setupCompleted == 0) {
			Utility.Log.d(DEBUG_TAG, "Not firing notification because setup is not completed");
			return;
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// The master switch defaults to off, so nothing is posted until the user turns it on.
			boolean useNotifications = sharedPref.getBoolean("facebook_notifications", false);
			if (!useNotifications) {
				Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled them");
				return;
			} else {

				boolean vibrate = sharedPref.getBoolean("vibration", false);
				boolean sound = sharedPref.getBoolean("ringtone", false);

				// Each per-type switch defaults to on. A type not listed here passes every check,
				// but later matches no branch, so nothing is posted for it.
				if (type.equals("group") && !sharedPref.getBoolean("groups", true)) {
					Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled groups notifications");
				} else if (type.equals("friend") && !sharedPref.getBoolean("friends", true)) {
					Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled friends notifications");
				} else if (type.equals("page") && !sharedPref.getBoolean("pages", true)) {
					Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled pages notifications");
				} else if (type.equals("event") && !sharedPref.getBoolean("events", true)) {
					Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled events notifications");
				} else if (type.equals("stream") && !sharedPref.getBoolean("posts", true)) {
					Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled posts notifications");
				} else if (type.equals("photo") && !sharedPref.getBoolean("photos", true)) {
					Utility.Log.d(DEBUG_TAG, "not firing notification because user disabled photos notifications");
				} else {

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

					int icon = R.drawable.not_ico;
					CharSequence tickerText = contentText;
					long when = System.currentTimeMillis();
					NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

					nb.setSmallIcon(icon);
					nb.setWhen(when);
					nb.setTicker(tickerText);

					// The flags are OR'd when both are on; with neither, no defaults are set and
					// the notification is silent.
					if (vibrate && sound) {
						nb.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
					} else if (vibrate) {
						nb.setDefaults(Notification.DEFAULT_VIBRATE);
					} else if (sound) {
						nb.setDefaults(Notification.DEFAULT_SOUND);
					}

					// The built notification is then changed directly: each branch below sets its
					// content, intent and auto-cancel flag.
					Notification notification = nb.getNotification();

					// grouped notifications share one id, the intents keep the original one
					int notificationId = id.hashCode();
					// With grouping on, every post uses id 1 and replaces the one before it. With
					// 3 unread, the summary reads "There are 3 new notifications". With 0 or 1
					// unread, control falls through to the per-type branch, still under id 1.
					boolean userGroupsNotifications = sharedPref.getBoolean("group_notifications", true);
					if (userGroupsNotifications) {
						Utility.Log.d(DEBUG_TAG, "user wants to group notifications");
						notificationId = 1;

						int unreadNotifications = FbNotificationDataSource.getCountUnreadNotification(DbAccessor
								.getReadDbHelper(context).getDatabase());
						if (unreadNotifications > 1) {
							Utility.Log
									.d(DEBUG_TAG,
											"firing: user wants to group notifications and there is more then 1 notifications");
							Intent notificationIntent = new Intent(context, ShowNotificationsActivity.class);
							// The summary intent carries no extras, so it only opens the
							// notifications list.
							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
							notification.setLatestEventInfo(context, "There are " + unreadNotifications
									+ " new notifications", "", contentIntent);
							// Auto-cancel removes the notification when the user taps it.
							notification.flags |= Notification.FLAG_AUTO_CANCEL;

							mNotificationManager.notify(notificationId, notification);
							// Returning here keeps the per-type branch from posting a second
							// notification over the summary.
							return;
						}
					}
					if (type.equals("group") || type.equals("friend") || type.equals("page") || type.equals("event")) {

						Intent notificationIntent = new Intent(context, ShowProfilePostsActivity.class);
						// Long.parseLong throws NumberFormatException for a non-numeric objectId;
						// nothing catches it here, so nothing is posted.
						notificationIntent.putExtra("profileId", Long.parseLong(objectId));
						notificationIntent.putExtra("notificationId", id);
						// A unique action makes each intent unequal to earlier ones, so
						// getActivity with request code 0 creates a new PendingIntent instead of
						// reusing one with stale extras.
						notificationIntent.setAction("actionstring" + System.currentTimeMillis());

						Utility.Log.d(DEBUG_TAG, "notification fired to open profile with profileId " + objectId);

						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						// With grouping off, posting again with the same id string replaces that
						// notification, since both use the same hashCode.
						mNotificationManager.notify(notificationId, notification);

						Utility.Log.d(DEBUG_TAG, "notification fired to open post with profileId " + objectId);
					} else if (type.equals("stream")) {
						Intent notificationIntent = new Intent(context, ShowPostActivity.class);
						// Unlike the profile branch, the element id is passed on as a string
						// without parsing.
						notificationIntent.putExtra("elementId", objectId);
						notificationIntent.putExtra("notificationId", id);
						notificationIntent.setAction("actionstring" + System.currentTimeMillis());

						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						mNotificationManager.notify(notificationId, notification);
						Utility.Log.d(DEBUG_TAG, "notification fired to open post with profileId " + objectId);
					} else if (type.equals("photo")) {
						Intent notificationIntent = new Intent(context, ShowPhotoActivity.class);
						// The photo screen gets the same extras as the post screen: elementId and
						// the original notification id.
						notificationIntent.putExtra("elementId", objectId);
						notificationIntent.putExtra("notificationId", id);
						notificationIntent.setAction("actionstring" + System.currentTimeMillis());

						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						mNotificationManager.notify(notificationId, notification);
						Utility.Log.d(DEBUG_TAG, "notification to open photo with objectId" + objectId);
					}
				}
			}
		}
	}
}
