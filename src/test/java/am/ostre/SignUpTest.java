/*
 * Sign-up tests that go from the launcher through the welcome screen, Connect with Facebook and
 * registration, with the server set up in different ways. The cases are a normal sign-up that
 * reaches Home through the showcase, the /me call failing, the backend being unreachable, and a
 * configuration backed up earlier for the user. Each result is checked in the app's shared
 * preferences, the server's tables or the screen that opens.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Activity.Setup.SetupShowcaseActivity;
import am.ostre.Activity.Setup.SetupUserRegistrationActivity;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.db.DbAccessor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends ServerTestCase {

	@Test
	public void newUserSignsUpAndReachesHome() throws Exception {
		SetupShowcaseActivity showcase = next(connect(welcome()));

		SharedPreferences prefs = app().getSharedPreferences("ostream", 0);
		// The logged-in user stored in preferences comes from the server's sample user 100.
		assertEquals("100", prefs.getString("loggedUserId", ""));
		assertEquals("Anna Rossi", prefs.getString("loggedUserName", ""));
		assertEquals("1990-05-17", prefs.getString("loggedBirthday", ""));
		assertEquals(1, prefs.getLong("setupCompleted", 0));
		assertEquals(1, server.sql("SELECT * FROM app_user WHERE uid = '100'").size());

		click(showcase, "Next step");
		click(showcase, "Next step");
		click(showcase, "OK, got it");
		click(showcase, "Start oStream");
		HomeActivity stream = next(showcase);
		// Passes when Home either has window focus or is not finishing.
		assertTrue(stream.hasWindowFocus() || !stream.isFinishing());
	}

	/** /me failing: back to the welcome screen. The backend down: the connection-error dialog; Retry with it back completes. */
	@Test
	public void meFailingGoesBackToWelcomeAndConnectionErrorRetries() throws Exception {
		// With no one in signed_in, the /me call fails and the app goes back to the welcome
		// screen.
		server.sql("DELETE FROM signed_in");
		SetupFacebookActivity welcome = next(connect(welcome()));
		assertNotNull(welcome.findViewById(R.id.welcomecontainer));
		// The default of 1 means a 0 here was really written.
		assertEquals(0, app().getSharedPreferences("ostream", 0).getLong("setupFacebookCompleted", 1));

		server.sql("INSERT INTO signed_in VALUES ('100')");
		// A port bound and then closed again has nothing listening, so requests to it are refused.
		ServerSocket free = new ServerSocket(0);
		OStreamApplication.appServerUrl = "http://127.0.0.1:" + free.getLocalPort();
		free.close();
		SetupUserRegistrationActivity registration = connect(welcome);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection error, please check your internet connection and retry", shadowOf(error).getMessage());
		// The server is pointed back before Retry, so the retried request reaches it.
		OStreamApplication.appServerUrl = server.url();
		assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Registration then leads to one more screen before the showcase, hence the two next
		// calls.
		assertTrue(next(next(registration)) instanceof SetupShowcaseActivity);
		assertEquals(1, app().getSharedPreferences("ostream", 0).getLong("setupCompleted", 0));
	}

	/** A configuration backed up earlier for this uid: settings come back at login, starred profiles once the cleaner has refreshed the connections. */
	@Test
	public void backedUpConfigurationIsRestored() throws Exception {
		// The configuration is stored as JSON in app_user for uid 100.
		server.sql("INSERT INTO app_user (uid, configuration) VALUES ('100', ?)",
				"{\"settings\":{\"vibration\":true,\"friends\":false},\"starredProfiles\":[{\"profileId\":\"102\"}]}");
		next(connect(welcome()));
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
		assertTrue(settings.getBoolean("vibration", false));
		assertFalse(settings.getBoolean("friends", true));

		runStartedServices();
		// The starred profile is only present after the started services have run.
		Cursor starred = StreamSettingDataSource.getStarred(DbAccessor.getReadDbHelper(app()).getDatabase(), 0);
		assertTrue(starred.moveToFirst());
		assertEquals("102", starred.getString(starred.getColumnIndex("_id")));
		assertEquals(1, starred.getCount());
		// tmpConfiguration reads as empty once the restore is done.
		assertEquals("", app().getSharedPreferences("ostream", 0).getString("tmpConfiguration", ""));
	}
}
