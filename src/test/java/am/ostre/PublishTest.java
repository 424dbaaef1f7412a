/*
 * Tests for the publish screen, opened from a feed's Publish button. They publish a text status
 * from Home and a text with a photo on a profile's wall, and check that an empty message is
 * refused. After publishing, the started services run, the server's stream and photo tables are
 * queried, and then the feed's adapter is searched by message. Each adapter item is a cursor, so
 * the listed post's _id can be compared with the server's post_id. Native graphics lets bitmaps
 * encode to real PNG bytes and decode back with their pixels.
 */
package am.ostre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.OstreamFeedActivityAbstract;
import am.ostre.Activity.PublishActivity;
import am.ostre.Activity.ShowProfilePostsActivity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest extends ServerTestCase {

	/**
	 * Only fills in the text; the caller clicks the publish screen's own Publish or adds a photo
	 * first.
	 */
	private PublishActivity write(Activity feed, String message) throws Exception {
		click(feed, "Publish");
		PublishActivity publisher = next(feed);
		((EditText) publisher.findViewById(R.id.textField)).setText(message);
		return publisher;
	}

	/** The list position of the post with this message, or -1. */
	private static int position(OstreamFeedActivityAbstract feed, String message) {
		// The adapter is null until the feed has loaded, so the loop then ends at once and -1 is
		// returned.
		ListAdapter posts = feed.getListAdapter();
		for (int i = 0; posts != null && i < posts.getCount(); i++) {
			Cursor post = (Cursor) posts.getItem(i);
			// Each item is a cursor moved to row i; a null message never equals the wanted one.
			if (message.equals(post.getString(post.getColumnIndex("message")))) return i;
		}
		return -1;
	}

	/** The id of the listed post with this message, or null. */
	private static String listed(OstreamFeedActivityAbstract feed, String message) {
		int position = position(feed, message);
		if (position < 0) return null;
		Cursor post = (Cursor) feed.getListAdapter().getItem(position);
		// _id holds the post id that the server gives in post_id.
		return post.getString(post.getColumnIndex("_id"));
	}

	@Test
	public void publishesAStatusFromHome() throws Exception {
		HomeActivity home = signedUpHome();
		// The & and % check that the text reaches the server unchanged.
		click(write(home, "Fish & chips at 8, 100% fresh"), "Publish");
		runStartedServices();
		List<Map<String, Object>> posts = server.sql("SELECT post_id FROM stream WHERE source_id = '100' AND message = ?", "Fish & chips at 8, 100% fresh");
		assertEquals(1, posts.size());

		// the menu key opens the options menu, then Refresh syncs the feed
		KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// A down event followed by its up copy makes one key press, which opens the options menu.
		home.getWindow().getDecorView().dispatchKeyEvent(menuKey);
		home.getWindow().getDecorView().dispatchKeyEvent(KeyEvent.changeAction(menuKey, KeyEvent.ACTION_UP));
		Shadows.shadowOf(home).clickMenuItem(R.id.refresh);
		runStartedServices();
		assertEquals(posts.get(0).get("post_id"), listed(home, "Fish & chips at 8, 100% fresh"));
	}

	@Test
	public void publishesAPhotoOnAProfilesWall() throws Exception {
		signedUpHome();
		// The wall is opened directly for profile 101, with the id given as a long extra.
		ShowProfilePostsActivity wall = Robolectric.buildActivity(ShowProfilePostsActivity.class,
				new Intent(app(), ShowProfilePostsActivity.class).putExtra("profileId", 101L)).setup().get();
		runStartedServices();
		PublishActivity publisher = write(wall, "At the crag");
		// Photo asks for a picture with startActivityForResult; receiveResult below answers that
		// request.
		click(publisher, "Photo");
		File png = new File(app().getCacheDir(), "crag.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// An 8 by 8 picture in one colour, so any decoded pixel can be checked.
			Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.rgb(200, 40, 40));
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returns the file URI with RESULT_OK to the request Photo made, as a chosen picture
		// would.
		Shadows.shadowOf(publisher).receiveResult(Shadows.shadowOf(publisher).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		click(publisher, "Publish");
		runStartedServices();

		// Finds the upload by joining each photo to the picture whose path ends its src_big, then
		// compares its bytes with the file's.
		List<Map<String, Object>> photos = server.sql("SELECT content FROM photo JOIN picture ON src_big LIKE CONCAT('%', path) WHERE caption = ? AND owner = '100'", "At the crag");
		assertArrayEquals(Files.readAllBytes(png.toPath()), (byte[]) photos.get(0).get("content"));
		// The post lands on wall 101 as its source, although user 100 wrote it.
		List<Map<String, Object>> posts = server.sql("SELECT post_id FROM stream WHERE source_id = '101' AND message = ?", "At the crag");
		assertEquals(1, posts.size());
		assertEquals(posts.get(0).get("post_id"), listed(wall, "At the crag"));

		// the wall's row for the post shows the uploaded picture
		ImageView shown = wall.getListAdapter().getView(position(wall, "At the crag"), null, wall.getListView()).findViewById(R.id.attachment_photo_big);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(Color.rgb(200, 40, 40), ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void anEmptyMessagePublishesNothing() throws Exception {
		HomeActivity home = signedUpHome();
		long before = server.sql("SELECT post_id FROM stream").size();
		PublishActivity publisher = write(home, "  ");
		click(publisher, "Publish");
		runStartedServices();
		// A message of only spaces is refused with this toast and must add no row to the server's
		// stream.
		assertEquals("Write something to publish first", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.sql("SELECT post_id FROM stream").size());
	}
}
