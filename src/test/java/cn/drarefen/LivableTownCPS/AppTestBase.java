package cn.drarefen.LivableTownCPS;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import server.BackEnd;

/** Runs jobs against the stand-in back end: the app's threads post to the paused main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackEnd server;
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// a user's finger puts the screen in touch mode: lists then select no row of their own
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		server = BackEnd.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Saves the owner's login as LoginActivity does after login.php accepts it. */
	protected void signIn(String mobile) {
		Map<String, String> owner = server.row("owner", "mobile", mobile);
		Map<String, String> project = server.row("project", "id", owner.get("project_id"));
		prefs().edit().putString("id", owner.get("id")).putString("mobile", mobile)
				.putString("name", owner.get("name")).putString("card_no", owner.get("card_no"))
				.putString("acct_id", owner.get("acct_id")).putString("acct_no", owner.get("acct_no"))
				.putString("project_id", owner.get("project_id")).putString("project_name", project.get("name"))
				.putString("company_id", project.get("company_id")).putString("company_name", project.get("company_name"))
				.putString("img", owner.get("img")).putString("vcode", owner.get("password")).commit();
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
	}

	/** Idles the main looper until the condition holds (the server answers on worker threads). */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets real time pass and runs what the app's threads posted: a second load, had one started, lands by then. */
	protected void settle() throws InterruptedException {
		Thread.sleep(500);
		waitUntil(() -> true);
	}

	protected void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Creates the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The next screen the activity started, created from its intent. */
	protected <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		return launch(next);
	}

	/** The next screen the activity started, the activity stopped under it as the system stops a covered screen. */
	protected <T extends Activity> T cover(Activity from) {
		controllers.get(from).pause();
		T next = follow(from);
		controllers.get(from).stop();
		return next;
	}

	/** Brings a covered screen back to the top, as when the screen over it closes. */
	protected void uncover(Activity to) {
		controllers.get(to).restart().resume();
	}

	protected void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the visible view that shows the text and takes taps. */
	protected void tap(Activity a, String label) {
		View v = find(a.getWindow().getDecorView(), label);
		assertNotNull("no " + label, v);
		assertTrue(v.performClick());
	}

	private static View find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && v.hasOnClickListeners() && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger drag on the view from one height to another, then lifted; the looper runs between moves. */
	protected void drag(View v, float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Drags the list up with a finger until its last row is in sight. */
	protected void scrollToEnd(ListView list) {
		waitUntil(() -> list.getChildCount() > 0);
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, list.getHeight() - 10, -list.getHeight());
		}
	}
}
