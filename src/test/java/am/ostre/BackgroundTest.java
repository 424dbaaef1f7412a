/*
 * Runs the app's background work end to end against the server from ServerTestCase. It covers
 * alarms armed at boot, the updater and cleaner alarms firing, the release check on resuming home,
 * and the push registration id reaching the backend. Each test first signs up through the real
 * screens, then drives broadcasts and alarms through Robolectric's shadows. It runs the services
 * they start and checks the local tables and the server rows afterward.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.MustUpdateActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Receiver.CleanerAlarmReceiver;
import am.ostre.Receiver.UpdateAlarmReceiver;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class BackgroundTest extends ServerTestCase {

	/**
	 * Starts HomeActivity as the launcher would and takes it to the resumed state.
	 */
	private static ActivityController<HomeActivity> launch() {
		return Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	/** The real sign-up, as SignUpTest runs it, from the welcome screen to the showcase. */
	private static void signUp(Activity welcome) throws Exception {
		next(connect(welcome));
		// Forgets the services that sign-up started, so later assertions see only those started by
		// the test's own broadcasts.
		shadowOf(app()).clearStartedServices();
	}

	/** Fires the scheduled alarm aimed at the given receiver and runs the services it starts. */
	private static void fire(Class<?> receiver) throws Exception {
		// Alarms are matched by the receiver class in their pending intent's saved intent; every
		// alarm aimed at that receiver is sent, not just the first.
		for (ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				alarm.operation.send();
		runStartedServices();
	}

	private static long rows(String table) {
		return DatabaseUtils.queryNumEntries(DbAccessor.getReadDbHelper(app()).getDatabase(), table);
	}

	@Test
	public void bootArmsTheUpdateAlarm() throws Exception {
		signUp(welcome());
		app().getSystemService(AlarmManager.class).cancelAll(); // alarms do not survive a reboot
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// After the cancel, the first scheduled alarm is the one the boot broadcast armed; its
		// interval of 5 * 60 * 1000 is 300000 ms.
		ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
		assertEquals(5 * 60 * 1000L, alarm.getIntervalMs());
		alarm.operation.send();
		idle();
		assertEquals(AllJobsUpdaterService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void cleanerRefreshesConnectionsAndCleansOldRows() throws Exception {
		signUp(welcome());
		// Ten old notifications. The update stores 12 rows locally (these 10 plus 2 others), and
		// the cleaner then cuts them to 10.
		server.sql("INSERT INTO notification SELECT 'n' || X, '100', '101', X, X, 'Old', '', '', 0, 0, 0, '101_1', 'stream', ? FROM SYSTEM_RANGE(1, 10)",
				server.url() + "/pictures/icon.png");
		// 97 old news-feed posts. With the others, the update stores 101, one over the 100 the
		// cleaner keeps, so exactly one row is removed.
		server.sql("INSERT INTO stream (post_id, source_id, updated_time, created_time, actor_id, message, type, filter_key)"
				+ " SELECT '101_old' || X, '101', X, X, '101', 'Old', 46, 'nf_100' FROM SYSTEM_RANGE(1, 97)");
		fire(UpdateAlarmReceiver.class);
		assertEquals(12, rows("fbnotification"));
		assertEquals(101, rows("fbpost"));
		fire(CleanerAlarmReceiver.class);
		assertEquals(10, rows("fbnotification")); // the newest 10 are kept
		assertEquals(100, rows("fbpost")); // the newest 100 of the news feed are kept
		assertEquals(7, rows("stream_setting")); // news, notifications, the 3 friends, the group and the page
		// Besides trimming, the cleaner completes the pending subscription setup and backs up an
		// empty configuration to the server.
		assertEquals(1, app().getSharedPreferences("ostream", 0).getInt("subscriptionSetup", 0));
		assertEquals("{\"starredProfiles\":[],\"settings\":{}}", server.sql("SELECT configuration FROM app_user").get(0).get("configuration"));
	}

	@Test
	public void newerServerVersionAsksForTheUpdate() throws Exception {
		signUp(welcome());
		server.sql("INSERT INTO app_release VALUES (?)", "2.0");
		ActivityController<HomeActivity> home = launch();
		runStartedServices(); // the cleaner, started because the subscription setup is pending
		// Pausing and resuming home runs the release check, which finds the newer server version
		// and opens MustUpdateActivity.
		home.pause().resume();
		MustUpdateActivity update = next(home.get());
		click(update, "Download update");
		assertEquals("http://get.downloads.example/downloadapk", shadowOf(update).getNextStartedActivity().getDataString());

		// Back to an older release: the same resume must start no activity.
		server.sql("UPDATE app_release SET version = ?", "1.0");
		home.pause().resume();
		idle();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void registrationIdFromTheBroadcastReachesTheBackend() throws Exception {
		// The registration broadcast arrives before sign-up and starts an activity that resumes
		// setup; signing up from there must carry the id to the server.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		idle();
		Intent resume = shadowOf(app()).getNextStartedActivity();
		signUp(Robolectric.buildActivity(SetupFacebookActivity.class, resume).setup().get());
		assertEquals("reg-1", server.sql("SELECT c2dmid FROM app_user").get(0).get("c2dmid"));
	}
}
