package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Activity.Setup.SetupShowcaseActivity;
import am.ostre.Activity.Setup.SetupUserRegistrationActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends ServerTestCase {

	@Test
	public void newUserSignsUpAndReachesHome() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		SetupFacebookActivity welcome = next(home);
		click(welcome, "Connect with Facebook");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SetupUserRegistrationActivity registration = next(welcome);
		SetupShowcaseActivity showcase = next(registration);

		SharedPreferences prefs = app().getSharedPreferences("ostream", 0);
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
		assertTrue(stream.hasWindowFocus() || !stream.isFinishing());
	}
}
