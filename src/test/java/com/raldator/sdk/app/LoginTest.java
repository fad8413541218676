/*
 * Walks the login flows of NewLoginActivity and the screens it opens, against the local server.
 * Covered flows: guest login, stored-token login, the bind-phone prompt, saved accounts, account
 * login and registration, phone login by SMS code or password, and the titled web pages. menu and
 * footprint wait for the two start states: no saved accounts gives the menu, and saved accounts
 * without a token give the footprint row. toGame checks how the login screen finishes and hands
 * its result back for further checks.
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
import android.widget.ListView;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class LoginTest extends SdkTestBase {

	private Activity menu(Activity login) throws Exception {
		waitFor(() -> find(login, "raldator_login_menu_rl").getVisibility() == View.VISIBLE);
		return login;
	}

	private Activity footprint(Activity login) throws Exception {
		waitFor(() -> find(login, "raldator_login_fl").getVisibility() == View.VISIBLE
				&& find(login, "raldator_login_footprint_rl").getVisibility() == View.VISIBLE);
		return login;
	}

	private void logout() {
		// exitLogin only needs a Context, so an activity that was never started is enough. It
		// clears the stored token, which is what makes the next login stop at a start screen.
		RaldatorProxy.exitLogin(Robolectric.buildActivity(Activity.class).get());
	}

	/** The login screen finishes, and the game gets 200 with the result of the screen below. */
	private Intent toGame(Activity game, Activity login) throws Exception {
		waitFor(login::isFinishing);
		close(login);
		// The result code is read from the login activity itself, and it is the same code for
		// success and for error.
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		return shadowOf(login).getResultIntent();
	}

	@Test
	public void guestLoginFromTheMenuReachesTheGame() throws Exception {
		Activity game = game();
		Activity login = menu(open(game));
		// Reaching the menu takes exactly one request, /api.html, and after it the base URL points
		// at the local server.
		assertEquals("/api.html", server.calls.get(0));
		assertEquals(server.calls.size(), 1);
		assertTrue(BaseAPI.API_URL.startsWith("http://127.0.0.1:"));
		click(login, "raldator_login_menu_ll1");
		clickInDialog("raldator_dialog_btn2");
		assertEquals("success", toGame(game, login).getStringExtra("data"));
		assertEquals("登录成功", toast());
		// Event code 0 marks a login. The payment tests expect 1.
		assertEquals(0, events.get(0).getCode());
		assertTrue(server.calls.contains("/tourist.html"));
	}

	@Test
	public void storedTokenLogsInAtOnceAndBackGivesError() throws Exception {
		register("lina", "pw123");
		Activity game = game();
		Activity login = open(game);
		Intent data = toGame(game, login);
		assertEquals("success", data.getStringExtra("data"));
		// On a stored-token login, the msg extra carries the stored token.
		assertEquals(UserInfo.getToken(ConfigUtil.ins(game)), data.getStringExtra("msg"));
		assertTrue(server.calls.contains("/sign.html"));

		// Once logged out, the saved account leads to the footprint row. Back there finishes with
		// error under the same login result code.
		logout();
		login = footprint(open(game()));
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("error", shadowOf(login).getResultIntent().getStringExtra("data"));
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
	}

	@Test
	public void authAnswerAsksToBindLaterOrNow() throws Exception {
		register("mira", "pw123");
		// With askPhone set, the server's answer makes the login screen ask for a phone binding
		// before it finishes.
		server.askPhone = true;
		Activity login = open(game());
		answerDialog();
		assertTrue(describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("绑定一个手机账号"));
		// Choosing later finishes the login with success at once.
		clickInDialog("raldator_dialog2_btn1");
		assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("data"));

		ShadowDialog.reset();
		Activity game = game();
		login = open(game);
		answerDialog();
		// Choosing now opens BoundActivity in phone mode. Backing out of it still completes the
		// login with success.
		clickInDialog("raldator_dialog2_btn2");
		Activity bound = open(login);
		assertEquals("phone", bound.getIntent().getStringExtra("B"));
		assertEquals(View.VISIBLE, find(bound, "raldator_bound_phone_rl").getVisibility());
		click(bound, "raldator_bound_back");
		close(bound);
		assertEquals("success", toGame(game, login).getStringExtra("data"));
	}

	@Test
	public void savedAccountsCanBePickedDeletedAndEntered() throws Exception {
		register("anna", "pw1");
		register("bert", "pw2");
		logout();
		Activity login;
		synchronized (server) {
			login = open(game()); // the window gets focus before the stand-in answers, as on a device
		}
		footprint(login);
		// The account registered last is the one shown in the footprint row.
		assertEquals("bert", text(login, "raldator_login_footprint_tv"));

		click(login, "raldator_login_footprint_open");
		ListView list = (ListView) inWindows("raldator_login_po_lv");
		// The popup lists both saved accounts, and picking row 0 selects the other account.
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("anna", text(login, "raldator_login_footprint_tv"));
		// The delete icon on row 1 removes that account from both the popup and the stored list.
		list.getAdapter().getView(1, null, list).findViewById(find(login, "raldator_login_fl").getResources()
				.getIdentifier("raldator_login_item_del", "id", login.getPackageName())).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, AccountParse.stringToList(UserInfo.getAccount(ConfigUtil.ins(login))).size());

		// More switches to the menu. Back from the menu returns to the footprint row instead of
		// finishing the screen.
		click(login, "raldator_login_footprint_more");
		assertEquals(View.VISIBLE, find(login, "raldator_login_menu_rl").getVisibility());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, find(login, "raldator_login_footprint_rl").getVisibility());
		assertFalse(login.isFinishing());

		// Logging in from the footprint row uses the account picked earlier.
		click(login, "raldator_login_footprint_btn");
		waitFor(login::isFinishing);
		assertEquals("anna", UserInfo.getUsername(ConfigUtil.ins(login)));
	}

	@Test
	public void accountScreenRefusesBadInputAndPassesLoginOn() throws Exception {
		register("carl", "secret");
		logout();
		Activity game = game();
		Activity login = footprint(open(game));
		click(login, "raldator_login_footprint_more");
		click(login, "raldator_login_menu_ll3");
		Activity acc = open(login);
		// later() comes before each click whose toast is checked, because a toast too soon after
		// the last one is dropped.
		later();
		// With both fields empty the check happens locally, so the toast can be read without
		// waiting.
		click(acc, "raldator_account_login_btn");
		assertEquals("用户名或密码不能为空", toast());
		type(acc, "raldator_account_login_acc", "carl");
		type(acc, "raldator_account_login_pass", "wrong");
		later();
		click(acc, "raldator_account_login_btn");
		waitFor(() -> toast().equals("账号或密码错误"));

		// The register panel rejects mismatched passwords locally. Only the duplicate-name check
		// waits for the server.
		click(acc, "raldator_account_login_reg");
		type(acc, "raldator_account_reg_acc", "carl");
		type(acc, "raldator_account_reg_pass1", "a");
		type(acc, "raldator_account_reg_pass2", "b");
		later();
		click(acc, "raldator_account_reg_btn");
		assertEquals("两次密码输入不同", toast());
		type(acc, "raldator_account_reg_pass2", "a");
		later();
		click(acc, "raldator_account_reg_btn");
		waitFor(() -> toast().equals("该账号已被注册"));
		click(acc, "raldator_account_reg_back");

		// Forget password opens the web page with flag 1 on /resetpass.html.
		click(acc, "raldator_account_login_forget");
		Intent web = shadowOf(acc).getNextStartedActivity();
		assertEquals(1, web.getIntExtra("flag", 0));
		assertTrue(web.getStringExtra("url").endsWith("/resetpass.html"));

		// The correct password finishes the account screen with RESULT_CODE_ACCOUNT. The login
		// screen passes its msg on to the game unchanged.
		type(acc, "raldator_account_login_pass", "secret");
		click(acc, "raldator_account_login_btn");
		waitFor(acc::isFinishing);
		close(acc);
		assertEquals(Constants.RESULT_CODE_ACCOUNT, shadowOf(acc).getResultCode());
		assertEquals("carl", UserInfo.getUsername(ConfigUtil.ins(game)));
		assertEquals(shadowOf(acc).getResultIntent().getStringExtra("msg"), toGame(game, login).getStringExtra("msg"));
	}

	@Test
	public void phoneNumberRegistersWithSmsCodeThenLogsInByCodeOrPassword() throws Exception {
		Activity game = game();
		Activity login = menu(open(game));
		click(login, "raldator_login_menu_ll2");
		Activity phone = open(login);
		type(phone, "raldator_mobile_verify_number", "13812345678");
		// The number is shown grouped 3-4-4 with spaces.
		assertEquals("138 1234 5678", text(phone, "raldator_mobile_verify_number"));
		// A 128 prefix fails the local number check, so no request is made.
		type(phone, "raldator_mobile_verify_number", "12812345678");
		later();
		click(phone, "raldator_mobile_verify_next");
		assertEquals("手机号不合法", toast());

		type(phone, "raldator_mobile_verify_number", "13812345678");
		click(phone, "raldator_mobile_verify_next");
		// Next sends an SMS code, and the countdown starts at 60.
		waitFor(() -> server.smsCode("13812345678") != null && text(phone, "raldator_mobile_reg_code").equals("60"));
		assertEquals("即将登录手机号：138 1234 5678", text(phone, "raldator_mobile_reg_tv"));
		// One second of idle time moves the countdown to 59.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("59", text(phone, "raldator_mobile_reg_code"));
		// The clause link opens web flag 2 and the policy link opens flag 3.
		click(phone, "raldator_mobile_reg_clause");
		assertEquals(2, shadowOf(phone).getNextStartedActivity().getIntExtra("flag", 0));
		click(phone, "raldator_mobile_reg_policy");
		assertEquals(3, shadowOf(phone).getNextStartedActivity().getIntExtra("flag", 0));
		type(phone, "raldator_mobile_reg_et", server.smsCode("13812345678"));
		click(phone, "raldator_mobile_reg_btn");
		waitFor(phone::isFinishing);
		close(phone);
		assertEquals(Constants.RESULT_CODE_MOBILE, shadowOf(phone).getResultCode());
		assertEquals("success", toGame(game, login).getStringExtra("data"));

		// registered by code: no password, so the code view
		Activity again = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(again, "raldator_mobile_verify_number", "13812345678");
		click(again, "raldator_mobile_verify_next");
		// A number the server already knows gets the login view rather than the registration view.
		waitFor(() -> find(again, "raldator_mobile_login_code_rl").getVisibility() == View.VISIBLE);
		later();
		// A number registered by code has no password, so the password login is refused before any
		// request.
		click(again, "raldator_mobile_login_btn_pass");
		assertEquals("此账号未设置密码，请用验证码登录", toast());
		click(again, "raldator_mobile_login_code_btn");
		waitFor(() -> text(again, "raldator_mobile_login_code_btn").equals("60"));
		type(again, "raldator_mobile_login_code_et", server.smsCode("13812345678"));
		click(again, "raldator_mobile_login_btn");
		waitFor(again::isFinishing);
		assertEquals("13812345678", UserInfo.getUsername(ConfigUtil.ins(again)));
	}

	@Test
	public void phoneWithPasswordLogsInAndRegisterLinkPassesAccountResultOn() throws Exception {
		// This binds a phone number to the registered account, which gives that number a password
		// for the steps below.
		register("dora", "pw9");
		Activity bound = Robolectric.buildActivity(BoundActivity.class,
				new Intent().putExtra("BA", "tra").putExtra("B", "phone")).setup().get();
		type(bound, "raldator_bound_acc_et", "13900001111");
		click(bound, "raldator_bound_code_btn");
		waitFor(() -> server.smsCode("13900001111") != null);
		type(bound, "raldator_bound_code_et", server.smsCode("13900001111"));
		click(bound, "raldator_bound_btn");
		waitFor(bound::isFinishing);

		Activity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(phone, "raldator_mobile_verify_number", "13900001111");
		click(phone, "raldator_mobile_verify_next");
		// A number with a password gets the password login view.
		waitFor(() -> find(phone, "raldator_mobile_login_pass_rl").getVisibility() == View.VISIBLE
				&& find(phone, "raldator_mobile_login_rl").getVisibility() == View.VISIBLE);
		click(phone, "raldator_mobile_login_forget");
		assertEquals(1, shadowOf(phone).getNextStartedActivity().getIntExtra("flag", 0));
		type(phone, "raldator_mobile_login_pass_et", "bad");
		later();
		click(phone, "raldator_mobile_login_btn");
		waitFor(() -> toast().equals("账号或密码错误"));

		// The register link opens the account screen with its register panel showing. Finishing it
		// with RESULT_CODE_MAA makes the phone screen finish with RESULT_CODE_MOBILE, and the new
		// account becomes the current user.
		click(phone, "raldator_mobile_login_reg");
		Activity acc = open(phone);
		assertEquals(View.VISIBLE, find(acc, "raldator_account_reg_rl").getVisibility());
		type(acc, "raldator_account_reg_acc", "emil");
		type(acc, "raldator_account_reg_pass1", "pw");
		type(acc, "raldator_account_reg_pass2", "pw");
		click(acc, "raldator_account_reg_btn");
		waitFor(acc::isFinishing);
		close(acc);
		assertEquals(Constants.RESULT_CODE_MAA, shadowOf(acc).getResultCode());
		assertTrue(phone.isFinishing());
		assertEquals(Constants.RESULT_CODE_MOBILE, shadowOf(phone).getResultCode());
		assertEquals("emil", UserInfo.getUsername(ConfigUtil.ins(phone)));

		// A second number is registered by SMS code only, so it has no password.
		Activity byCode = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(byCode, "raldator_mobile_verify_number", "13700002222");
		click(byCode, "raldator_mobile_verify_next");
		waitFor(() -> server.smsCode("13700002222") != null);
		type(byCode, "raldator_mobile_reg_et", server.smsCode("13700002222"));
		click(byCode, "raldator_mobile_reg_btn");
		waitFor(byCode::isFinishing);

		// a code-only number first, then back: the password number gets the password view
		Activity byPass = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(byPass, "raldator_mobile_verify_number", "13700002222");
		click(byPass, "raldator_mobile_verify_next");
		waitFor(() -> find(byPass, "raldator_mobile_login_code_rl").getVisibility() == View.VISIBLE
				&& find(byPass, "raldator_mobile_login_rl").getVisibility() == View.VISIBLE);
		click(byPass, "raldator_mobile_login_back");
		type(byPass, "raldator_mobile_verify_number", "13900001111");
		click(byPass, "raldator_mobile_verify_next");
		waitFor(() -> find(byPass, "raldator_mobile_login_pass_rl").getVisibility() == View.VISIBLE
				&& find(byPass, "raldator_mobile_login_rl").getVisibility() == View.VISIBLE);
		// Going back and entering the password number must hide the code view left over from the
		// code-only number.
		assertEquals(View.GONE, find(byPass, "raldator_mobile_login_code_rl").getVisibility());
		type(byPass, "raldator_mobile_login_pass_et", "pw9");
		click(byPass, "raldator_mobile_login_btn");
		waitFor(byPass::isFinishing);
		assertEquals("dora", UserInfo.getUsername(ConfigUtil.ins(byPass)));
	}

	@Test
	public void webPagesTitleByFlagCloseOnBackAndHandOtherLinksToTheSystem() throws Exception {
		// Titles are indexed by flag minus 1, for flags 1 to 5.
		String[] titles = { "忘记密码", "服务条款", "隐私政策", "用户中心", "支付" };
		for (int flag = 1; flag <= 5; flag++) {
			Activity web = Robolectric.buildActivity(RaldatorWebViewActivity.class,
					new Intent().putExtra("flag", flag).putExtra("url", BaseAPI.getAbsoluteUrl("/resetpass.html"))).setup().get();
			assertEquals(titles[flag - 1], text(web, "raldator_webview_title"));
			// Only the user centre, flag 4, shows the switch button.
			assertEquals(flag == 4 ? View.VISIBLE : View.GONE, find(web, "raldator_webview_sw").getVisibility());
			WebView view = (WebView) find(web, "raldator_webview_wv");
			// A link with a non-http scheme is handed to the system as ACTION_VIEW. It is started
			// from the application context, so the intent is read from there.
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://pay?id=1");
			Intent system = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, system.getAction());
			assertEquals("weixin://pay?id=1", system.getDataString());
			click(web, "raldator_webview_back");
			assertTrue(web.isFinishing());
		}
	}
}
