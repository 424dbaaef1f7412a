package am.ostre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import am.ostre.Activity.HomeActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void freshInstallLandsOnWelcome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(SetupFacebookActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<SetupFacebookActivity> welcome = Robolectric.buildActivity(SetupFacebookActivity.class, next).setup();
		assertNotNull(welcome.get().findViewById(R.id.welcomecontainer));
	}
}
