/*
 * Robolectric tests for the notifications list, its rows, the status-bar notification and the
 * options menu, run against the replacement server that ServerTestCase starts. Each test signs up
 * a new user to reach Home, then opens the notifications screen with the title-bar button or uses
 * the menu. It then runs the services the screens started, so data is fetched from the server or
 * sent to it before anything is asserted. The two static helpers, openNotifications and menu, copy
 * the user's gestures and leave the app in the state the system would.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.SettingsActivity;
import am.ostre.Activity.ShowNotificationsActivity;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class NotificationsTest extends ServerTestCase {

	/** Opens the notifications from the title bar's notification button. */
	static ActivityController<ShowNotificationsActivity> openNotifications(Activity from) {
		// The click only records the started intent, so it must come before the next line, which
		// builds the screen from that recorded intent.
		from.findViewById(R.id.notificationalert).performClick();
		return Robolectric.buildActivity(ShowNotificationsActivity.class, Shadows.shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Opens the options menu, as the menu key does, and picks an item. */
	static void menu(Activity activity, int item) {
		// The menu has to be created before clickMenuItem can find the item id; the idle
		// afterwards runs whatever the item's handler posted.
		activity.onCreateOptionsMenu(new RoboMenu(activity));
		Shadows.shadowOf(activity).clickMenuItem(item);
		idle();
	}

	@Test
	public void notificationsAreFetchedListedAndOpeningOneMarksItRead() throws Exception {
		HomeActivity home = signedUpHome();
		// notifications last polled long ago, the news feed just now: opening the list fetches them
		DbAccessor.getWriteDbHelper(app()).getDatabase().execSQL("UPDATE stream_setting SET last_polling = 0 WHERE type = 'NOTIFICATION'");
		// With the two notifications that the sample data lists, this third row gives the count of
		// 3 asserted below.
		server.sql("INSERT INTO notification VALUES ('902', '100', '103', 1, 1, 'Luca Neri likes your post.', '', '', 0, 0, 0, '101_1', 'stream', ?)", server.url() + "/pictures/icon.png");
		ActivityController<ShowNotificationsActivity> screen = openNotifications(home);
		// The fetch that opening the list started only runs here, so the count below is taken
		// after the server's rows have arrived.
		runStartedServices();
		ListView list = screen.get().getListView();
		assertEquals(3, list.getCount());

		// Row 1 opens the post 101_1 and row 0 opens element 500; each tap is checked through the
		// intent of the activity it started.
		Shadows.shadowOf(list).performItemClick(1);
		Activity post = next(screen.get());
		assertEquals("ShowPostActivity", post.getClass().getSimpleName());
		assertEquals("101_1", post.getIntent().getStringExtra("elementId"));
		Shadows.shadowOf(list).performItemClick(0);
		assertEquals("500", next(screen.get()).getIntent().getStringExtra("elementId"));

		// Pausing the screen starts the service that reports the read notifications, and only
		// after it runs does the server's copy of 900 change.
		screen.pause();
		runStartedServices();
		// String.valueOf lets the check pass whatever Java type the server returns for the column.
		assertEquals("0", String.valueOf(server.sql("SELECT is_unread FROM notification WHERE notification_id = '900'").get(0).get("is_unread")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as on a phone
	public void rowOfANotificationWithoutIconOrNamedSenderShowsNeither() throws Exception {
		HomeActivity home = signedUpHome();
		DbAccessor.getWriteDbHelper(app()).getDatabase().execSQL("UPDATE stream_setting SET last_polling = 0 WHERE type = 'NOTIFICATION'");
		server.sql("INSERT INTO notification VALUES ('902', '100', '103', 1, 1, 'Climbing Club has a new post.', '', '', 0, 0, 0, '101_1', 'stream', ?)", server.url() + "/icons/missing.png"); // an icon that does not download
		ListView list = openNotifications(home).get().getListView();
		runStartedServices();
		assertEquals(3, list.getCount());

		// A null convertView makes the adapter inflate a fresh row, which is then bound to the
		// newest notification.
		View row = list.getAdapter().getView(0, null, list); // the newest, with its icon
		assertNotNull(row.<ImageView>findViewById(R.id.notification_icon).getDrawable());
		// Passing the same row back as convertView makes the adapter rebind it, so the checks
		// below prove that the icon and the bold sender from the previous notification are
		// cleared, not left behind.
		list.getAdapter().getView(2, row, list); // the row reused for 902, from Luca Neri
		assertNull(row.<ImageView>findViewById(R.id.notification_icon).getDrawable());
		Spanned title = (Spanned) row.<TextView>findViewById(R.id.title).getText();
		// Every bold span must end at 0, meaning no sender name is bold; a title with no spans
		// passes too.
		for (StyleSpan bold : title.getSpans(0, title.length(), StyleSpan.class)) assertEquals(0, title.getSpanEnd(bold));
	}

	@Test
	public void returningToTheNotificationsTwiceKeepsTheirCursorsAndOneBanner() throws Exception {
		ActivityController<ShowNotificationsActivity> screen = openNotifications(signedUpHome());
		// Each restart requeries the managed cursors and throws if one was closed; a second
		// restart catches a cursor closed by the first.
		restart(screen);
		restart(screen);
		// One child means that coming back did not add another ad banner.
		assertEquals(1, screen.get().<ViewGroup>findViewById(R.id.adsContainer).getChildCount());
	}

	@Test
	public void newNotificationVibratesOnlyOnceEnabledInSettings() throws Exception {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShowNotificationsActivity screen = openNotifications(signedUpHome()).get();
		// Nothing is posted to the status bar before settings are changed.
		assertEquals(0, Shadows.shadowOf(manager).size());

		menu(screen, R.id.settings);
		SettingsActivity settings = next(screen);
		// Taps the first two settings rows; the vibration default asserted below depends on what
		// these taps turn on.
		Shadows.shadowOf(settings.getListView()).performItemClick(0);
		Shadows.shadowOf(settings.getListView()).performItemClick(1);
		// an id as the service gives it, beyond an int
		server.sql("INSERT INTO notification VALUES ('20134567890123', '100', '103', 1, 1, 'Luca Neri commented on your post.', '', '', 0, 1, 0, '101_1', 'stream', ?)", server.url() + "/pictures/icon.png");
		// Refresh starts the polling service, which finds the inserted notification with its id
		// longer than an int.
		menu(screen, R.id.refresh);
		runStartedServices();

		// Reads the notification posted with id 1.
		Notification shown = Shadows.shadowOf(manager).getNotification(1);
		assertEquals("There are 3 new notifications", Shadows.shadowOf(shown).getContentTitle());
		assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults);
	}

	@Test
	public void optionsMenuAboutRefreshAndSearch() throws Exception {
		HomeActivity home = signedUpHome();
		menu(home, R.id.about);
		assertEquals("oStream private beta - Alex Sample, Jordan Example, Casey Placeholder and Morgan Test", ShadowToast.getTextOfLatestToast());
		menu(home, R.id.refresh);
		runStartedServices();
		assertEquals("Stream update finished: there were no new posts", ShadowToast.getTextOfLatestToast());
		// Setting subscriptionSetup to 0 marks device setup as unfinished, which is what makes
		// search show its warning.
		app().getSharedPreferences("ostream", 0).edit().putInt("subscriptionSetup", 0).commit();
		menu(home, R.id.search);
		assertEquals("Setup on your device is not yet finished, search results could be incomplete", ShadowToast.getTextOfLatestToast());
	}
}
