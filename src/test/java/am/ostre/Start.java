/*
 * Finds the launcher activity whose class name ends with the wanted simple name and builds it with
 * a new-task launcher intent. It then follows each started intent that names a component, and
 * prints the class of the last screen with its visible, non-empty texts, depth first.
 */
package am.ostre;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The start command (README): starts the replacement server with the sample data, points the app at
 * it, opens the launcher entry named by -Dstart.activity (HomeActivity unless given) as a phone's
 * launcher does, follows the screens it opens and prints the one it lands on.
 */
public class Start extends ServerTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("replacement server at " + server.url());
		String wanted = System.getProperty("start.activity", "HomeActivity");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(launcher, 0)) {
			// The leading dot keeps a name from matching a class that only ends with the same
			// letters.
			if (!entry.activityInfo.name.endsWith("." + wanted)) continue;
			Intent intent = new Intent(launcher).setClassName(app(), entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			idle();
			// pending only peeks, and next then takes the same intent; an intent without a
			// component ends the walk.
			for (Intent next; (next = pending(screen)) != null && next.getComponent() != null; ) screen = next(screen);
			System.out.println("screen: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView());
			return;
		}
		// Reached only when no launcher entry's name ends with the wanted one.
		throw new AssertionError("no launcher entry " + wanted);
	}

	private static Intent pending(Activity screen) {
		Intent next = Shadows.shadowOf(screen).peekNextStartedActivity();
		// Activities started through the application context are recorded on the application's
		// shadow instead.
		return next != null ? next : Shadows.shadowOf(app()).peekNextStartedActivity();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Text views with empty text are not printed, and hidden views are skipped with all their
		// children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
