/*
 * Covers the invitation flow against the server. It checks picking friends and sending
 * invitations, a friend's own login redeeming one, and the stars counting accepted invitations. It
 * also checks that ten redeemed invitations unlock premium and remove the ad banner. Invitations
 * reach the server through a background task, so one test holds those tasks back to check the
 * timing.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;

import am.ostre.Activity.InviteActivity;
import am.ostre.Activity.InviteIntroActivity;
import am.ostre.CursorAdapter.InviteFriendCursorAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class InviteTest extends ServerTestCase {

	/**
	 * Opens the invite screen the way a user does, through the intro screen's button.
	 */
	private InviteActivity openInvite() throws Exception {
		InviteIntroActivity intro = Robolectric.buildActivity(InviteIntroActivity.class).setup().get();
		click(intro, "Invite friends");
		return next(intro);
	}

	/** A friend signs up to the app on their own phone. */
	private void logIn(String uid) throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/android/login.php").openConnection();
		login.setDoOutput(true);
		// Posts the uid as a form body; opening and closing the response sends the request and
		// waits for the server to handle it.
		login.getOutputStream().write(("uid=" + uid).getBytes("UTF-8"));
		login.getInputStream().close();
	}

	private static int ads(Activity feed) {
		return ((ViewGroup) feed.findViewById(R.id.adsContainer)).getChildCount();
	}

	@Test
	public void invitedFriendsAreStoredAndOneRedeems() throws Exception {
		signedUpHome();
		InviteActivity invite = openInvite();
		// a tap on a friend's row ticks it
		((View) find(invite.getWindow().getDecorView(), "Marco Bianchi").getParent()).performClick();
		((View) find(invite.getWindow().getDecorView(), "Giulia Verdi").getParent()).performClick();
		// the tap only hands the request to a background task; the server has it once that runs
		List<Runnable> background = new ArrayList<>();
		// AsyncTasks now queue their work in the list instead of running it, so the check below
		// can see that the server has nothing yet.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		click(invite, "Send invitations");
		assertEquals(0, server.sql("SELECT invited FROM invitation WHERE uid = '100'").size());
		// Back to immediate execution before the queued tasks run, so any task they start also
		// runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		background.forEach(Runnable::run);
		assertEquals(2, server.sql("SELECT invited FROM invitation WHERE uid = '100' AND invited IN ('101', '102')").size());

		logIn("101");
		// Reopening the invite screen rereads the statuses: 101 logged in and so redeemed, 102
		// only invited, 103 never invited.
		InviteFriendCursorAdapter friends = (InviteFriendCursorAdapter) ((InviteActivity) next(invite)).getListAdapter();
		assertEquals(InviteFriendCursorAdapter.FRIEND_STATUS_INVITATION_REDEMEED, friends.getFriendStatus("101"));
		assertEquals(InviteFriendCursorAdapter.FRIEND_STATUS_INVITATION_SENT, friends.getFriendStatus("102"));
		assertEquals(InviteFriendCursorAdapter.FRIEND_STATUS_NULL, friends.getFriendStatus("103"));

		// leaving the screen and coming back keeps ten stars, one accepted
		ViewGroup stars = Robolectric.buildActivity(InviteActivity.class).setup().pause().resume().get().findViewById(R.id.starContainer);
		idle();
		int accepted = 0;
		for (int i = 0; i < stars.getChildCount(); i++) {
			// A star counts as accepted when its drawable was created from the inviteaccepted
			// resource.
			if (Shadows.shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.inviteaccepted) accepted++;
		}
		assertEquals(10, stars.getChildCount());
		assertEquals(1, accepted);
	}

	@Test
	public void tenRedeemedInvitationsEarnPremium() throws Exception {
		assertEquals(1, ads(signedUpHome()));
		// Ten invitations from user 100, to uids 1000 to 1009, each redeemed by its own login.
		for (int uid = 1000; uid < 1010; uid++) {
			server.sql("INSERT INTO invitation VALUES ('100', ?, 0)", String.valueOf(uid));
			logIn(String.valueOf(uid));
		}
		InviteActivity invite = openInvite();
		// With ten redemptions, opening the invite screen shows the premium offer dialog.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Get oStream Premium", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, app().getSharedPreferences("ostream", 0).getInt("premium", 0));
		// The screen shown after accepting the offer has no banner.
		assertEquals(0, ads(next(invite)));
	}
}
