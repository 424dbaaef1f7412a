/*
 * Base for the app tests. Before each test it starts a new replacement server loaded with the
 * sample data, points the app's static server URLs at it, runs AsyncTasks inline and drops any
 * database helper kept from an earlier test. The helpers do what the user and the system would.
 * They run the main looper's queue, run started services one after another, build the activity
 * that was started last, take a screen through stop and restart, and walk a new user from the
 * launcher to Home. Robolectric only records started services and activities, so tests call these
 * helpers after each action to make anything happen.
 */
package am.ostre;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Activity.Setup.SetupUserRegistrationActivity;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ReplacementServer;

/**
 * Runs the app against the replacement server, started on a free localhost port with the sample
 * data; the app's host settings point at it. Background tasks run at once, on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port; url() then gives the address it took.
		server = new ReplacementServer(0);
		server.load("stubs/server/data.sql");
		pointAppAt(server.url());
		// Every AsyncTask body then runs on the calling thread, so its result is there by the next
		// statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// each test is a new process for the app: no database helper kept from an earlier one
		DbAccessor.WriteDbHelper = null;
		DbAccessor.ReadDbHelper = null;
	}

	@After
	public void stopServer() {
		// JUnit runs this after every test, including failed ones, so the port does not stay
		// bound.
		server.stop();
	}

	/** The app's settings for its servers, as the start command sets them too. */
	public static void pointAppAt(String url) {
		// These are static fields, so they outlive a test; startServer sets them again each time.
		OStreamApplication.appServerUrl = url;
		OStreamApplication.updatesServerUrl = url;
		OStreamApplication.backupServerUrl = url;
		OStreamApplication.invitesServerUrl = url;
		OStreamApplication.facebookGraphUrl = url + "/";
		Facebook.graphBaseUrl = url + "/";
		Facebook.restBaseUrl = url + "/method/";
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs what is posted to the main thread. */
	protected static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service started so far, as the system would, until none is left. */
	@SuppressWarnings("unchecked")
	protected static void runStartedServices() throws Exception {
		idle();
		// Idling after each service lets the next getNextStartedService see what that service
		// posted or started. Services started by services are therefore run too, until none is
		// queued.
		for (Intent intent; (intent = Shadows.shadowOf(app()).getNextStartedService()) != null; idle()) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each intent gets a newly created service given start id 1; the service is never
			// destroyed.
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	/** The activity the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		idle();
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		// Activities started through the application context are recorded on the application's
		// shadow, not the activity's; if neither has one, the next line throws.
		if (intent == null) intent = Shadows.shadowOf(app()).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The user leaves the screen and comes back to it. On restart the system requeries each cursor
	 * the screen manages, and throws for one that was closed.
	 */
	protected static void restart(ActivityController<? extends Activity> screen) {
		// The cursors are requeried between restart and start, the point at which the system would
		// requery them.
		screen.pause().stop().restart();
		for (Cursor cursor : Shadows.shadowOf(screen.get()).getManagedCursors()) {
			if (!cursor.requery()) throw new IllegalStateException("trying to requery an already closed cursor " + cursor);
		}
		screen.start().resume();
		idle();
	}

	/** The launcher opens Home, which sends a new user to the welcome screen. */
	protected static SetupFacebookActivity welcome() throws Exception {
		// A plain ACTION_MAIN intent, as the launcher sends.
		return next(Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
	}

	/** Connect with Facebook, OK: the registration screen. */
	protected static SetupUserRegistrationActivity connect(Activity welcome) throws Exception {
		click(welcome, "Connect with Facebook");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return next(welcome);
	}

	/** A new user signs up from the launcher, the services the sign-up starts run, and Home opens. */
	protected static HomeActivity signedUpHome() throws Exception {
		// The showcase screen that registration opens is not used; Home is built afresh once the
		// sign-up services have run.
		next(connect(welcome()));
		runStartedServices();
		return Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Clicks the shown view with this text, as a user taps it. */
	protected static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
		view.performClick();
		idle();
	}

	protected static View find(View view, String text) {
		// A hidden view and everything under it are skipped, so only text a user could see
		// matches.
		if (view.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares with any CharSequence, styled text included; the first match
		// found depth first wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
