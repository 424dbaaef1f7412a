/*
 * Drives the side menu and its lists, a profile's stream, starring and search against the server
 * data. open climbs from the matched text to its list row, taps it and returns the activity it
 * started. position scans the adapter's rows by name, and rebound checks that a reused row drops
 * the previous profile's picture. Starred profiles are checked through the configuration backup
 * the server keeps for user 100.
 */
package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.SearchResultsActivity;
import am.ostre.Activity.ShowProfilePostsActivity;
import am.ostre.Activity.Menu.MenuActivity;
import am.ostre.Activity.Menu.MenuFriendsActivity;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Side menu, friends/groups/pages/starred lists, a profile's stream with its star, and search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a profile's header picture is shown with setImageURI
public class MenuTest extends ServerTestCase {

	/** Taps the row (or the menu entry) showing this text and returns the screen it opens. */
	private static <T extends Activity> T open(ListActivity list, String text) throws Exception {
		View view = find(list.getWindow().getDecorView(), text);
		while (view.getParent() != list.getListView()) view = (View) view.getParent();
		int position = list.getListView().getPositionForView(view);
		// A row with its own click listener handles the tap; otherwise the list's item click fires
		// with the row's position and id, as a touch would.
		if (!view.performClick()) list.getListView().performItemClick(view, position, list.getListView().getItemIdAtPosition(position));
		return next(list);
	}

	private static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	private String backup() throws Exception {
		// The configuration JSON backed up for user 100; star changes show up here once the
		// started services have run.
		return (String) server.sql("SELECT configuration FROM app_user WHERE uid = '100'").get(0).get("configuration");
	}

