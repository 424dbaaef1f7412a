/*
 * Tests for the post and photo screens: liking, sharing, loading more comments, sending comments
 * with their status icon, and coming back to a screen. Most tests tap a view, check at once what
 * the screen shows, then run the started services so the queued job reaches the server, and
 * finally query the server's tables. The helpers at the bottom find views by text, tag or any
 * lookup, and scroll the screen's list until the view exists. They also read back the resource id
 * behind a drawable and a single value from the server.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.ShowNotificationsActivity;
import am.ostre.Activity.ShowPhotoActivity;
import am.ostre.Activity.ShowPostActivity;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.FacebookJob.FbPublishCommentJob;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PostScreensTest extends ServerTestCase {

	@Test
	public void likeAndUnlikeAPostFromHome() throws Exception {
		HomeActivity home = signedUpHome();
		// tap finds the row tagged with the post id and clicks the like button inside it; the
		// count on screen changes before any service runs.
		tap(home, R.id.likebutton, "101_1");
		shown(home, "3 likes");
		runStartedServices();
		// The likes column holds JSON; the sample's count of 2 rises to 3 with user_likes true.
		assertEquals("{\"count\":3,\"user_likes\":true}", serverValue("SELECT likes FROM stream WHERE post_id = '101_1'"));
		tap(home, R.id.likebutton, "101_1");
		shown(home, "2 likes");
		runStartedServices();
		assertEquals("{\"count\":2,\"user_likes\":false}", serverValue("SELECT likes FROM stream WHERE post_id = '101_1'"));
	}

	@Test
	public void sharingAPostPutsItsAttachmentOnTheUsersWall() throws Exception {
		HomeActivity home = signedUpHome();
		tap(home, R.id.share_button, "101_1");
		assertEquals("The post is being shared on your wall", ShadowToast.getTextOfLatestToast());
		runStartedServices();
		// The shared copy is the post whose actor and source are both the signed-up user 100.
		String shared = (String) serverValue("SELECT post_id FROM stream WHERE actor_id = '100' AND source_id = '100'");
		assertEquals("Summit", new JSONObject((String) serverValue("SELECT attachment FROM stream WHERE post_id = ?", shared)).get("name"));
		// The share is also stored in the app's own database, where getPost finds exactly one row
		// for it.
		assertEquals(1, FbPostDataSource.getPost(shared, DbAccessor.getReadDbHelper(app()).getDatabase()).getCount());
	}

	@Test
	public void aPostOpensWithItsCommentsAndLoadsMore() throws Exception {
		// Comments 2 to 10 get times just after now, rising with i, so they order after the
		// sample's one comment.
		for (int i = 2; i <= 10; i++) {
			server.sql("INSERT INTO comment (id, post_id, object_id, text, fromid, time) VALUES (?, '101_1', '', ?, '103', ?)",
					"101_1_" + i, "Comment " + i, System.currentTimeMillis() / 1000 + i);
		}
		// Changes only the count in the post's comments JSON from 1 to 10, so the post claims 10
		// comments while only one is stored with it.
		server.sql("UPDATE stream SET comments = REPLACE(comments, '\"count\":1', '\"count\":10') WHERE post_id = '101_1'");
		ShowPostActivity post = openPost("101_1");
		shown(post, "Beautiful!");
		shown(post, "Shown 1 on 10 comments");
		// shown returns the matching view, so it can be clicked directly; the 8 loaded take the
		// screen from 1 to 9 of 10.
		shown(post, "Load 8 more comments").performClick();
		shown(post, "Shown 9 on 10 comments");
	}

	@Test
	public void likesOnThePostScreen() throws Exception {
		ShowPostActivity post = openPost("101_1");
		tap(post, R.id.likebutton, "101_1");
		// The comment's like label sits in the view tagged with the comment id 101_1_1, not the
		// post id.
		tap(post, R.id.likeActionLabel, "101_1_1");
		shown(post, "3 likes");
		shown(post, "Unlike");
		runStartedServices();
		assertEquals("{\"count\":3,\"user_likes\":true}", serverValue("SELECT likes FROM stream WHERE post_id = '101_1'"));
		// For comments, user_likes is stored as the text "true" or "false", unlike the post's
		// JSON.
		assertEquals("true", serverValue("SELECT user_likes FROM comment WHERE id = '101_1_1'"));
		tap(post, R.id.likebutton, "101_1");
		tap(post, R.id.likeActionLabel, "101_1_1");
		shown(post, "2 likes");
		shown(post, "Like");
		runStartedServices();
		assertEquals("{\"count\":2,\"user_likes\":false}", serverValue("SELECT likes FROM stream WHERE post_id = '101_1'"));
		assertEquals("false", serverValue("SELECT user_likes FROM comment WHERE id = '101_1_1'"));
	}

	@Test
	public void returningToAPostTwiceKeepsItsCursorsAndOneBanner() throws Exception {
		signedUpHome();
		// Built straight from an intent with elementId, so the test keeps the controller that
		// restart needs.
		ActivityController<ShowPostActivity> post = Robolectric.buildActivity(ShowPostActivity.class, new Intent().putExtra("elementId", "101_1")).setup();
		restart(post);
		restart(post);
		assertEquals(1, post.get().<ViewGroup>findViewById(R.id.adsContainer).getChildCount());
	}

	@Test
	public void aCommentShowsAtOnceThenSent() throws Exception {
		ShowPostActivity post = openPost("101_1");
		comment(post, "Bread & cheese for the trip?");
		// The status is msg_sending while the send service has not run yet, and msg_sent once it
		// has.
		assertEquals(R.drawable.msg_sending, status(post, "Bread & cheese for the trip?"));
		runStartedServices();
		assertEquals(R.drawable.msg_sent, status(post, "Bread & cheese for the trip?"));
		assertEquals("100", serverValue("SELECT fromid FROM comment WHERE post_id = '101_1' AND text = ?", "Bread & cheese for the trip?"));
	}

	@Test
	public void aCommentThatCannotBeSentIsMarkedFailed() throws Exception {
		ShowPostActivity post = openPost("101_1");
		comment(post, "Lovely");
		// Stopping the server before the service runs makes the request fail, which must change
		// the icon to msg_error.
		server.stop(); // the network is gone when the comment is sent
		runStartedServices();
		assertEquals(R.drawable.msg_error, status(post, "Lovely"));
	}

	@Test
	public void aCommentReplyWithoutAnIdIsReportedFailed() throws Exception {
		// The job is built directly and fed a reply with code 200 but a body without an id, which
		// manageResult must still report as a failure.
		FbPublishCommentJob job = new FbPublishCommentJob("101_1", "101_1", "Lovely", "100", app());
		job.manageResult(new JSONObject().put("code", 200).put("body", "{}"), app());
		// Takes the first broadcast with the job's action; get throws if the job sent none.
		Intent sent = Shadows.shadowOf(app()).getBroadcastIntents().stream()
				.filter(intent -> intent.getAction().equals(job.getBroadcastAction())).findFirst().get();
		assertFalse(sent.getBooleanExtra("success", true));
	}

	@Test
	public void aPhotoOpensFromItsNotificationWithCommentsLikesAndNewComments() throws Exception {
		// An empty post_id with object_id 500 ties this comment to the photo rather than to a
		// post.
		server.sql("INSERT INTO comment (id, post_id, object_id, text, fromid, time) VALUES ('500_1', '', '500', 'Stunning', '102', 1)");
		server.sql("UPDATE photo SET comment_info = '{\"comment_count\":1}' WHERE object_id = '500'");
		HomeActivity home = signedUpHome();
		home.findViewById(R.id.notificationalert).performClick();
		ShowNotificationsActivity notifications = next(home);
		ListView list = notifications.getListView();
		View row = shown(notifications, "Giulia Verdi likes your photo.");
		// Clicks through the ListView at the row's own position, as a tap on that row does.
		list.performItemClick(row, list.getPositionForView(row), 0);
		ShowPhotoActivity photo = next(notifications);
		runStartedServices();
		shown(photo, "Stunning");
		// -1 instead of a resource id means the image is a decoded bitmap and not a placeholder
		// resource.
		assertEquals(-1, drawable(shown(photo, root -> root.findViewById(R.id.attachment_photo_big)))); // the downloaded picture
		tap(photo, R.id.likebutton, "500");
		shown(photo, "1 likes");
		runStartedServices();
		// For photos, like_info stores user_likes as 1 or 0 and like_count as a number.
		assertEquals("{\"like_count\":1,\"user_likes\":1}", serverValue("SELECT like_info FROM photo WHERE object_id = '500'"));
		tap(photo, R.id.likebutton, "500");
		runStartedServices();
		assertEquals("{\"like_count\":0,\"user_likes\":0}", serverValue("SELECT like_info FROM photo WHERE object_id = '500'"));
		comment(photo, "Wow");
		runStartedServices();
		assertEquals(R.drawable.msg_sent, status(photo, "Wow"));
		// The comment sent from the photo screen is stored against the photo's object id 500.
		assertEquals("500", serverValue("SELECT object_id FROM comment WHERE text = 'Wow'"));
	}

	/** Opens the post from Home, as a tap on its text does, and lets it load. */
	private ShowPostActivity openPost(String postId) throws Exception {
		// Each call signs up a new user, so it suits tests that open a single post.
		HomeActivity home = signedUpHome();
		tap(home, R.id.message, postId);
		ShowPostActivity post = next(home);
		runStartedServices();
		return post;
	}

	private static void comment(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.textField)).setText(text);
		// click finds the send button by its text "Send" in the visible views.
		click(screen, "Send");
	}

	/** The drawable of the sent status shown beside the comment with this text. */
	private static int status(Activity screen, String comment) {
		// The sent-status icon is a sibling of the comment's text, so it is looked up in the text
		// view's parent.
		return drawable(((View) shown(screen, comment).getParent()).findViewById(R.id.sent_status));
	}

	private static int drawable(View image) {
		// getCreatedFromResId maps the drawable back to the resource it was inflated from.
		return Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private Object serverValue(String query, Object... values) throws Exception {
		// Returns the first column of the first row; with no rows, get(0) throws.
		return server.sql(query, values).get(0).values().iterator().next();
	}

	/** Taps the view with this id in the one carrying this tag (a post, comment or photo id). */
	private static void tap(Activity screen, int id, Object tag) {
		// The tag is found through shown, so a row that is off screen is scrolled into view before
		// the child with the id is clicked.
		shown(screen, root -> root.findViewWithTag(tag)).findViewById(id).performClick();
		idle();
	}

	private static View shown(Activity screen, String text) {
		return shown(screen, root -> find(root, text));
	}

	/** The view the lookup finds on the screen, scrolling its list to it as a user does. */
	private static View shown(Activity screen, Function<View, View> lookup) {
		// The screen must have an android.R.id.list; without one the lookup can only succeed on
		// the first pass.
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The lookup runs once before any scrolling, then again after selecting each position.
		// With 3 rows it is tried 4 times, after positions 0, 1 and 2, and position 3 ends the
		// loop with an AssertionError.
		for (int position = 0; ; position++) {
			idle();
			View found = lookup.apply(screen.getWindow().getDecorView());
			if (found != null) return found;
			if (position >= list.getCount()) throw new AssertionError("not shown on " + screen.getClass().getSimpleName());
			list.setSelection(position);
		}
	}
}
