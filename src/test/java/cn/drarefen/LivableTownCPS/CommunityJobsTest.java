/*
 * Drives the home, post, notice, activity and question screens under Robolectric against the back
 * end in `server`, which is a `BackEnd`. Each test launches a screen and waits for its rows to
 * arrive. It reads rows through `rowText`, which scrolls the row into view and idles the main
 * looper so the list lays it out. It then taps rows or labelled buttons and checks either the next
 * started intent or the detail screen that opens. Tests change server data behind the app's back
 * in two ways: `post` sends DES-encrypted form fields the way the app does, and `storedRow` edits
 * the server's private tables by reflection. Stopping the server part-way checks how a screen
 * reacts to a request that fails.
 */
package cn.drarefen.LivableTownCPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarefen.LivableTownCPS.tools.DESCoder;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.stay.pull.lib.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackEnd;

/** Jobs 5-9 and 24 (home, posts, notices, activities, questions, 立即用) and the rules they rest on. */
public class CommunityJobsTest extends AppTestBase {
	/**
	 * Runs before every test, so each test here starts signed in as this one owner.
	 */
	@Before
	public void signedIn() {
		signIn("13800000001");
	}

	@Test
	public void job5HomeShowsNamesLatestPostsAndShortcuts() {
		ShouyeActivity home = home();
		assertEquals("阳光花园", text(home, R.id.pname));
		assertEquals("示例物业服务有限公司", text(home, R.id.comname));
		ListView posts = home.findViewById(R.id.shouye_list);
		// The home list loads asynchronously and shows three posts, so rows are read only once the
		// count reaches three.
		waitUntil(() -> posts.getCount() == 3);
		assertEquals("新年联欢晚会", rowText(posts, 0, R.id.thetitle));
		assertEquals("2024-03-11", rowText(posts, 2, R.id.time));

		tapRow(posts, 1);
		AijiayuanInfoActivity post = follow(home);
		waitUntil(() -> "元宵灯谜会".equals(text(post, R.id.titietext)));

		// Each label is paired with the simple class name it must start. Two labels share
		// `QuestionListActivity` and two share `ProductListActivity`, so the table also pins that
		// sharing.
		String[][] shortcuts = { { "社区公告", "NoticeListActivity" }, { "爱家园", "AijiayuanListActivity" },
				{ "凑热闹", "ActivitiesListActivity" }, { "提意见", "QuestionListActivity" },
				{ "日用品", "QuestionListActivity" }, { "交水费", "JiaoshuifeiActivity" },
				{ "交电费", "JiaodianfeiActivity" }, { "物业费", "WuyefeiActivity" }, { "立即用", "Lijiayong" },
				{ "得实惠", "ProductListActivity" }, { "找管家", "ProductListActivity" } };
		for (String[] s : shortcuts) {
			tap(home, s[0]);
			// `started` removes the intent from the queue, so each tap is checked against its own
			// intent. The label is the assertion message, so a failure names the shortcut.
			assertEquals(s[0], "cn.drarefen.LivableTownCPS." + s[1], started(home).getComponent().getClassName());
		}
		// Tapped again because the loop already consumed its intent. Its extras are what separate
		// it from 得实惠, which starts the same screen.
		tap(home, "找管家");
		Intent shop = started(home);
		assertEquals("找管家", shop.getStringExtra("title"));
		assertEquals("0", shop.getStringExtra("cat_id"));

		// a home screen that is closed keeps no receiver registered
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		// A second home screen is built and destroyed on its own; the registered-receiver count
		// must be the same before and after.
		Robolectric.buildActivity(ShouyeActivity.class).setup().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void job6PostsPageOnScrollAndOpenTheirDetail() throws Exception {
		AijiayuanListActivity screen = launch(AijiayuanListActivity.class);
		ListView list = screen.findViewById(R.id.my_list);
		// Ten rows of the first page plus the footer row that the adapter counts as one more item.
		waitUntil(() -> list.getCount() == 10 + 1);
		assertEquals("新年联欢晚会", rowText(list, 0, R.id.name));
		scrollToEnd(list);
		// Scrolling to the end loads the next page: 13 posts in all, plus the footer.
		waitUntil(() -> list.getCount() == 13 + 1);
		assertEquals("小区春季绿化完成", rowText(list, 12, R.id.name));

		tapRow(list, 12);
		AijiayuanInfoActivity post = follow(screen);
		waitUntil(() -> "小区春季绿化完成".equals(text(post, R.id.titietext)));
		assertEquals("2024-03-01", text(post, R.id.join_time));
		assertEquals("阳光花园", text(post, R.id.project_name));
		// `page` fetches the URL the WebView loaded and returns its body, so the post's text is
		// checked in the served page.
		assertTrue(page(post).contains("小区春季绿化完成：阳光花园的邻居们一起参与"));
	}

	@Test
	public void job7NoticesFromHomeShowProjectNameOnlyWhenSet() throws Exception {
		ShouyeActivity home = home();
		tap(home, "社区公告");
		NoticeListActivity notices = follow(home);
		assertEquals("公告", text(notices, R.id.title));
		ListView list = notices.findViewById(R.id.my_list);
		waitUntil(() -> list.getCount() == 10 + 1);
		assertEquals("春节值班安排", rowText(list, 0, R.id.name));
		assertEquals("2024-03-11 10:00", rowText(list, 1, R.id.time));

		tapRow(list, 0);
		NoticeInfoActivity plain = follow(notices);
		waitUntil(() -> "春节值班安排".equals(text(plain, R.id.titietext)));
		// The first notice has no project name set, so the row that would show it stays hidden.
		assertEquals(View.GONE, plain.findViewById(R.id.luser).getVisibility());

		tapRow(list, 1);
		NoticeInfoActivity notice = follow(notices);
		waitUntil(() -> "监控系统升级公告".equals(text(notice, R.id.titietext)));
		assertEquals("2024-03-11 10:00", text(notice, R.id.create_time));
		assertEquals(View.VISIBLE, notice.findViewById(R.id.luser).getVisibility());
		assertEquals("阳光花园", text(notice, R.id.project_name));
		assertTrue(page(notice).contains("监控系统升级公告：请各位业主相互转告"));

		// The list is already loaded, so the tap still opens the detail screen, but its own fetch
		// fails and shows the failure toast.
		server.stop();
		tapRow(list, 2);
		follow(notices);
		waitForToast("信息获取失败!");
	}

	@Test
	public void job8SignUpForAnActivityOnceWhileItIsOpen() throws Exception {
		ActivitiesListActivity screen = launch(ActivitiesListActivity.class);
		ListView list = screen.findViewById(R.id.my_list);
		waitUntil(() -> list.getCount() == 10 + 1);
		assertEquals("电影之夜", rowText(list, 2, R.id.name));
		tapRow(list, 2);
		ActivitiesInfoActivity activity = follow(screen);
		// the same screen opened on the owner's other phone before the sign-up
		ActivitiesInfoActivity stale = launch(activity.getIntent());
		waitUntil(() -> activity.findViewById(R.id.toupiao).getVisibility() == View.VISIBLE
				&& stale.findViewById(R.id.toupiao).getVisibility() == View.VISIBLE);
		assertEquals("电影之夜", text(activity, R.id.titietext));
		assertEquals("2024-04-10 09:00", text(activity, R.id.start_time));
		assertEquals("2024-04-10 17:00", text(activity, R.id.end_time));
		assertTrue(page(activity).contains("电影之夜：欢迎阳光花园业主报名参加。"));

		tap(activity, "我要报名");
		waitForToast("报名成功!");
		waitUntil(() -> activity.findViewById(R.id.yibaoming).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.toupiao).getVisibility());

		// The stale screen still offers the button; the refusal has to come from the server's
		// answer.
		tap(stale, "我要报名");
		waitForToast("您已报名，请勿重复报名");

		tapRow(list, 4);
		ActivitiesInfoActivity closing = follow(screen);
		waitUntil(() -> closing.findViewById(R.id.toupiao).getVisibility() == View.VISIBLE);
		// `storedRow` returns the server's live map, so this edit takes effect for the next
		// request even though the open screen still shows the button.
		storedRow("activity", "id", "8").put("open", "0");// the office closes sign-up while the owner reads
		tap(closing, "我要报名");
		waitForToast("活动已结束，无法报名");
	}

