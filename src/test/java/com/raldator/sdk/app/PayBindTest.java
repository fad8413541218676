/*
 * Tests the pay screen opened by RaldatorProxy.startPay and the binding screens that support it.
 * Payments go through PayTask or HeepayPlugin, whose answers are set with static answerWith calls
 * and whose last order or params are read back from static fields. Other paths tested are the yx
 * balance path with its real-name check, phone binding, and the mapping from Alipay status codes
 * to callbacks. payScreen opens the screen and paid checks a successful finish. The @After method
 * resets both answers so a later test never inherits a paying one.
 */
package com.raldator.sdk.app;

import static com.raldator.example.ExampleLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.alipay.sdk.app.PayTask;
import com.heepay.plugin.api.HeepayPlugin;
import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.pay.alipay.Alipay;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.PayResult;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class PayBindTest extends SdkTestBase {

	@After
	public void unpaid() {
		// Per the last test, 6001 maps to cancel, and the -1 answer gives the failure toast.
		// Neither one completes a payment.
		PayTask.answerWith("6001");
		HeepayPlugin.answerWith("-1", null);
	}

	private Activity payScreen(Activity game) throws Exception {
		// The amount "6" shows as 6元 on the screen and as total_amount=6 in the order sent to
		// PayTask.
		RaldatorProxy.startPay(game, "钻石礼包", "6", "G20261216", "s1");
		return open(game);
	}

	private void paid(Activity game, Activity pay) throws Exception {
		waitFor(pay::isFinishing);
		close(pay);
		assertEquals(RaldatorProxy.RESULT_CODE_PAY, shadowOf(pay).getResultCode());
		assertEquals("success", shadowOf(pay).getResultIntent().getStringExtra("data"));
		// Event code 1 marks a payment.
		assertEquals(1, events.get(events.size() - 1).getCode());
	}

	private static boolean chosen(Activity pay, String button) {
		// The chosen state is read from the resource id the button's drawable was created from,
		// compared with raldator_choose.
		int id = shadowOf(((ImageButton) find(pay, button)).getDrawable()).getCreatedFromResId();
		return id == Util.getIdByName(pay, "drawable", "raldator_choose");
	}

	@Test
	public void payWithoutTokenOpensLoginInstead() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		RaldatorProxy.exitLogin(game);
		RaldatorProxy.startPay(game, "钻石礼包", "6", "G1", "s1");
		// Without a token, startPay opens NewLoginActivity instead of the pay screen.
		assertEquals(NewLoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alipayAnswersUnpaidUntilPaidAndBackGivesError() throws Exception {
		register("fay", "pw");
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Activity pay = payScreen(game);
		assertTrue(text(pay, "raldator_pay_order").contains("订单编号：G20261216"));
		assertEquals("6元", text(pay, "raldator_pay_money"));
		// The first option is chosen by default, and choosing the other one clears it, so only one
		// is ever chosen.
		assertTrue(chosen(pay, "raldator_pay_alipay_") && !chosen(pay, "raldator_pay_wechat_"));
		click(pay, "raldator_pay_wechat");
		assertTrue(chosen(pay, "raldator_pay_wechat_") && !chosen(pay, "raldator_pay_alipay_"));
		click(pay, "raldator_pay_alipay_");
		later();
		click(pay, "raldator_pay_btn");
		// The cancel answer shows a toast and leaves the screen open so the user can retry.
		waitFor(() -> PayTask.lastOrder != null && toast().equals("支付取消"));
		assertTrue(PayTask.lastOrder.contains("total_amount=6"));
		assertFalse(pay.isFinishing());
		PayTask.answerWith("9000");
		later();
		click(pay, "raldator_pay_btn");
		paid(game, pay);

		// Back gives the error result, and the last event code is still 1.
		pay = payScreen(game);
		pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("error", shadowOf(pay).getResultIntent().getStringExtra("data"));
		assertEquals(1, events.get(events.size() - 1).getCode());
	}

	@Test
	public void weixinPaysThroughThePayPage() throws Exception {
		register("gus", "pw");
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Activity pay = payScreen(game);
		click(pay, "raldator_pay_wechat_");
		click(pay, "raldator_pay_btn");
		// This option opens a web page for a result. Loading /pay_success.html there finishes the
		// page, and the pay screen then reports success.
		waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
		Activity web = open(pay);
		assertEquals(5, web.getIntent().getIntExtra("flag", 0));
		WebView view = (WebView) find(web, "raldator_webview_wv");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, BaseAPI.getAbsoluteUrl("/pay_success.html"));
		assertTrue(web.isFinishing());
		close(web);
		paid(game, pay);
	}

	@Test
	public void heepayReadsRespCodeAndRespMessage() throws Exception {
		register("hal", "pw");
		server.heepay = true;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Activity pay = payScreen(game);
		// Each row holds the plugin code, a PayResult-style result string and the toast expected,
		// or null for the final paying row. Every row before the last must leave the screen open.
		String[][] answers = { { "-1", null, "支付失败" }, { "00", null, "处理中..." }, { null, "resultStatus={8000};result={};memo={}", "支付结果确认中" },
				{ null, "resultStatus={4000};result={};memo={}", "支付失败" }, { null, "resultStatus={9000};result={};memo={}", null } };
		for (String[] answer : answers) {
			HeepayPlugin.answerWith(answer[0], answer[1]);
			later();
			click(pay, "raldator_pay_btn");
			waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
			// The plugin's activity is opened and closed so its result reaches the pay screen.
			close(open(pay));
			// The params end in ,22 for the default option and in ,30 after switching options, as
			// checked below.
			assertTrue(HeepayPlugin.lastParams.endsWith(",22"));
			if (answer[2] != null) {
				assertEquals(answer[2], toast());
				assertFalse(pay.isFinishing());
			}
		}
		paid(game, pay);
		assertEquals("支付成功", toast());

		Activity pay2 = payScreen(game);
		// Code 01 on the second option counts as paid.
		HeepayPlugin.answerWith("01", null);
		click(pay2, "raldator_pay_wechat");
		click(pay2, "raldator_pay_btn");
		waitFor(() -> shadowOf(pay2).peekNextStartedActivityForResult() != null);
		close(open(pay2));
		assertTrue(HeepayPlugin.lastParams.endsWith(",30"));
		paid(game, pay2);
	}

	@Test
	public void yxpayNeedsBalanceAndRealNameAsksForTheIdCard() throws Exception {
		register("ivy", "pw");
		// With askRealName set, paying from the balance first asks for real-name details.
		server.askRealName = true;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Activity pay = payScreen(game);
		click(pay, "raldator_pay_yx");
		click(pay, "raldator_pay_btn");
		answerDialog();
		assertTrue(describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("实名注册"));
		clickInDialog("raldator_dialog3_bind");
		Activity card = open(pay);
		assertEquals(View.VISIBLE, find(card, "raldator_bound_card_rl").getVisibility());
		later();
		// Empty fields fail locally. A malformed id number is only refused after the server
		// answers.
		click(card, "raldator_card_btn");
		assertEquals("姓名或身份证号码不能为空", toast());
		type(card, "raldator_card_name_et", "伊薇");
		type(card, "raldator_card_c_et", "12345");
		later();
		click(card, "raldator_card_btn");
		waitFor(() -> toast().equals("身份证号码不正确"));
		type(card, "raldator_card_c_et", "11010519491231002X");
		click(card, "raldator_card_btn");
		waitFor(card::isFinishing);
		close(card);
		assertEquals(Constants.RESULT_CODE_BOUND, shadowOf(card).getResultCode());

		later();
		click(pay, "raldator_pay_btn");
		// The balance payment fails until the server credits the account, and then the same button
		// completes the payment.
		waitFor(() -> toast().equals("余额不足"));
		server.credit("ivy", 10);
		click(pay, "raldator_pay_btn");
		paid(game, pay);
	}

	@Test
	public void phoneBindingChecksNumberAndCode() throws Exception {
		register("jon", "pw");
		register("kim", "pw");
		Activity bound = Robolectric.buildActivity(BoundActivity.class,
				new Intent().putExtra("BA", "transparent").putExtra("B", "phone")).setup().get();
		type(bound, "raldator_bound_acc_et", "13700002222");
		assertEquals("137 0000 2222", text(bound, "raldator_bound_acc_et"));
		later();
		// Empty fields and a short number fail locally. The wrong code is only caught by the
		// server.
		click(bound, "raldator_bound_btn");
		assertEquals("手机号或验证码不能为空", toast());
		type(bound, "raldator_bound_acc_et", "1370000");
		later();
		click(bound, "raldator_bound_code_btn");
		assertEquals("手机号不合法", toast());
		type(bound, "raldator_bound_acc_et", "13700002222");
		click(bound, "raldator_bound_code_btn");
		// The countdown starts at 60 and reads 59 after one second of idle time.
		waitFor(() -> text(bound, "raldator_bound_code_btn").equals("60"));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("59", text(bound, "raldator_bound_code_btn"));
		type(bound, "raldator_bound_code_et", "wrong");
		later();
		click(bound, "raldator_bound_btn");
		waitFor(() -> toast().equals("验证码错误"));
		type(bound, "raldator_bound_code_et", server.smsCode("13700002222"));
		click(bound, "raldator_bound_btn");
		waitFor(bound::isFinishing);
		assertEquals(Constants.RESULT_CODE_BOUND, shadowOf(bound).getResultCode());
		assertEquals("success", shadowOf(bound).getResultIntent().getStringExtra("data"));
		// The phone is bound to the current user, the account registered last. On success the code
		// button shows its starting label again.
		assertEquals("kim", UserInfo.getUsername(ConfigUtil.ins(bound)));
		assertEquals("获取验证码", text(bound, "raldator_bound_code_btn"));

		// A number that is already bound is refused when a code is requested.
		Activity again = Robolectric.buildActivity(BoundActivity.class,
				new Intent().putExtra("BA", "tra").putExtra("B", "phone")).setup().get();
		type(again, "raldator_bound_acc_et", "13700002222");
		later();
		click(again, "raldator_bound_code_btn");
		waitFor(() -> toast().equals("该手机号已被绑定"));
	}

	@Test
	public void alipayStatusesMapToCallbacksAndPayResultReadsTheStatus() throws Exception {
		// The two arrays line up: 9000 success, 8000 dealing, 6001 cancel, 6002 error 3, 4000
		// error 2, and any other status error 1.
		String[] statuses = { "9000", "8000", "6001", "6002", "4000", "1234" };
		String[] expected = { "success", "dealing", "cancel", "error3", "error2", "error1" };
		final List<String> got = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String status : statuses) {
			PayTask.answerWith(status);
			new Alipay(activity, "order", new Alipay.AlipayResultCallBack() {
				public void onSuccess() { got.add("success"); }
				public void onDealing() { got.add("dealing"); }
				public void onError(int code) { got.add("error" + code); }
				public void onCancel() { got.add("cancel"); }
			}).doPay();
			// before is read after doPay returns. If the callback ran synchronously, before would
			// already count it and the wait below would never end.
			int before = got.size();
			waitFor(() -> got.size() > before);
		}
		assertArrayEquals(expected, got.toArray());

		// PayResult takes the text between the braces after resultStatus=, and gives null when
		// that key is absent.
		assertEquals("9000", new PayResult("resultStatus={9000};result={partner=1};memo={}").getResultStatus());
		assertNull(new PayResult("result={};memo={}").getResultStatus());
	}
}
