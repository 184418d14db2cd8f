/*
 * Exercises the water, electricity, property and parking fee screens, their card payment screens,
 * the PIN pad and the custom keyboard under Robolectric. Tests sign in as one of two accounts:
 * with the first, card payment goes ahead; with the second, the app asks for a card to be bound
 * first. Water and power bills are read through `query`, while property and parking rooms are read
 * through `row` and their pay buttons. Each result is checked through the next started intent, the
 * toasts and the server's `feepay` and `feeorder` tables. The keyboard is driven by calling the
 * `KeyboardView`'s action listener directly with the codes of keys found by label, so no touch on
 * a key is needed.
 */
package cn.drarefen.LivableTownCPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.obsaria.PasswdActivity;

/** Jobs 18-23, 28, 29: water, electricity, property and parking fees, the card payment screens they open, the PIN pad
 * and the custom keyboard. */
public class FeeJobsTest extends AppTestBase {

	@Test
	public void job18_waterFee() {
		Intent pay = feeJob("交水费", JiaoshuifeiActivity.class, "100001", "￥123.45元", PayActivity_shuifei.class,
				"100002", "用户该月无欠费");
		// The bill of ￥123.45元 is passed on in cents as 12345.
		assertEquals("12345", pay.getStringExtra("rcv_amt"));
		assertEquals("20240301", pay.getStringExtra("fcbpdt"));
		assertEquals("0001", pay.getStringExtra("fcbpsq"));
		assertEquals("张三", pay.getStringExtra("consna"));
		assertEquals("阳光花园1栋301", pay.getStringExtra("addr"));
	}

	@Test
	public void job19_electricityFee() {
		Intent pay = feeJob("交电费", JiaodianfeiActivity.class, "300001", "￥88.00元", PayActivity_dianfei.class,
				"300002", "该用户无欠费记录");
		assertEquals("8800", pay.getStringExtra("rcv_amt"));
		assertEquals("1001", pay.getStringExtra("fcbpsq"));
		assertEquals("33101", pay.getStringExtra("orgno"));
	}

	/** Queries an owed account (pay refused without a card, then started with one), one owing nothing, an unknown one. */
	private Intent feeJob(String shortcut, Class<?> screen, String owed, String total, Class<?> payScreen,
			String nothingOwed, String nothingOwedText) {
		// Starts on the account without a card, so the first pay tap is refused.
		signIn("13800000002");
		Activity fee = fromLijiayong(shortcut);
		assertEquals(screen, fee.getClass());
		query(fee, owed);
		assertEquals("张三", text(fee, R.id.cons_na));
		assertEquals("阳光花园1栋301", text(fee, R.id.user_addr));
		assertEquals(total, text(fee, R.id.own_total));
		tap(fee, "缴费");
		assertEquals("请先申请绑定示例金融社区物业卡", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fee).getNextStartedActivity());

		// The same fee screen stays open; only the sign-in changes, and the next tap reads the new
		// one.
		signIn("13800000001");
		tap(fee, "缴费");
		Intent pay = shadowOf(fee).getNextStartedActivity();
		assertEquals(payScreen.getName(), pay.getComponent().getClassName());
		assertEquals(owed, pay.getStringExtra("cons_no"));

		query(fee, nothingOwed);
		// An account with nothing owed hides the bill panel and shows the server's message
		// instead.
		assertEquals(View.GONE, fee.findViewById(R.id.yes).getVisibility());
		assertEquals(nothingOwedText, text(fee, R.id.return_msg));
		query(fee, "999999");
		assertEquals("数据异常", text(fee, R.id.return_msg));

