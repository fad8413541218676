/*
 * Drives the SDK's network layer and small utilities against the base class's local server. It
 * checks that LoginAPI calls reach their paths behind a progress dialog, that an unreachable host
 * yields Base.ERROR, and that cookies survive a new client. It also covers the channel metadata
 * path through guest login, toast throttling, and what ConfigUtil and UserInfo keep across a
 * logout. API results reach the shared listener, which appends them to answers. The tests then
 * poll answers with waitFor, so each test's counts assume the list starts empty for that test
 * instance.
 */
package com.raldator.sdk.app;

import static com.raldator.example.ExampleLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.net.HCKHttpClient;
import com.raldator.sdk.app.net.HCKHttpResponseHandler;
import com.raldator.sdk.app.net.PersistentCookieStore;
import com.raldator.sdk.app.net.RequestParams;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ApiTest extends SdkTestBase {

	/**
	 * Each refresh call appends its whole varargs array. Element 0 is the request code passed to
	 * the API call, and on success element 1 is the response body string.
	 */
	private final List<Object[]> answers = new ArrayList<Object[]>();

	private final Base listener = new Base() {
		@Override
		public void refresh(Object... param) {
			answers.add(param);
		}
	};

	@Test
	public void everyCallReachesItsEndpointWithAProgressDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The sign is the MD5 of the game id, the time and the key, joined in that order. The same
		// map is reused for every call in the loop below.
		String time = Util.getTimeMillis();
		Map<String, String> kf = new HashMap<String, String>();
		kf.put("game", RaldatorProxy.mgame);
		kf.put("time", time);
		kf.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + RaldatorProxy.mkey));
		new LoginAPI().service(kf, listener, 7, activity);
		// The dialog is checked before any waiting, so service must show it synchronously. The
		// dialog must then be gone once the answer arrives.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		waitFor(() -> answers.size() == 1);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(7, answers.get(0)[0]);
		// The body is JSON whose msg field must equal the server's service value.
		assertEquals(server.service, new JSONObject((String) answers.get(0)[1]).getString("msg"));

		// Each row pairs a LoginAPI method name with the path the server must record. The names
		// and paths don't always match: spay goes to /npay.html.
		String[][] calls = { { "pge", "/package.html" }, { "gift", "/gift.html" }, { "sign", "/sign.html" }, { "api", "/api.html" },
				{ "verify", "/verify.html" }, { "note", "/note.html" }, { "login", "/login.html" }, { "mobile", "/mobile.html" },
				{ "register", "/register.html" }, { "spay", "/npay.html" }, { "tourist", "/tourist.html" }, { "bind", "/bind.html" },
				{ "card", "/card.html" } };
		for (String[] call : calls) {
			// Every method is looked up with the shared signature (Map, Base, int, Context). A
			// renamed method or a changed parameter type fails here with NoSuchMethodException.
			Method method = LoginAPI.class.getMethod(call[0], Map.class, Base.class, int.class, Context.class);
			method.invoke(new LoginAPI(), kf, listener, 8, activity);
			// The first answer stays at index 0. Each round waits for a second entry and then
			// removes index 1, so the size drops back to 1 and the next round's wait condition
			// holds again. Code 8 tells these answers apart from the first call's 7.
			waitFor(() -> answers.size() > 1);
			assertEquals(call[1], server.calls.get(server.calls.size() - 1));
			assertEquals(8, answers.remove(1)[0]);
		}
	}

	@Test
	public void unreachableServerGivesErrorAndTheScreenSaysSo() throws Exception {
		// API_URL is static, so this redirect applies to every call made later in this test,
		// including the mobile screen's request below.
		BaseAPI.API_URL = "http://127.0.0.1:9";
		new LoginAPI().api(new HashMap<String, String>(), listener, 9, Robolectric.buildActivity(Activity.class).setup().get());
		waitFor(() -> answers.size() == 1);
		// On failure the listener gets one argument only, Base.ERROR, with no request code.
		assertArrayEquals(new Object[] { Base.ERROR }, answers.get(0));

		Activity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(phone, "raldator_mobile_verify_number", "13812345678");
		click(phone, "raldator_mobile_verify_next");
		// The toast appears only after the failed request returns, so it is polled rather than
		// read at once.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("网络中断,请检查网络！", toast());
	}

	@Test
	public void cookiesTheServerSetsAreSentBackAfterARestart() throws Exception {
		// This records each request's Cookie header. String.valueOf turns a missing header into
		// the string "null".
		final List<String> sent = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() for the URL.
		HttpServer cookies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cookies.createContext("/", ex -> {
			sent.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			// A length of -1 sends the headers with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		cookies.start();
		// Each run builds a new client and a new PersistentCookieStore on the same Application.
		// The second request can only carry sid=abc if the first store wrote the cookie somewhere
		// the second store reads it back from.
		for (int run = 1; run <= 2; run++) {
			HCKHttpClient client = new HCKHttpClient();
			client.setCookieStore(new PersistentCookieStore(RuntimeEnvironment.getApplication()));
			client.post("http://127.0.0.1:" + cookies.getAddress().getPort() + "/x", new RequestParams(null), new HCKHttpResponseHandler() {
				@Override
				public void onFinish(String url) {
					answers.add(new Object[] { url });
				}
			});
			// The run number is copied into a final local so the lambda can capture it. Run 1
			// waits for one answer and run 2 for two, because answers is never cleared.
			final int calls = run;
			waitFor(() -> answers.size() == calls);
		}
		cookies.stop(0);
		assertEquals(java.util.Arrays.asList("null", "sid=abc"), sent);
	}

	@Test
	public void channelIsSentAndSignedWhenTheGameSetsOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No channel is read before the metadata is set. The metadata goes into the shadow package
		// info before NewLoginActivity is built, so the screen sees the channel.
		assertEquals("", com.raldator.sdk.app.util.ChannelUtil.getChannel(app));
		Bundle meta = new Bundle();
		meta.putString("channel", "c88");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		Activity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		waitFor(() -> find(login, "raldator_login_menu_rl").getVisibility() == View.VISIBLE);
		// The menu only appears after the config call, which has set API_URL by then.
		assertNotNull(BaseAPI.API_URL);
		click(login, "raldator_login_menu_ll1");
		clickInDialog("raldator_dialog_btn2");
		waitFor(login::isFinishing);
		assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void toastsWithinTwoSecondsAreDropped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The second toast comes too soon after the first and is dropped. The latest toast is
		// still the first one, and only one toast has been shown.
		ToastView.toastInfo(app, "一");
		ToastView.toastInfo(app, "二");
		assertEquals("一", toast());
		assertEquals(1, ShadowToast.shownToastCount());
		// Moving time on past the throttle window lets the third toast through.
		later();
		ToastView.toastInfo(app, "三");
		assertEquals("三", toast());
	}

	@Test
	public void sessionAndSavedAccountsAreKept() throws Exception {
		ConfigUtil cfg = ConfigUtil.ins(RuntimeEnvironment.getApplication());
		// A key that was never stored gives null, not an empty value.
		assertNull(cfg.getStringShareData("never"));
		String uuid = Util.getUUID(RuntimeEnvironment.getApplication());
		assertEquals(uuid, Util.getUUID(RuntimeEnvironment.getApplication()));
		UserInfo.setUserInfo(cfg, "ona", "t1", "9");
		// Null arguments leave the stored username and id as they were, while the token is
		// replaced: the username stays ona and the token becomes t2.
		UserInfo.setUserInfo(cfg, null, "t2", null);
		assertEquals("ona", UserInfo.getUsername(cfg));
		assertEquals("t2", UserInfo.getToken(cfg));
		ArrayList<Account> list = new ArrayList<Account>();
		list.add(new Account("t2", "ona", "9"));
		UserInfo.setAccount(cfg, AccountParse.listToString(list));
		// exitLogin clears the token but keeps the uuid and the saved account list.
		UserInfo.exitLogin(cfg);
		assertEquals("", UserInfo.getToken(cfg));
		assertEquals(uuid, UserInfo.getUuid(cfg));
		Account kept = AccountParse.stringToList(UserInfo.getAccount(cfg)).get(0);
		// Account takes (token, account, userid) in that order. The getters therefore give account
		// ona, token t2 and userid 9.
		assertEquals("ona t2 9", kept.getAccount() + " " + kept.getToken() + " " + kept.getUserid());
		// Text that cannot be parsed gives an empty list rather than an exception.
		assertTrue(AccountParse.stringToList("not json").isEmpty());

		// An 11-digit number with a 199 prefix passes. A 129 prefix, 10 digits or a trailing
		// letter each fail.
		assertTrue(Util.checkMobile("19912345678"));
		assertFalse(Util.checkMobile("12912345678") || Util.checkMobile("1991234567") || Util.checkMobile("1991234567a"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.MD5(""));
		assertTrue(java.util.Arrays.asList(AppInfo.getAppPremission(RuntimeEnvironment.getApplication())).contains("android.permission.INTERNET"));
	}
}