	@Test
	public void menuListsFriendsGroupsAndPagesFromTheServer() throws Exception {
		signedUpHome();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home, "Menu");
		MenuActivity menu = next(home);
		ListActivity friends = open(menu, "Friends");
		assertTrue(shows(friends, "Giulia Verdi") && shows(friends, "Luca Neri") && shows(friends, "Marco Bianchi"));
		assertTrue(shows(open(menu, "Groups"), "Climbing Club"));
		assertTrue(shows(open(menu, "Pages"), "City Library"));
	}

	@Test
	public void starredProfileIsListedAndBackedUp() throws Exception {
		signedUpHome();
		// Seconds since the epoch, the unit the stream rows use, so this post is the newest.
		long now = System.currentTimeMillis() / 1000;
		server.sql("INSERT INTO stream (post_id, source_id, updated_time, created_time, actor_id, message, type, filter_key)"
				+ " VALUES ('101_2', '101', ?, ?, '102', 'Happy birthday Marco!', 46, '')", now, now);
		ActivityController<MenuFriendsActivity> friends = Robolectric.buildActivity(MenuFriendsActivity.class).setup();
		ShowProfilePostsActivity profile = open(friends.get(), "Marco Bianchi");
		// Runs the services the profile screen started, so its posts are fetched before the
		// checks.
		runStartedServices();
		click(profile, "oStream"); // the logo scrolls up to the new post
		assertTrue(shows(profile, "Happy birthday Marco!"));

		// The first tap stars the profile, and the backup must then hold profile id 101.
		profile.findViewById(R.id.staraction).performClick();
		runStartedServices();
		assertTrue(backup().contains("\"profileId\":\"101\""));
		friends.pause().resume(); // back to the list
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The menu entry with this text must list the starred friend.
		assertTrue(shows(open(menu, "All synchronized"), "Marco Bianchi"));

		// A second tap unstars the profile, and its id must leave the backup.
		profile.findViewById(R.id.staraction).performClick();
		runStartedServices();
		assertFalse(backup().contains("\"101\""));
	}

	@Test
	public void returningToTheMenuAndToAProfileKeepsTheirCursors() throws Exception {
		signedUpHome();
		ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
		restart(menu);
		// Restarting must leave exactly one managed cursor, not one more per restart.
		assertEquals(1, Shadows.shadowOf(menu.get()).getManagedCursors().size());
		// The profile screen, given the long extra profileId, must also survive a restart.
		restart(Robolectric.buildActivity(ShowProfilePostsActivity.class, new Intent().putExtra("profileId", 101L)).setup());
	}

	@Test
	public void aProfileScreenStartedWithNoProfileCloses() {
		// Without the profileId extra, the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(ShowProfilePostsActivity.class).setup().get().isFinishing());
	}

	@Test
	public void searchSuggestsProfilesAndOpensThem() throws Exception {
		signedUpHome();
		// The searchable the screens open, resolved from the manifest as the system does.
		PackageManager pm = app().getPackageManager();
		// Reads the default searchable activity named in the application's manifest meta-data,
		// then builds its SearchableInfo as the search framework would.
		String name = pm.getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app(),
				pm.getActivityInfo(new ComponentName(app(), name), PackageManager.GET_META_DATA), 0);
		// The prefix "mar" matches only Marco Bianchi. Column 1 holds the shown name and column 4
		// the suggestion's data, which becomes the intent data.
		Cursor suggestions = app().getSystemService(SearchManager.class).getSuggestions(searchable, "mar");
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Marco Bianchi", suggestions.getString(1));

		// Built the way a picked suggestion is delivered: the searchable's suggest action with the
		// suggestion's data, aimed at the search activity.
		Intent picked = new Intent(searchable.getSuggestIntentAction(), Uri.parse(suggestions.getString(4)));
		picked.setComponent(searchable.getSearchActivity());
		assertTrue(shows(next(Robolectric.buildActivity(SearchResultsActivity.class, picked).setup().get()), "Your friend"));

		Intent typed = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "li");
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, typed).setup().get();
		assertEquals(3, results.getListAdapter().getCount()); // Climbing Club, City Library, Giulia Verdi
		assertTrue(shows(open(results, "Climbing Club"), "A group you belong to"));
	}

	@Test
	public void recycledRowShowsOnlyItsOwnProfile() throws Exception {
		server.sql("UPDATE profile SET pic_square = ? WHERE id = '102'", "http://127.0.0.1:1/102.png"); // Giulia's picture does not download
		signedUpHome();
		// Only profile 101 gets a last update value; once its row is reused for Giulia, that text
		// must be empty.
		DbAccessor.getWriteDbHelper(app()).getDatabase().execSQL("UPDATE stream_setting SET last_update = 1000 WHERE id = '101'");
		ListActivity friends = Robolectric.buildActivity(MenuFriendsActivity.class).setup().get();
		View row = rebound(friends.getListAdapter());
		assertEquals("", row.<TextView>findViewById(R.id.menu_item_last_update).getText().toString());

		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "i")).setup().get();
		// The search results adapter must also replace the picture when a row is reused.
		rebound(results.getListAdapter());
	}

	/** Binds Marco Bianchi's row, then reuses its view for Giulia Verdi, whose picture is not cached. */
	private static View rebound(ListAdapter adapter) {
		// Bound with no convert view, then passed back as convertView for another position, as
		// list recycling does.
		View row = adapter.getView(position(adapter, "Marco Bianchi"), null, null);
		Object picture = row.<ImageView>findViewById(R.id.menu_item_pic).getDrawable();
		adapter.getView(position(adapter, "Giulia Verdi"), row, null);
		// Giulia's picture never downloads, so a drawable that is still the same object would mean
		// Marco's picture stayed on her row.
		assertNotSame(picture, row.<ImageView>findViewById(R.id.menu_item_pic).getDrawable());
		return row;
	}

	private static int position(ListAdapter adapter, String name) {
		// Stops only when the name is found, so the name must be in the adapter.
		for (int i = 0; ; i++) {
			TextView label = adapter.getView(i, null, null).findViewById(R.id.menu_item_name);
			if (label != null && name.contentEquals(label.getText())) return i;
		}
	}
}