	@Test
	public void job9AskQuestionsAndSeeAnswers() throws Exception {
		QuestionListActivity screen = launch(QuestionListActivity.class);
		PullToRefreshListView pull = screen.findViewById(R.id.my_list);
		ListView list = pull.getRefreshableView();
		// The pull-to-refresh widget wraps the `ListView` that holds the rows; the count again
		// includes the footer.
		waitUntil(() -> list.getCount() == 10 + 1);
		assertEquals("装修需要办理什么手续？", rowText(list, 0, R.id.name));
		assertEquals("暂时还没有回复哦！", rowText(list, 0, R.id.status));
		assertEquals("您好，已安排处理，感谢反馈。", rowText(list, 1, R.id.status));
		assertEquals("2024-03-11 15:00", rowText(list, 1, R.id.time2));

		// The question is added on the server, not through this screen; a downward drag on the
		// list then makes it reload with the newest question first.
		post("addquestion", "user_id", "1", "project_id", "1", "question", "电梯什么时候维修？");
		drag(pull, 10, 410);
		waitUntil(() -> "电梯什么时候维修？".equals(rowText(list, 0, R.id.name)));

		tap(screen, "提问");
		QuestionSubmitActivity ask = cover(screen);
		// Submitting an empty question fails and leaves the screen open.
		tap(ask, "提交");
		waitForToast("提交失败!");
		EditText question = ask.findViewById(R.id.questiontext);
		question.setText("草稿");
		tap(ask, "清空");
		assertEquals("", question.getText().toString());
		question.setText("绿化带能否加装路灯？");
		tap(ask, "提交");
		waitForToast("提交成功!");
		// A successful submit closes the ask screen. Uncovering the list brings it back, and the
		// new question must then appear at the top.
		assertTrue(ask.isFinishing());
		uncover(screen);
		waitUntil(() -> "绿化带能否加装路灯？".equals(rowText(list, 0, R.id.name)));
		assertEquals("暂时还没有回复哦！", rowText(list, 0, R.id.status));

		tap(screen, "提问");
		QuestionSubmitActivity again = cover(screen);
		((EditText) again.findViewById(R.id.questiontext)).setText("快递柜放在哪里？");
		// Clears the earlier identical success toast, so the wait below is met only by this
		// submit.
		ShadowToast.reset();
		tap(again, "提交");
		waitForToast("提交成功!");
		uncover(screen);
		waitUntil(() -> "快递柜放在哪里？".equals(rowText(list, 0, R.id.name)));
		settle();
		// After settling, the list still holds one page plus the footer, so reloading replaced the
		// rows rather than appending them.
		assertEquals(10 + 1, list.getCount());
		assertEquals("绿化带能否加装路灯？", rowText(list, 1, R.id.name));

		// the next page fails to load: the rows already shown are not added again
		server.stop();
		scrollToEnd(list);
		settle();
		// The failed load adds nothing, so the count stays at one page plus the footer.
		assertEquals(10 + 1, list.getCount());
	}

