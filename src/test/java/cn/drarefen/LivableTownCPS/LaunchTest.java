/*
 * Checks with Robolectric that the app's launcher activity, with no login saved, starts
 * LoginActivity after about two seconds and not before.
 */
package cn.drarefen.LivableTownCPS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherWithoutSavedLoginOpensLoginAfterTwoSeconds() throws Exception {
		// The launcher is found through the package manager, not named, so the test follows
		// whatever activity the manifest makes the entry point.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.drarefen.LivableTownCPS");
		Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(first, launch).setup().get();

		// The 1900 ms and then 200 ms of idling bracket the two-second delay: nothing may start
		// before it, LoginActivity must start after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
