/*
 * Tests how MainActivity starts: the web view loading its site, the screen view sent to the
 * tracker and back finishing the screen. It also covers the permission walk: each permission the
 * user refused before gets a snackbar, Ok requests it, and a grant moves on to the next one.
 * Requests and answers are read and faked through the intent the platform uses for permission
 * requests.
 */
package am.ostre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MainActivityTest extends ServerTestCase {
	/**
	 * Extra key holding the permission names in that request intent; grant reuses it for the faked
	 * result.
	 */
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	@Test
	public void startShowsTheSiteAndBackFinishes() {
		MainActivity main = launch().setup().get();
		idle();
		assertEquals("https://www.facebook.com", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
		// The application's tracker must have recorded exactly one screen view, under this name.
		assertEquals(Arrays.asList("FBH2~MainActivity"), ((OStreamApplication) app()).getDefaultTracker().sentScreens);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** A user who denied them before: each missing one shows its snackbar; Ok asks for it; a grant moves on. */
	@Test
	public void grantedPermissionMovesOnToTheNext() {
		for (String permission : new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS })
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		MainActivity main = launch().setup().get();
		idle();
		assertNotNull(find(main.getWindow().getDecorView(), "Test continue oStream needs access to your accounts"));
		click(main, "Ok");
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The first snackbar is for accounts, and its Ok requests that single permission.
		assertArrayEquals(new String[] { Manifest.permission.GET_ACCOUNTS }, request.intent.getStringArrayExtra(NAMES));

		grant(main, request, Manifest.permission.GET_ACCOUNTS);
		// After the grant, the walk moves on to fine location.
		assertNotNull(find(main.getWindow().getDecorView(), "To continue oStream needs access to your fine location"));
		click(main, "Ok");
		request = shadowOf(main).getNextStartedActivityForResult();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.intent.getStringArrayExtra(NAMES));
	}

	private static ActivityController<MainActivity> launch() {
		// Returned without setup, so each test chooses when the lifecycle runs.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The user allows the permission in the system's dialog. */
	private static void grant(Activity activity, IntentForResult request, String permission) {
		// The shadow app holds the permission too, so later permission checks see it granted, not
		// only the returned result.
		shadowOf(app()).grantPermissions(permission);
		Intent result = new Intent().putExtra(NAMES, new String[] { permission })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED });
		// Delivers the result to the activity as the platform's permission dialog would.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();
	}
}
