/*
 * Drives the shop, product, order-submit, favourites, order-list, order-detail, payment, rating
 * and progress screens under Robolectric, and reads the test server's rows through server.row and
 * server.rows to check what each action stored. Each test signs in with a phone number, launches a
 * screen, and acts through views found by their shown text. It waits with waitUntil for results
 * that load in the background, and follows started activities to the next screen. The helpers at
 * the end find views by text, build list rows straight from adapters, answer confirm dialogs and
 * join the action buttons a detail screen shows. UnionPay payments go through PayActivity, whose
 * static payNextSuccess flag a test sets before paying.
 */
package cn.drarefen.LivableTownCPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.uppay.PayActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-17 (shop, product and order, favourites, my orders, order actions, pay, rating, work progress). */
public class ShopOrderJobsTest extends AppTestBase {

	@Test
	public void job10ShopFromHome() {
		signIn("13800000001");
		ShouyeActivity home = launch(ShouyeActivity.class);
		byText(home, "得实惠").performClick();
		ProductListActivity shop = follow(home);
		ListView list = shop.findViewById(R.id.my_list);
		// Waits for the first page of 10 goods, the phone text and the banner adapter together, so
		// none of the checks below races them.
		waitUntil(() -> shop.list.size() == 10 && ((TextView) shop.findViewById(R.id.tel3)).length() > 0
				&& ((ViewPager) shop.findViewById(R.id.adv_pager)).getAdapter() != null);
		assertEquals("得实惠", text(shop, R.id.title));
		assertEquals("东北大米", rowText(list, 1, R.id.name));
		assertEquals("￥45.00", rowText(list, 1, R.id.price));
		ViewPager banner = shop.findViewById(R.id.adv_pager);
		assertEquals(3, banner.getAdapter().getCount());
		// The banner's images come after its adapter is set, so a drawable on the first child is
		// awaited before the check.
		waitUntil(() -> banner.getChildCount() > 0 && ((ImageView) banner.getChildAt(0)).getDrawable() != null);
		assertEquals("0571-88000002", text(shop, R.id.tel2));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.telview3).getVisibility());
		// Scrolling to the end asks for the next page, which adds 2 rows for 12 in all.
		scrollToEnd(list);
		waitUntil(() -> shop.list.size() == 12);
		// Index 1 picks the second 拨打 on screen; its call intent must dial the number shown in
		// tel2.
		byText(shop, "拨打", 1).performClick();
		Intent call = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0571-88000002", call.getDataString());
		// Item 1 is 东北大米, so the product screen gets goods_id "1" and keeps the list's title.
		shadowOf(list).performItemClick(1);
		ProductActivity product = follow(shop);
		assertEquals("1", product.getIntent().getStringExtra("goods_id"));
		waitUntil(() -> "东北大米".equals(text(product, R.id.name)));
		assertEquals("得实惠", text(product, R.id.title));

		// The home screen is still live, so a second category opens from it; 找管家 lists 3 rows.
		byText(home, "找管家").performClick();
		ProductListActivity services = follow(home);
		waitUntil(() -> services.list.size() == 3);
		assertEquals("找管家", text(services, R.id.title));
		assertEquals("家政保洁2小时", rowText(services.listView, 1, R.id.name));
	}

	@Test
	public void job11ProductAndOrder() {
		signIn("13800000001");
		ProductActivity product = launch(productIntent("2"));
		waitUntil(() -> "花生油".equals(text(product, R.id.name)));
		assertEquals("￥89.90", text(product, R.id.price));
		byText(product, "立即购买").performClick();
		OrderSubmitActivity submit = follow(product);
		assertEquals("花生油", text(submit, R.id.good_name));
		assertEquals("规格:5kg", text(submit, R.id.product_guige_name));
		assertEquals("配送：自行领取", text(submit, R.id.addressTV));
		ListView addresses = submit.findViewById(R.id.my_list);
		// The address list loads while hidden; both addresses are awaited before the picker is
		// opened.
		waitUntil(() -> addresses.getCount() == 2);
		assertTrue(!addresses.isShown());
		byText(submit, "选择地址").performClick();
		assertTrue(addresses.isShown());
		// Clicking a row needs laid-out children, hence this second wait on getChildCount.
		waitUntil(() -> addresses.getChildCount() == 2);
		shadowOf(addresses).performItemClick(1);
		assertEquals("配送：阳光花园2栋502", text(submit, R.id.addressTV));
		assertTrue(!addresses.isShown());
		// With 社区物业卡 chosen, the stored pay_type is checked below as 1.
		byText(submit, "社区物业卡").performClick();
		// The quantity goes 1 → 2 → 3 → 2, so the price is 89.90 × 2 = 179.8 on screen and 179.80
		// on the server.
		tap(submit, "加");
		tap(submit, "加");
		tap(submit, "减");
		assertEquals("x 2", text(submit, R.id.product_num));
		assertEquals("￥179.8", text(submit, R.id.order_price));
		((TextView) submit.findViewById(R.id.message)).setText("请放门口");
		byText(submit, "提交订单", 1).performClick();
		waitForToast("订单提交成功!");
		OrderInfoActivity info = follow(submit);
		assertTrue(submit.isFinishing());
		String id = info.getIntent().getStringExtra("order_id");
		Map<String, String> order = server.row("order", "id", id);
		assertEquals("1", order.get("pay_type"));
		assertEquals("阳光花园2栋502", order.get("address"));
		assertEquals("请放门口", order.get("postscript"));
		assertEquals("2", order.get("goods_num"));
		assertEquals("179.80", order.get("order_amount"));
		// The order also takes stock: 18 must remain for goods 2 once it is placed.
		assertEquals("18", server.row("goods", "id", "2").get("store_nums"));
		waitUntil(() -> "未支付".equals(text(info, R.id.status)));
		assertEquals("花生油", text(info, R.id.good_name));
		assertEquals(View.VISIBLE, info.findViewById(R.id.weizhifu).getVisibility());

		// Goods 4 can't be bought. 减 below 1 and 加 are both refused with toasts, the count and
		// price stay at 1 and 68.0, and submitting shows the shortage toast and opens no screen.
		ProductActivity none = launch(productIntent("4"));
		waitUntil(() -> "有机蔬菜礼盒".equals(text(none, R.id.name)));
		byText(none, "立即购买").performClick();
		OrderSubmitActivity again = follow(none);
		tap(again, "减");
		assertEquals("购买数量不能为0!", ShadowToast.getTextOfLatestToast());
		tap(again, "加");
		assertEquals("商品数量不够!", ShadowToast.getTextOfLatestToast());
		assertEquals("x 1", text(again, R.id.product_num));
		assertEquals("￥68.0", text(again, R.id.order_price));
		// Toasts are reset before each submit, so an earlier toast with the same text can't
		// satisfy the wait.
		ShadowToast.reset();
		byText(again, "提交订单", 1).performClick();
		waitForToast("商品数量不够!");
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		server.stop();// no answer: the failure, not the last outcome
		ShadowToast.reset();
		byText(again, "提交订单", 1).performClick();
		waitForToast("订单提交失败!");
	}

	@Test
	public void job12Favourites() {
		signIn("13800000001");
		FavoriteProductListActivity fav = launch(FavoriteProductListActivity.class);
		ListView list = fav.findViewById(R.id.my_list);
		// Favourites show 4 goods; row 1 is the 89.90 花生油 opened below.
		waitUntil(() -> fav.list.size() == 4);
		assertEquals("我的收藏", text(fav, R.id.title));
		assertEquals("￥89.90", rowText(list, 1, R.id.price));
		shadowOf(list).performItemClick(1);
		ProductActivity product = follow(fav);
		waitUntil(() -> "花生油".equals(text(product, R.id.name)));
		assertEquals("我的收藏", text(product, R.id.title));
		for (View v : views(fav.getWindow().getDecorView(), new ArrayList<>())) {
			if (v instanceof Button && v.isShown()) {
				v.performClick();
			}
		}
		assertTrue(fav.isFinishing());// 返回, the one button it shows
		// The favourites screen hides the banner that the shop screen shows.
		assertEquals(View.GONE, fav.findViewById(R.id.adv_pager).getVisibility());
	}

	@Test
	public void job13MyOrders() {
		signIn("13800000001");
		OrderListActivity orders = launch(OrderListActivity.class);
		ListView list = orders.lv;
		// orders.list holds the data and lv is the list view; a full page and laid-out rows are
		// both awaited before rows are read.
		waitUntil(() -> orders.list.size() == 10 && list.getChildCount() > 1);
		assertEquals("土鸡蛋30枚", rowText(list, 0, R.id.goods_name));
		assertEquals("已取消", rowText(list, 0, R.id.status));
		assertEquals("已退款", rowText(list, 1, R.id.status));
		assertEquals("￥72.00元", rowText(list, 0, R.id.order_amount));
		// The second page brings 8 more, for 18 in all.
		scrollToEnd(list);
		waitUntil(() -> orders.list.size() == 18);
		// The back-to-top view calls setSelection(0) on the list.
		orders.findViewById(R.id.lv_backtotop).performClick();
		waitUntil(() -> list.getFirstVisiblePosition() == 0);
		synchronized (server) {
			// the server answers under its lock: hold it so that the cleared list draws a frame before
			// the reload comes, as on a phone
			drag(orders.ptolv, 10, 310);
			waitUntil(() -> !list.isLayoutRequested());
			// While the reload is held back, the cleared list holds exactly one row.
			assertEquals(1, list.getCount());
		}
		waitUntil(() -> orders.list.size() == 10 && list.getChildCount() > 1);
		assertEquals("已取消", rowText(list, 0, R.id.status));
		// Row 2 of the reloaded page is order 16, shown as 待退款.
		shadowOf(list).performItemClick(2);
		OrderInfoActivity info = follow(orders);
		assertEquals("16", info.getIntent().getStringExtra("order_id"));
		waitUntil(() -> "待退款".equals(text(info, R.id.status)));
	}

	@Test
	public void job14OrderActions() throws Exception {
		signIn("13800000001");
		OrderListActivity orders = launch(OrderListActivity.class);
		waitUntil(() -> orders.list.size() == 10);
		// Row 6 of the first page is the unpaid order 12.
		shadowOf(orders.lv).performItemClick(6);
		OrderInfoActivity unpaid = cover(orders);
		waitUntil(() -> "未支付".equals(text(unpaid, R.id.status)));
		confirm(byText(unpaid, "取消订单"), "确定取消订单吗？");
		waitForToast("订单取消成功!");
		assertEquals("已取消", text(unpaid, R.id.status));
		assertEquals(View.GONE, unpaid.findViewById(R.id.weizhifu).getVisibility());
		// A cancelled order is stored with status -1.
		assertEquals("-1", server.row("order", "id", "12").get("status"));
		// The list underneath also reloads, so row 6 turns to 已取消 with no pull by hand.
		waitUntil(() -> orders.list.size() == 10 && "已取消".equals(rowText(orders.lv, 6, R.id.status)));
		tap(unpaid, "返回");
		uncover(orders);

		// Row 4 is a dispatched order; its refund moves it to 待退款 and hides the yifahuo actions.
		shadowOf(orders.lv).performItemClick(4);
		OrderInfoActivity dispatched = cover(orders);
		waitUntil(() -> "已派工".equals(text(dispatched, R.id.status)));
		confirm(byText(dispatched, "申请退款"), "确定要退款吗？");
		waitForToast("申请退款成功!");
		assertEquals("待退款", text(dispatched, R.id.status));
		assertEquals(View.GONE, dispatched.findViewById(R.id.yifahuo).getVisibility());
		waitUntil(() -> orders.list.size() == 10 && "待退款".equals(rowText(orders.lv, 4, R.id.status)));
		// After things settle the list still holds 10, so the reload replaced the page rather than
		// adding a second copy.
		settle();
		assertEquals(10, orders.list.size());

		// Order 7, once confirmed received, is shown 已完成 and stored with status 3.
		OrderInfoActivity card = orderInfo("7");
		confirm(byText(card, "确认收货"), "确定收货吗？");
		waitForToast("确认收货成功!");
		assertEquals("已完成", text(card, R.id.status));
		assertEquals(View.VISIBLE, card.findViewById(R.id.yiwancheng).getVisibility());
		assertEquals("3", server.row("order", "id", "7").get("status"));
	}

	@Test
	public void job15PayAnOrder() {
		signIn("13800000001");
		OrderInfoActivity unionPay = orderInfo("12");
		// Order 12 pays through UnionPay: the plug-in gets the order's trade number as tn.
		byText(unionPay, "立即支付").performClick();
		Intent toPlugin = shadowOf(unionPay).getNextStartedActivityForResult().intent;
		assertEquals("201403011200000000012", toPlugin.getStringExtra("tn"));
		Activity plugin = launch(toPlugin);
		((ViewGroup) ((ViewGroup) plugin.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		assertTrue(plugin.isFinishing());
		// The plug-in's result is handed back to the detail screen by hand through receiveResult.
		shadowOf(unionPay).receiveResult(toPlugin, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		// A failed payment shows no toast and leaves the order unpaid, with status 0.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("未支付", text(unionPay, R.id.status));
		assertEquals("0", server.row("order", "id", "12").get("status"));

		// Order 5 pays through PayPdsActivity, which gets the order id as an int extra and its pay
		// fields as strings.
		OrderInfoActivity card = orderInfo("5");
		byText(card, "立即支付").performClick();
		PayPdsActivity pay = follow(card);
		Intent sent = pay.getIntent();
		assertEquals(5, sent.getIntExtra("order_id", 0));
		assertEquals("202403010005", sent.getStringExtra("payid"));
		assertEquals("6000000000000005", sent.getStringExtra("serial"));
		assertEquals("花生油", sent.getStringExtra("prodna"));
		assertEquals("89.90", sent.getStringExtra("tranam"));
	}

	@Test
	public void job16RateAnOrder() {
		signIn("13800000001");
		OrderInfoActivity done = orderInfo("8");
		byText(done, "评价").performClick();
		CreditActivity form = follow(done);
		// line2 is the rating form, shown while the order has no rating; line1 shows a rating once
		// one is stored.
		waitUntil(() -> form.findViewById(R.id.line2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.id.line1).getVisibility());
		byText(form, "中评").performClick();
		((TextView) form.findViewById(R.id.user_textET)).setText("还可以");
		byText(form, "提交评价").performClick();
		waitForToast("评价提交成功!");
		assertTrue(form.isFinishing());

		// Opening 评价 again for the same order shows the saved 中评 and its text instead of the form.
		byText(done, "评价").performClick();
		CreditActivity rated = follow(done);
		waitUntil(() -> rated.findViewById(R.id.line1).getVisibility() == View.VISIBLE);
		assertEquals("中评", text(rated, R.id.type));
		assertEquals("还可以", text(rated, R.id.user_text));
		assertEquals(View.GONE, rated.findViewById(R.id.line2).getVisibility());
	}

	@Test
	public void job17WorkProgress() {
		signIn("13800000001");
		OrderInfoActivity done = orderInfo("3");
		byText(done, "服务进度").performClick();
		ShowDetailActivity timeline = follow(done);
		ListView rows = timeline.findViewById(R.id.listView);
		// Order 3 has three progress steps, the last being 已完成.
		waitUntil(() -> rows.getCount() == 3);
		assertEquals("已完成", rowText(rows, 2, R.id.title));
		assertEquals("2024-02-03 17:30 业主已签收", rowText(rows, 2, R.id.content));

		OrderInfoActivity waiting = orderInfo("1");
		byText(waiting, "服务进度").performClick();
		ShowDetailActivity none = follow(waiting);
		// Order 1 has no steps: the wait is for the loading dialog to close, then the list must be
		// empty.
		waitUntil(() -> !none.myDialog.isShowing());
		assertEquals(0, ((ListView) none.findViewById(R.id.listView)).getCount());
	}

	// ---- the rules the jobs rest on

	@Test
	public void aFailedNextPageAddsNoRows() throws Exception {
		signIn("13800000001");
		ShouyeActivity home = launch(ShouyeActivity.class);
		byText(home, "得实惠").performClick();
		ProductListActivity shop = follow(home);
		OrderListActivity orders = launch(OrderListActivity.class);
		waitUntil(() -> shop.list.size() == 10 && orders.list.size() == 10);
		// With the server stopped, the next-page requests of both lists fail and must leave their
		// 10 rows unchanged.
		server.stop();
		scrollToEnd(shop.listView);
		scrollToEnd(orders.lv);
		settle();
		assertEquals(10, shop.list.size());
		assertEquals(10, orders.list.size());
	}

	@Test
	public void bannerCarouselStopsWithItsScreen() {
		signIn("13800000001");
		// Threads alive before the shop opens are left out, so only the carousel that this screen
		// starts is found.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ShouyeActivity home = launch(ShouyeActivity.class);
		byText(home, "得实惠").performClick();
		ActivityController<ProductListActivity> shop = Robolectric
				.buildActivity(ProductListActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		List<Thread> carousel = new ArrayList<>();
		waitUntil(() -> {
			Thread.getAllStackTraces().forEach((t, stack) -> {
				// The carousel is the new thread with whatOption in its stack.
				if (!before.contains(t) && !carousel.contains(t) && Arrays.toString(stack).contains("whatOption")) {
					carousel.add(t);
				}
			});
			// Exactly one such thread must start.
			return carousel.size() == 1;
		});
		// The controller takes the screen through pause, stop and destroy; the carousel thread
		// must then end.
		shop.pause().stop().destroy();
		waitUntil(() -> !carousel.get(0).isAlive());
	}

	@Test
	public void statusTextsAndOffersOfBothPayTypes() {
		signIn("13800000001");
		OrderListActivity orders = launch(OrderListActivity.class);
		waitUntil(() -> orders.list.size() == 10);
		scrollToEnd(orders.lv);
		waitUntil(() -> orders.list.size() == 18);
		// The 18 rows run through the seven online statuses twice, then four cash orders.
		String[] online = { "已取消", "已退款", "待退款", "已完成", "已派工", "待派工", "未支付" };
		String[] cash = { "已取消", "已完成", "已派工", "待派工" };// orders 4 to 1
		for (int i = 0; i < 18; i++) {
			// Row i below 14 shows online[i % 7], so row 9 shows 已退款; rows 14 to 17 show cash[i -
			// 14].
			assertEquals("row " + i, i < 14 ? online[i % 7] : cash[i - 14], rowText(orders.lv, i, R.id.status));
		}
		// order id: its detail's status text and the actions it offers
		String[][] details = { { "1", "待派工", "取消订单" }, { "2", "已派工", "确认收货,申请退款" }, { "3", "已完成", "评价" },
				{ "4", "已取消", "" }, { "5", "未支付", "立即支付,取消订单" }, { "6", "已支付", "" }, { "8", "已完成", "评价" },
				{ "10", "已退款", "" }, { "16", "待退款", "" } };
		// The offers are the shown action buttons joined by commas, and empty when there are none.
		for (String[] d : details) {
			OrderInfoActivity info = orderInfo(d[0]);
			assertEquals("order " + d[0], d[1], text(info, R.id.status));
			assertEquals("order " + d[0], d[2], offers(info));
		}
	}

	@Test
	public void orderStatusMoves() {
		signIn("13800000001");
		// Order 2's refund is refused: the failure toast shows and its status stays 2, 已派工.
		OrderInfoActivity cash = orderInfo("2");
		confirm(byText(cash, "申请退款"), "确定要退款吗？");
		waitForToast("申请退款失败!");
		assertEquals("已派工", text(cash, R.id.status));
		assertEquals("2", server.row("order", "id", "2").get("status"));

		// Two screens open on order 5; once one cancels it, the other's stale 取消订单 must fail.
		OrderInfoActivity stale = orderInfo("5");
		OrderInfoActivity unpaid = orderInfo("5");
		confirm(byText(unpaid, "取消订单"), "确定取消订单吗？");
		waitForToast("订单取消成功!");
		confirm(byText(stale, "取消订单"), "确定取消订单吗？");
		waitForToast("订单取消失败!");

		// payNextSuccess makes the next 支付 answer success and is cleared when used.
		PayActivity.payNextSuccess = true;
		OrderInfoActivity unionPay = orderInfo("12");
		byText(unionPay, "立即支付").performClick();
		Intent toPlugin = shadowOf(unionPay).getNextStartedActivityForResult().intent;
		Activity plugin = launch(toPlugin);
		((ViewGroup) ((ViewGroup) plugin.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		shadowOf(unionPay).receiveResult(toPlugin, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		// A success toasts 支付成功！, turns the order 已支付 with no actions left and stores status 1.
		waitUntil(() -> "已支付".equals(text(unionPay, R.id.status)));
		assertEquals("", offers(unionPay));
		assertEquals("1", server.row("order", "id", "12").get("status"));
	}

	@Test
	public void payTypeRadiosChooseTheOrderWay() {
		signIn("13800000001");
		ProductActivity product = launch(productIntent("5"));
		waitUntil(() -> "纯牛奶一箱".equals(text(product, R.id.name)));
		byText(product, "立即购买").performClick();
		OrderSubmitActivity submit = follow(product);
		// 银联支付 stores pay_type 2 and a non-empty trade number tn.
		byText(submit, "银联支付").performClick();
		byText(submit, "提交订单", 1).performClick();
		waitForToast("订单提交成功!");
		OrderInfoActivity info = follow(submit);
		Map<String, String> order = server.row("order", "id", info.getIntent().getStringExtra("order_id"));
		assertEquals("2", order.get("pay_type"));
		assertTrue(order.get("tn").length() > 0);
		waitUntil(() -> "立即支付,取消订单".equals(offers(info)));

		ShadowToast.reset();
		// The product screen is still live after the first order opened its detail, so it can
		// order again.
		byText(product, "立即购买").performClick();
		OrderSubmitActivity again = follow(product);
		byText(again, "银联支付").performClick();
		// Choosing 货到付款 after 银联支付 must switch back: pay_type 0, an empty tn, status 待派工.
		byText(again, "货到付款").performClick();
		byText(again, "提交订单", 1).performClick();
		waitForToast("订单提交成功!");
		OrderInfoActivity cash = follow(again);
		order = server.row("order", "id", cash.getIntent().getStringExtra("order_id"));
		assertEquals("0", order.get("pay_type"));
		assertEquals("", order.get("tn"));
		waitUntil(() -> "待派工".equals(text(cash, R.id.status)));
		assertEquals("取消订单", offers(cash));
	}

	@Test
	public void stockIsTakenByEachOrderUntilNoneIsLeft() {
		// A second user signs in here.
		signIn("13900000003");
		ProductActivity product = launch(productIntent("17"));
		waitUntil(() -> "山茶油".equals(text(product, R.id.name)));
		// Goods 17 starts with 5 in stock: each of five orders takes one, so left - 1 runs 4 down
		// to 0, and the sixth is refused with 0 kept.
		for (int left = 5; left >= 0; left--) {
			ShadowToast.reset();
			byText(product, "立即购买").performClick();
			OrderSubmitActivity submit = follow(product);
			byText(submit, "提交订单", 1).performClick();
			waitForToast(left > 0 ? "订单提交成功!" : "商品数量不够!");
			assertEquals("" + Math.max(0, left - 1), server.row("goods", "id", "17").get("store_nums"));
		}
		assertEquals(20 + 5, server.rows("order").size());// the seeded orders and the five sold
	}

	// ---- helpers

	/** The order's detail screen, as the order list opens it, once it shows the order. */
	private OrderInfoActivity orderInfo(String id) {
		// The id goes as a string extra; the status text filling in marks the load as done.
		OrderInfoActivity info = launch(new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class)
				.putExtra("order_id", id));
		waitUntil(() -> text(info, R.id.status).length() > 0);
		return info;
	}

	/** ProductActivity as the shop's list starts it. */
	private static Intent productIntent(String goodsId) {
		// The title is 得实惠, the same as the shop's.
		return new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("goods_id", goodsId)
				.putExtra("title", "得实惠");
	}

	/** Taps the button, checks the confirm dialog's question and answers 确定. */
	private static void confirm(View button, String question) {
		button.performClick();
		// The dialog is the latest one Robolectric recorded, so the click must have opened it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}


	/** A text of the list's row at the position, as its adapter makes the row for the list. */
	private static String rowText(ListView list, int position, int id) {
		// getView with a null convertView builds a fresh row, so a row off screen can be read too.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View byText(Activity a, String text) {
		return byText(a, text, 0);
	}

	/** The n-th (from 0) view on the screen with the text. */
	private static View byText(Activity a, String text, int n) {
		List<View> found = new ArrayList<>();
		for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) {
			// Only TextViews match, Buttons included, by exact text; their order is that of the
			// depth-first walk.
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				found.add(v);
			}
		}
		// Fails with the text when fewer than n + 1 views match.
		assertTrue("no " + text, found.size() > n);
		return found.get(n);
	}

	/** The words of the action buttons the order's screen shows (not back nor 服务进度). */
	private static String offers(Activity a) {
		List<String> words = new ArrayList<>();
		for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) {
			// Only buttons shown on screen count as offers.
			if (v instanceof Button && v.isShown()) {
				words.add(((Button) v).getText().toString());
			}
		}
		// remove(Object) drops only the first match of each word.
		words.remove("返回");
		words.remove("服务进度");
		return String.join(",", words);
	}

	/**
	 * Walks depth-first, each parent before its children, adding into the given list and returning
	 * it.
	 */
	private static List<View> views(View v, List<View> all) {
		all.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), all);
		}
		return all;
	}
}