	@Test
	public void job24LijiayongShortcutsStartTheirScreens() {
		Lijiayong screen = launch(Lijiayong.class);
		// Here 物业费 starts `WuyefeiPdsActivity`, while the home shortcut with the same label starts
		// `WuyefeiActivity`.
		String[][] shortcuts = { { "交水费", "JiaoshuifeiActivity" }, { "交电费", "JiaodianfeiActivity" },
				{ "物业费", "WuyefeiPdsActivity" }, { "停车费", "ParkingFeeActivity" } };
		for (String[] s : shortcuts) {
			tap(screen, s[0]);
			assertEquals(s[0], "cn.drarefen.LivableTownCPS." + s[1], started(screen).getComponent().getClassName());
		}
	}

	// ---- rules the jobs rest on

	@Test
	public void listsShowTheLoadingRowUntilTheLastPageIsIn() {
		// Each entry pairs a list screen with the total rows the server holds for it. For example,
		// posts: 13 rows, so 14 items with the footer once every page is in.
		Object[][] lists = { { AijiayuanListActivity.class, 13 }, { NoticeListActivity.class, 12 },
				{ ActivitiesListActivity.class, 12 } };
		for (Object[] l : lists) {
			Activity screen = launch(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) l[0]).putExtra("title", "公告"));
			ListView list = screen.findViewById(R.id.my_list);
			waitUntil(() -> list.getCount() == 10 + 1);
			// The footer's progress bar shows while more pages remain and is hidden once the last
			// page has arrived.
			assertEquals(l[0] + " more", View.VISIBLE, loadingRow(list).getVisibility());
			scrollToEnd(list);
			waitUntil(() -> list.getCount() == (Integer) l[1] + 1);
			assertEquals(l[0] + " all in", View.GONE, loadingRow(list).getVisibility());
		}
	}

	@Test
	public void questionPagesStayOnTheRowsOfTheFirstLoad() throws Exception {
		QuestionListActivity screen = launch(QuestionListActivity.class);
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.my_list)).getRefreshableView();
		waitUntil(() -> list.getCount() == 10 + 1);
		// a newer question does not push the first page's last row onto the next page (cid)
		post("addquestion", "user_id", "1", "project_id", "1", "question", "电梯什么时候维修？");
		scrollToEnd(list);
		waitUntil(() -> list.getCount() == 12 + 1);
		// The second page continues after the tenth row of the first load. The row added meanwhile
		// does not shift the two remaining questions, so rows 9–11 are the old ones in order.
		assertEquals("小区几点关门？", rowText(list, 9, R.id.name));
		assertEquals("快递可以放物业吗？", rowText(list, 10, R.id.name));
		assertEquals("楼道灯坏了什么时候修？", rowText(list, 11, R.id.name));
		assertEquals(View.GONE, loadingRow(list).getVisibility());
	}

	@Test
	public void eachQuestionRowShowsItsOwnAnswerState() {
		QuestionListActivity screen = launch(QuestionListActivity.class);
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.my_list)).getRefreshableView();
		waitUntil(() -> list.getCount() == 10 + 1);
		// each row drawn on the row view before it, as the list recycles them (the seed alternates the two kinds)
		View row = null;
		// The list is newest first, so position p holds question id 12 − p. Passing the previous
		// row view as the recycled view checks that nothing from the last row carries over.
		for (int p = 0; p < 10; p++) {
			row = list.getAdapter().getView(p, row, list);
			Map<String, String> q = server.row("question", "id", "" + (12 - p));
			// A status of "0" means unanswered: the row then shows the placeholder text and hides
			// the answer time.
			boolean answered = !"0".equals(q.get("status"));
			assertEquals(answered ? q.get("answer") : "暂时还没有回复哦！", ((TextView) row.findViewById(R.id.status)).getText().toString());
			assertEquals(answered ? View.VISIBLE : View.GONE, row.findViewById(R.id.timelable).getVisibility());
			if (answered) {
				assertEquals(q.get("answertime"), ((TextView) row.findViewById(R.id.time2)).getText().toString());
			}
		}
	}

	// ---- helpers

	/** MainTabActivity, then its one tab, built from the tab's content intent as the system would. */
	private ShouyeActivity home() {
		MainTabActivity main = launch(MainTabActivity.class);
		// The tab host's current tab spec carries an intent, which is launched as its own
		// activity.
		return launch(shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	private Intent started(Activity a) {
		// Takes the intent off the queue, so each call returns a later start, or null when nothing
		// further was started.
		return shadowOf(a).getNextStartedActivity();
	}




	/** The text a list row shows, with the row brought into sight and laid out. */
	private String rowText(ListView list, int position, int id) {
		// Selecting the position scrolls the row into view, and 50 ms of idling lets the list lay
		// it out. Children are indexed from the first visible position, not from 0.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		TextView text = row == null ? null : row.findViewById(id);// null while the list is empty (the footer row)
		return text == null ? null : text.getText().toString();
	}

	private void tapRow(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Clicks the laid-out child view with its adapter position and id 0, so the screen's item
		// listener sees the real row.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	/** The progress bar of the list's last row (its footer). */
	private static View loadingRow(ListView list) {
		// Builds a fresh view for the last adapter position, the footer, rather than reading the
		// one on screen.
		return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.pg);
	}



	private static String api() {
		// The app's API base URL; `page` checks against it and `post` builds calls from it.
		return RuntimeEnvironment.getApplication().getString(R.string.url);
	}

	/** The page the screen's WebView loaded, as the stand-in server serves it. */
	private String page(Activity a) throws Exception {
		String url = shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadedUrl();
		// Asserts the WebView's URL comes from the API base before fetching the same URL directly.
		assertTrue(url, url.startsWith(api()));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A call made to the back end from elsewhere (another owner's phone, the office). */
	private String post(String name, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// `kv` alternates key and value. Keys stay plain, while each value is DES-encrypted
			// and then URL-encoded; every pair but the first is joined with "&". For example,
			// ("a","1","b","2") gives a=<enc 1>&b=<enc 2>.
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(DESCoder.encrypt(kv[i + 1]), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(api() + name + ".php").openConnection();
		// Makes the connection send the form body, so the request goes out as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The back end's own row, for a change the office makes (the stand-in has no call for it). */
	@SuppressWarnings("unchecked")
	private Map<String, String> storedRow(String table, String field, String value) throws Exception {
		// `db` is private on `BackEnd`, so reflection opens it. It maps each table name to its
		// list of row maps.
		Field db = BackEnd.class.getDeclaredField("db");
		db.setAccessible(true);
		for (Map<String, String> r : ((Map<String, List<Map<String, String>>>) db.get(server)).get(table)) {
			if (value.equals(r.get(field))) {
				return r;
			}
		}
		// No row in the table has that field value.
		throw new AssertionError("no " + table + " " + value);
	}
}
