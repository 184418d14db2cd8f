/*
 * Robolectric tests that walk through the account screens against the BackEnd server: automatic
 * login at start-up, login by password, password by SMS, password change, the about page and the
 * contact form. Each job types into fields, taps views by their visible label, and then waits for
 * toasts or preference values, because the app's network threads post their results to the main
 * looper. The started helper consumes the next intent an activity started, so each call reads a
 * new one.
 */
package cn.drarefen.LivableTownCPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackEnd;

/** Jobs 2-4 and 25-27: auto-login, log in, password by SMS, change password, about, contact info. */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void job2AutoLoginRefreshesTheLoginOrFallsBack() throws Exception {
		// A saved mobile and password with autologin 1 make Splash log in again on its own. The
		// old name is stored first so the new one proves the refresh came from the server.
		prefs().edit().putString("autologin", "1").putString("mobile", "13800000001").putString("vcode", "123456")
				.putString("name", "旧名字").commit();
		Activity splash = launch(Splash.class);
		waitUntil(() -> "张三".equals(prefs().getString("name", "")));
		assertEquals("阳光花园", prefs().getString("project_name", ""));
		// Splash moves on only after a delay on the paused main looper, so virtual time has to be
		// advanced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainTabActivity.class.getName(), started(splash));

		// A wrong saved password must show the server's error and fall back to the login screen.
		prefs().edit().putString("vcode", "000000").commit();
		Activity bad = launch(Splash.class);
		waitForToast("帐号或密码错误");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), started(bad));

		// Stopping the server frees its port for a second server at the same address.
		server.stop();
		// a server that answers with an error page instead of the login: the splash still moves on
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", BackEnd.PORT), 0);
		broken.createContext("/", ex -> {
			byte[] page = "<html><body>Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
			// Status 200 with an HTML body gives the app an answer it can read that is not JSON.
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		broken.start();
		Activity garbled = launch(Splash.class);
		try {
			waitUntil(() -> {
				// Each poll advances the main looper by 2 s so the splash delay can pass. peek
				// leaves the intent in the queue for started to read.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return shadowOf(garbled).peekNextStartedActivity() != null;
			});
		} finally {
			// The server stops inside finally, so its port is freed even when the wait times out.
			broken.stop(0);
		}
		assertEquals(LoginActivity.class.getName(), started(garbled));

		// No server is listening now, so the connection fails and an alert dialog appears instead
		// of a new screen.
		launch(Splash.class);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("网络异常！", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void job3LogInChecksTheFormThenSavesTheOwner() {
		LoginActivity login = launch(LoginActivity.class);
		// Ten digits trip the 11-digit check before any request is made.
		type(login, R.id.username, "1380000000");
		tap(login, "登录");
		waitForToast("请填写11位手机号码");
		type(login, R.id.username, "13800000001");
		// Five digits fail the 6-digit password check.
		type(login, R.id.key, "12345");
		tap(login, "登录");
		waitForToast("请填写6位登录密码");
		type(login, R.id.key, "123450");
		tap(login, "登录");
		waitForToast("登录密码错误");
		// A refused login saves no id.
		assertEquals("", prefs().getString("id", ""));

		type(login, R.id.key, "123456");
		tap(login, "登录");
		waitUntil(() -> login.isFinishing());
		assertEquals(MainTabActivity.class.getName(), started(login));
		assertEquals("1", prefs().getString("id", ""));
		assertEquals("张三", prefs().getString("name", ""));
		assertEquals("6230580000000001", prefs().getString("acct_no", ""));
		assertEquals("阳光花园", prefs().getString("project_name", ""));
		assertEquals("示例物业服务有限公司", prefs().getString("company_name", ""));
		assertEquals("123456", prefs().getString("vcode", ""));
		assertEquals("1", prefs().getString("autologin", ""));// the box starts ticked
	}

	@Test
	public void job4PasswordBySmsOncePerMinuteThenLogsIn() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.username, "13800000002");
		tap(login, "获取密码");
		waitForToast("登录密码已发送，请注意查收");
		// The SMS text holds the new 6-digit password; find keeps the match so group() can return
		// it below.
		Matcher sms = Pattern.compile("\\d{6}").matcher(server.lastSms());
		assertTrue(server.lastSms(), sms.find());
		// A second request made right away is refused.
		tap(login, "获取密码");
		waitForToast("请在一分钟后重新获取密码");

		// Tapping the box unticks auto-login, so the login that follows saves autologin 0.
		tap(login, "自动登录");
		type(login, R.id.key, sms.group());
		tap(login, "登录");
		waitUntil(() -> login.isFinishing());
		assertEquals(MainTabActivity.class.getName(), started(login));
		assertEquals("李四", prefs().getString("name", ""));
		assertEquals("0", prefs().getString("autologin", ""));// unticked
	}

	@Test
	public void job25ChangePassword() {
		signIn("13800000001");
		// Set here so the test can check that a successful change turns it off.
		prefs().edit().putString("autologin", "1").commit();
		SetPasswordActivity screen = launch(SetPasswordActivity.class);
		tap(screen, "提交");
		waitForToast("原始密码不能为空");
		type(screen, R.id.password, "123456");
		tap(screen, "提交");
		waitForToast("新密码不能为空");
		type(screen, R.id.newpassword, "222222");
		type(screen, R.id.renewpassword, "222223");
		tap(screen, "提交");
		waitForToast("两次密码输入不一致");
		// Reset empties all three password fields.
		tap(screen, "重置");
		assertEquals("", field(screen, R.id.password) + field(screen, R.id.newpassword) + field(screen, R.id.renewpassword));

		// All the fields pass the local checks now; only the original password is wrong.
		type(screen, R.id.password, "654321");
		type(screen, R.id.newpassword, "222222");
		type(screen, R.id.renewpassword, "222222");
		tap(screen, "提交");
		waitForToast("原始密码输入有误");
		type(screen, R.id.password, "123456");
		tap(screen, "提交");
		waitForToast("密码修改成功，请重新登录");
		// The new password is written to the owner row on the server, and the saved local login is
		// cleared.
		assertEquals("222222", server.row("owner", "id", "1").get("password"));
		assertEquals("", prefs().getString("id", "") + prefs().getString("mobile", ""));
		assertEquals("0", prefs().getString("autologin", ""));
		assertEquals(LoginActivity.class.getName(), started(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void job26AboutShowsTheVersionAndTheLegalPage() throws Exception {
		Version about = launch(Version.class);
		assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.ver)).getText().toString());
		tap(about, "法律声明");
		HtmlActivity page = follow(about);
		assertEquals("法律声明", ((TextView) page.findViewById(R.id.title)).getText().toString());
		String url = shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/falvshengming.html", url);
		try (InputStream in = page.getAssets().open("falvshengming.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("法律声明"));
		}
	}

	@Test
	public void job27ContactInfoComesFromTheSavedLogin() {
		// The contact form fills from the saved login, not from a request.
		signIn("13900000003");
		AppiontmentInfo info = launch(AppiontmentInfo.class);
		assertEquals("王五", field(info, R.id.username));
		assertEquals("13900000003", field(info, R.id.mobile));
		assertEquals("翠湖苑", field(info, R.id.address));
	}

	// ---- helpers

	private String started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so two calls read two different
		// starts. It returns null when none is left.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}


}
