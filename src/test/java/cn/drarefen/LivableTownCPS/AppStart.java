/*
 * Launches the app from its launcher intent and follows the chain of screens, each started by the
 * one before, until a screen starts none. For each screen it lets 3 s of main-looper time pass and
 * prints the class name and every visible non-empty text. It then writes a PNG of the window to
 * target/screens. NATIVE graphics mode makes draw produce real pixels for the screenshot.
 */
package cn.drarefen.LivableTownCPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the system would (README: the start command): the stand-in back end, then the
 * launcher screen, following each started screen, printing its texts and saving a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		Intent next = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.drarefen.LivableTownCPS");
		File dir = new File("target/screens");
		dir.mkdirs();
		while (next != null) {
			Activity screen = launch(next);
			// Delayed starts, such as the splash screen's, fire during this time, so the next
			// intent is already queued when it is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			View root = screen.getWindow().getDecorView();
			System.out.println("== " + screen.getClass().getSimpleName());
			print(root);
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File(dir, screen.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png);
			// This consumes the intent; the loop ends when the screen started nothing.
			next = shadowOf(screen).getNextStartedActivity();
		}
	}

	private void print(View v) {
		// A hidden view hides its whole subtree, so the subtree is skipped without recursing into
		// it.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
