/*
 * Exercises the home news feed against the server. It covers the first update filling the list,
 * newer posts fetched by the options-menu refresh, older posts loaded at the end of the list and
 * pictures without external storage. It also checks how errors from the API or the network leave
 * the posts and the job queue. One test drives FacebookJobRunner directly on a hand-built queue
 * and checks its per-job result codes. Helpers read rows through the adapter's getView, so
 * assertions see what the list would show.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.ostre.Activity.HomeActivity;
import am.ostre.FacebookJob.FetchFbProfileJob;
import am.ostre.FacebookJob.SetNotificationAsReadJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.db.DbAccessor;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends ServerTestCase {

	@Test
	public void updaterFillsHomeWithTheNewsFeedAndRefreshFetchesAgain() throws Exception {
		HomeActivity home = signedUpHome();
		assertEquals("[Next meeting on Saturday at the gym, Back from the mountains, what a view!, "
				+ "Reading a great book this weekend, New opening hours from Monday]", messages(home).toString());
		// The second row's big attachment view must hold a decoded bitmap, so its picture was
		// downloaded and bound.
		assertTrue(row(home, 1).<ImageView>findViewById(R.id.attachment_photo_big).getDrawable() instanceof BitmapDrawable);

		// Age 0 makes this the newest post, so after the refresh it is first in the list and the
		// toast counts one new post.
		post("103_9", "Photo from the lake", 0, "{\"name\":\"Lake\",\"media\":[{\"src\":\"" + server.url() + "/pictures/lake_s.jpg\"}]}");
		refresh(home);
		assertEquals("Photo from the lake", messages(home).get(0));
		assertEquals("\u2191 1 new post", ShadowToast.getTextOfLatestToast());
		assertTrue(row(home, 0).<ImageView>findViewById(R.id.attachment_photo_big).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void feedShowsItsPicturesWithoutExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // no external files directory
		HomeActivity home = signedUpHome();
		assertEquals(4, messages(home).size());
		assertTrue(row(home, 1).<ImageView>findViewById(R.id.attachment_photo_big).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void scrollingToTheEndLoadsOlderPosts() throws Exception {
		// Ten posts aged 100001 to 100010 seconds, older than the other four. Home first shows 12
		// of the 14, and selecting the last shown row (index 11) loads the remaining two, with
		// post 10, the oldest, last.
		for (int i = 1; i <= 10; i++) post("103_" + i, "Older post " + i, 100000 + i, null);
		HomeActivity home = signedUpHome();
		assertEquals(12, messages(home).size());
		home.getListView().setSelection(11);
		idle();
		assertEquals(14, messages(home).size());
		assertEquals("Older post 10", messages(home).get(13));
	}

	@Test
	public void apiErrorLeavesThePostsAndQueueAsTheRunnerSays() throws Exception {
		HomeActivity home = signedUpHome();
		// Dropping the server's stream table makes the API answer with an error: a toast reports
		// the failure, the four posts stay, and the job leaves the queue instead of waiting for a
		// retry.
		server.sql("DROP TABLE stream");
		refresh(home);
		assertEquals("Stream update failed", ShadowToast.getTextOfLatestToast());
		assertEquals(4, messages(home).size());
		assertEquals(0, queued());

		// No answer at all is a system error: the job stays queued for the next run.
		Facebook.restBaseUrl = "http://127.0.0.1:1/method/";
		refresh(home);
		assertEquals(1, queued());
		assertEquals(4, messages(home).size());
	}

	@Test
	public void aPostAndCommentWithoutATimeLeaveTheRestOfTheFeed() throws Exception {
		// A post without updated or created time, whose only comment has a null time: the feed
		// must still show it with the other four, and the comment must be stored.
		server.sql("INSERT INTO stream (post_id, source_id, actor_id, message, comments, type, filter_key, permalink)"
				+ " VALUES ('103_8', '103', '103', 'No time on this one', ?, 46, 'nf_100', '')",
				"{\"count\":1,\"comment_list\":[{\"id\":\"103_8_1\",\"fromid\":\"102\",\"text\":\"When?\",\"time\":null}]}");
		HomeActivity home = signedUpHome();
		assertEquals(5, messages(home).size());
		assertEquals(1, DbAccessor.getReadDbHelper(app()).getDatabase().rawQuery("select _id from fbcomment where _id = '103_8_1'", null).getCount());
	}

	@Test
	public void runnerReportsEachBatchItemByItsCodeAndKeepsItAfterAnFqlError() throws Exception {
		// The runner reads the logged user id from preferences; dropping the server's profile
		// table makes the profile query fail.
		app().getSharedPreferences("ostream", 0).edit().putString("loggedUserId", "100").commit();
		server.sql("DROP TABLE profile");
		FacebookJobQueue<Long, FacebookJob> queue = new FacebookJobQueue<Long, FacebookJob>();
		queue.put(1L, new SetNotificationAsReadJob("900", app()));
		queue.put(2L, new SetNotificationAsReadJob("999", app()));
		queue.put(3L, new FetchFbProfileJob("101"));
		Facebook facebook = new Facebook("app");
		facebook.setAccessToken("token");
		// run maps each queue key to a code: here 0 for the success and 2 for both the failed
		// batch item and the failed query.
		HashMap<Long, Integer> result = new FacebookJobRunner(queue, facebook, app()).run();
		// 900 is marked read; 999 is unknown, so its batch item is a 404; the profile query fails
		assertEquals("{1=0, 2=2, 3=2}", result.toString());
	}

	@Test
	public void returningToHomeTwiceKeepsItsCursorsAndOneBanner() throws Exception {
		signedUpHome();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Two restarts must reuse the activity's cursors without error and must not add a second
		// banner to the ads container.
		restart(home);
		restart(home);
		assertEquals(1, home.get().<ViewGroup>findViewById(R.id.adsContainer).getChildCount());
	}

	@Test
	public void homeClosesOnReturnOnceTheSetupWasCleared() throws Exception {
		signedUpHome();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		Utility.deleteAllData(app(), false); // as the job runner does when the API refuses the token
		home.pause().resume();
		// With the setup data gone, resuming home must close it.
		assertTrue(home.get().isFinishing());
		home.pause();
	}

	private void post(String id, String message, int age, String attachment) throws Exception {
		// Seconds back from now, used for both updated and created time, so a larger age puts the
		// post further down the feed.
		long time = System.currentTimeMillis() / 1000 - age;
		server.sql("INSERT INTO stream (post_id, source_id, updated_time, created_time, actor_id, message, attachment, type, filter_key, permalink)"
				+ " VALUES (?, '103', ?, ?, '103', ?, ?, 46, 'nf_100', '')", id, time, time, message, attachment);
	}

	/** The options menu's "refresh", as a user picks it; the updater it starts runs. */
	private static void refresh(HomeActivity home) throws Exception {
		// Fires the menu item through the window as a tap would, then runs the updater it started,
		// so the list is current when this returns.
		home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
		runStartedServices();
	}

	private static int queued() {
		return DbAccessor.getReadDbHelper(app()).getDatabase().rawQuery("select _id from jobqueue", null).getCount();
	}

	/** The row the list shows at this position. */
	private static View row(HomeActivity home, int position) {
		ListView list = home.getListView();
		// A null convertView makes the adapter build a fresh view, so each row is bound anew from
		// the cursor.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> messages(HomeActivity home) {
		List<String> messages = new ArrayList<String>();
		// Loops to getCount, so rows loaded later by scrolling are included.
		for (int i = 0; i < home.getListView().getCount(); i++) {
			messages.add(row(home, i).<TextView>findViewById(R.id.message).getText().toString());
		}
		return messages;
	}
}