		// Queries the owed account again, so the screen holds a bill when the server stops.
		// Clearing `return_msg1` means only the failed query's own output can appear there.
		query(fee, owed);
		server.stop(); // a failed query shows its failure, not the last account's bill again
		((TextView) fee.findViewById(R.id.return_msg1)).setText("");
		((EditText) fee.findViewById(R.id.et1)).setText(nothingOwed);
		tap(fee, "查询");
		waitForToast("信息获取失败!");
		assertEquals("", text(fee, R.id.return_msg1));
		return pay;
	}

	@Test
	public void job20_propertyFeeByUnionPay() throws InterruptedException {
		signIn("13800000001");
		ShouyeActivity home = launch(ShouyeActivity.class);
		waitUntil(() -> ((ListView) home.findViewById(R.id.shouye_list)).getAdapter().getCount() > 0);
		tap(home, "物业费");
		WuyefeiActivity fee = follow(home);
		View room = row(fee, 0);
		assertEquals("1栋3层301号", text(room, R.id.name));
		// The range dialog opened below lists three entries, matching the three ids 101,102,103
		// later sent in the trade.
		assertEquals("322.20元", text(room, R.id.cost_savings));
		assertEquals("89.5", text(room, R.id.room_size));
		assertEquals("1.2元/平方", text(room, R.id.cost_level));

		room.findViewById(R.id.qujianlabel).performClick();
		AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("欠费区间详情", shadowOf(range).getTitle());
		assertEquals(3, shadowOf(range).getItems().length);
		range.dismiss();

		room.findViewById(R.id.jiaofeibt).performClick();
		waitUntil(() -> shadowOf(fee).peekNextStartedActivity() != null);
		Intent upPay = shadowOf(fee).getNextStartedActivity();
		// The `tn` extra finds the trade the server recorded for this payment.
		Map<String, String> trade = server.row("feepay", "tn", upPay.getStringExtra("tn"));
		assertEquals("YG-1-301", trade.get("roomidnumber"));
		assertEquals("101,102,103", trade.get("ids"));

		Activity plugin = launch(upPay);
		((ViewGroup) ((ViewGroup) plugin.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals("fail", shadowOf(plugin).getResultIntent().getStringExtra("pay_result"));
		// Hands the result back to the fee screen as the system would. A failed payment shows no
		// toast and starts nothing.
		shadowOf(fee).receiveResult(upPay, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fee).getNextStartedActivity());

		synchronized (server) { // the server answers only once back has cancelled the wait
			row(fee, 0).findViewById(R.id.jiaofeibt).performClick();
			// Back on the waiting dialog cancels the pending order while the server is held.
			fee.myDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		settle();
		// The late answer that arrives after the cancel starts no payment.
		assertNull(shadowOf(fee).getNextStartedActivity());
		row(fee, 0).findViewById(R.id.jiaofeibt).performClick();
		// The wait consumes the started intent, so the helper below sees only what the failing tap
		// starts.
		waitUntil(() -> shadowOf(fee).getNextStartedActivity() != null);
		failedOrderStartsNoPayment(fee); // nor a payment with the last trade number
	}

	@Test
	public void job21_cardPayments() {
		signIn("13800000001");
		// The valid password length depends on the screen: four characters for water, twelve for
		// electricity and six for the rest.
		passwords(launch(feePay("交水费", "100001")), "1234");
		passwords(launch(feePay("交电费", "300001")), "123456789012");
		passwords(launch(feeOrder("物业费", 0)), "123456");
		passwords(launch(feeOrder("停车费", 0)), "123456");
		OrderInfoActivity order = launch(new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class)
				.putExtra("order_id", "5"));
		// The order detail shows its unpaid panel only once it has loaded, and its pay button then
		// opens a card payment screen.
		waitUntil(() -> order.findViewById(R.id.weizhifu).getVisibility() == View.VISIBLE);
		tap(order, "立即支付");
		passwords(follow(order), "123456");

		signIn("13800000002");
		for (String shortcut : new String[] { "物业费", "停车费" }) {
			// With the second account, the property and parking pay screens refuse a well-formed
			// password until a card is bound.
			Activity pay = launch(feeOrder(shortcut, 0));
			((EditText) pay.findViewById(R.id.password)).setText("123456");
			tap(pay, "确认支付");
			assertEquals("请先绑定社区物业卡", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void job22_propertyFeeByCard() {
		signIn("13800000001");
		Activity fee = fromLijiayong("物业费");
		assertEquals(WuyefeiPdsActivity.class, fee.getClass());
		// Each row name is the room followed by its address in brackets.
		assertEquals("1栋3层301号[阳光花园1栋301]", text(row(fee, 0), R.id.name));
		View shop = row(fee, 1);
		assertEquals("2栋5层502号[商铺]", text(shop, R.id.name));
		assertEquals("0元", text(shop, R.id.cost_savings));
		shop.findViewById(R.id.jiaofeibt).performClick();
		assertEquals("该房间暂不欠费", ShadowToast.getTextOfLatestToast());
		// A room owing 0元 is turned away before any order is created.
		assertTrue(server.rows("feeorder").isEmpty());

		row(fee, 0).findViewById(R.id.jiaofeibt).performClick();
		waitUntil(() -> shadowOf(fee).peekNextStartedActivity() != null);
		Intent pay = shadowOf(fee).getNextStartedActivity();
		assertEquals(PayPdsWyfActivity.class.getName(), pay.getComponent().getClassName());
		Map<String, String> order = server.row("feeorder", "order_no", pay.getStringExtra("payid"));
		assertEquals("物业费", order.get("goods_name"));
		assertEquals("YG-1-301", order.get("address"));
		assertEquals("101,102,103", order.get("postscript"));
		// The intent carries the created order's own id, serial and time. The amount goes as a
		// decimal string, unlike the cents used for water and power.
		assertEquals(order.get("id"), pay.getStringExtra("order_id"));
		assertEquals(order.get("serial"), pay.getStringExtra("serial"));
		assertEquals(order.get("create_time"), pay.getStringExtra("ordertm"));
		assertEquals("1", pay.getStringExtra("prodid"));
		assertEquals("物业费", pay.getStringExtra("prodna"));
		assertEquals("322.20", pay.getStringExtra("tranam"));
		// The launched pay screen shows the bound card's account.
		assertEquals("6230580000000001", text(launch(pay), R.id.acct));
		failedOrderStartsNoPayment(fee);
	}

	@Test
	public void job23_parkingFee() {
		signIn("13800000001");
		Activity fee = fromLijiayong("停车费");
		assertEquals(ParkingFeeActivity.class, fee.getClass());
		View space = row(fee, 0);
		assertEquals("A区015号[地下车库A区]", text(space, R.id.name));
		assertEquals("月租", text(space, R.id.parking_type));
		assertEquals("浙A12345", text(space, R.id.carno));
		assertEquals("450.00元", text(space, R.id.cost_savings));
		assertEquals("浙A67890", text(row(fee, 1), R.id.carno));

		space.findViewById(R.id.jiaofeibt).performClick();
		waitUntil(() -> shadowOf(fee).peekNextStartedActivity() != null);
		Intent pay = shadowOf(fee).getNextStartedActivity();
		assertEquals(PayPdsPkfActivity.class.getName(), pay.getComponent().getClassName());
		Map<String, String> order = server.row("feeorder", "order_no", pay.getStringExtra("payid"));
		assertEquals("停车费", order.get("goods_name"));
		assertEquals("201,202,203", order.get("postscript"));
		assertEquals(order.get("id"), pay.getStringExtra("order_id"));
		assertEquals("2", pay.getStringExtra("prodid"));
		assertEquals("450.00", pay.getStringExtra("tranam"));
		assertEquals("6230580000000001", text(launch(pay), R.id.acct));
		failedOrderStartsNoPayment(fee);
	}

	/** An order or payment request that fails starts no payment with the one made before it. */
	private void failedOrderStartsNoPayment(Activity fee) {
		// Relies on the earlier payment intent having been consumed, so any intent found now must
		// come from this failing tap.
		server.stop();
		row(fee, 0).findViewById(R.id.jiaofeibt).performClick();
		waitForToast("缴费失败，数据库格式返回错误");
		assertNull(shadowOf(fee).getNextStartedActivity());
	}

	@Test
	public void job28_pinPad() {
		Activity pad = launch(new Intent(RuntimeEnvironment.getApplication(), PasswdActivity.class)
				.putExtra("account", "6230580000000001"));
		EditText pin = pad.findViewById(cn.obsaria.R.id.edPasswd);
		touch(pin);
		assertEquals(View.VISIBLE, pad.findViewById(cn.obsaria.R.id.keyboard_view).getVisibility());
		type(pad, "1", "2", "3", "4", "5");
		assertEquals("12345", pin.getText().toString());
		pad.findViewById(cn.obsaria.R.id.btSummitPay).performClick();
		AlertDialog notSix = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notSix.isShowing());
		// A short PIN is refused with no bracketed code, while a six-digit one reaches a refusal
		// ending in [-1] and the pad stays open.
		assertFalse(shadowOf(notSix).getMessage().toString().contains("["));
		notSix.dismiss();

		type(pad, "6");
		pad.findViewById(cn.obsaria.R.id.btSummitPay).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertTrue(shadowOf(refused).getMessage().toString().endsWith("[-1]"));
		assertFalse(pad.isFinishing());
	}

	@Test
	public void job29_customKeyboard() {
		signIn("13800000001");
		Activity pay = launch(feePay("交电费", "300001"));
		EditText password = pay.findViewById(R.id.password);
		KeyboardView keys = pay.findViewById(R.id.keyboard_view);
		assertEquals(View.GONE, keys.getVisibility());

		touch(password);
		assertEquals(View.VISIBLE, keys.getVisibility());
		// Trace: "a" and "1" are typed, shift is pressed, B goes in and is deleted, C goes in
		// upper case, and the symbol layout adds "!". ABC then returns to letters, giving "a1C!".
		type(pay, "a", "1", "大小写", "B", "删除", "C", "符号", "!", "ABC");
		assertEquals("a1C!", password.getText().toString());
		// An upper-case Q label shows the letter keys are back with shift still on.
		assertNotNull(key(keys, "Q"));
		// Done hides the keyboard and keeps the text.
		type(pay, "完成");
		assertEquals("a1C!", password.getText().toString());
		assertEquals(View.GONE, keys.getVisibility());
	}

	// ---- the rules the jobs rest on

	@Test
	public void owedCentsUnderOneYuanShowALeadingZeroAndTwoDecimals() {
		signIn("13800000001");
		Activity water = fromLijiayong("交水费");
		query(water, "100003");
		// 50 cents shows with a leading zero and two decimals in both screens.
		assertEquals("￥0.50元", text(water, R.id.own_total));
		Activity power = fromLijiayong("交电费");
		query(power, "300003");
		assertEquals("￥0.50元", text(power, R.id.own_total));
	}

	@Test
	public void nothingOwedStartsNoPayment() {
		signIn("13800000001");
		WuyefeiActivity unionPay = launch(WuyefeiActivity.class);
		row(unionPay, 1).findViewById(R.id.jiaofeibt).performClick();
		// Row 1 owes nothing. The card-less payment path stops with a toast and records no trade.
		waitForToast("缴费金额不能为0");
		assertNull(shadowOf(unionPay).getNextStartedActivity());
		assertTrue(server.rows("feepay").isEmpty());

		Activity parking = fromLijiayong("停车费");
		row(parking, 1).findViewById(R.id.jiaofeibt).performClick();
		assertEquals("该房间暂不欠费", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(parking).getNextStartedActivity());
		assertTrue(server.rows("feeorder").isEmpty());
	}

	@Test
	public void keyboardEditsAtTheCursorAndShiftTogglesBack() {
		Activity pad = launch(new Intent(RuntimeEnvironment.getApplication(), PasswdActivity.class)
				.putExtra("account", "6230580000000001"));
		EditText pin = pad.findViewById(cn.obsaria.R.id.edPasswd);
		touch(pin);
		type(pad, "1", "2");
		// With the cursor moved to the start, "3" goes in before "12", giving "312".
		pin.setSelection(0);
		type(pad, "3");
		assertEquals("312", pin.getText().toString());
		// The cursor is now at 1. The first delete removes "3"; the second does nothing at
		// position 0. Two shifts return to lower case, and "a" goes in at the start: "a12".
		type(pad, "删除", "删除", "大小写", "大小写", "a");
		assertEquals("a12", pin.getText().toString());
	}

	// ---- helpers

	/** The pay intent a water or power screen sends for an owed account. */
	private Intent feePay(String shortcut, String number) {
		Activity fee = fromLijiayong(shortcut);
		query(fee, number);
		tap(fee, "缴费");
		// The intent stays null if the query failed.
		return shadowOf(fee).getNextStartedActivity();
	}

	/** The pay intent the property or parking fee screen sends once the order for row n is made. */
	private Intent feeOrder(String shortcut, int n) {
		Activity fee = fromLijiayong(shortcut);
		row(fee, n).findViewById(R.id.jiaofeibt).performClick();
		// `peek` waits without consuming; `get` then takes the intent off the queue.
		waitUntil(() -> shadowOf(fee).peekNextStartedActivity() != null);
		return shadowOf(fee).getNextStartedActivity();
	}

	/** Empty, short and long passwords are refused; a valid one stops at the refused licence. */
	private void passwords(Activity pay, String valid) {
		EditText password = pay.findViewById(R.id.password);
		String[][] cases = { { "", "密码不能为空" }, { "123", "密码太短" }, { "1234567890123", "密码太长" },
				{ valid, "序列号验证失败[-1]" } };
		for (String[] c : cases) {
			password.setText(c[0]);
			tap(pay, "确认支付");
			assertEquals(pay.getClass().getSimpleName() + " " + c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		// None of the refusals closes the pay screen.
		assertFalse(pay.isFinishing());
	}

	private Activity fromLijiayong(String shortcut) {
		Lijiayong menu = launch(Lijiayong.class);
		tap(menu, shortcut);
		return follow(menu);
	}

	/** Types the account number, taps 查询 and waits for the answer to be shown. */
	private void query(Activity fee, String number) {
		((TextView) fee.findViewById(R.id.return_msg)).setText("");
		((TextView) fee.findViewById(R.id.return_msg1)).setText("");
		((EditText) fee.findViewById(R.id.et1)).setText(number);
		tap(fee, "查询");
		waitUntil(() -> text(fee, R.id.return_msg).length() + text(fee, R.id.return_msg1).length() > 0);
	}

	/** The n-th row the list shows, once the server's answer is in. */
	private View row(Activity screen, int n) {
		ListView list = screen.findViewById(R.id.my_list);
		// Only laid-out children count, so n must be a row the list has drawn.
		waitUntil(() -> list.getChildCount() > n);
		return list.getChildAt(n);
	}




	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger down and up on the view. */
	private static void touch(View v) {
		// A press at (5,5) and a release there 50 ms later, enough for the view to treat it as a
		// tap.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Presses the keys with these labels on the keyboard the screen shows. */
	private static void type(Activity screen, String... labels) {
		KeyboardView kv = screen.findViewById(cn.obsaria.R.id.keyboard_view);
		// The listener getter is not public on `KeyboardView`, so it is called by reflection. Each
		// key is then sent with its first code and its full code list.
		KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(kv,
				"getOnKeyboardActionListener");
		for (String label : labels) {
			Keyboard.Key k = key(kv, label);
			assertNotNull("no key " + label, k);
			listener.onKey(k.codes[0], k.codes);
		}
	}

	private static Keyboard.Key key(KeyboardView kv, String label) {
		for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
			// Keys with no label, such as icon keys, are skipped; null is returned when no label
			// matches.
			if (k.label != null && label.equals(k.label.toString())) {
				return k;
			}
		}
		return null;
	}
}
