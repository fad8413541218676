/*
 * Drives the SDK end to end under Robolectric. startServer points the SDK's HTTPS traffic at a
 * local AccountServer, and run creates GameActivity and then uses open, close and the click
 * helpers to step through the login screen, the result handed back to the game, the role upload,
 * the floating icon and the gift page. Network answers arrive on background threads and are posted
 * to the main looper, so every step that waits on the server goes through waitFor, which keeps
 * idling that looper. The shared map opened links each started activity to its opener, so open
 * must come before close for the same activity.
 */
package com.raldator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.stub.AccountServer;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays Android's part for the example: starts the stand-in account server, routes the SDK's
 * fixed API host to it, runs GameActivity and walks a player through the SDK's screens,
 * printing what each shows. Run: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	/**
	 * Filled by open and emptied by close. It maps each started activity to its opener and to the
	 * intent it was started with, which are the two things receiveResult needs to route the result
	 * back.
	 */
	private static final Map<Activity, Object[]> opened = new HashMap<Activity, Object[]>();

	/**
	 * Starts the stand-in and sends BaseAPI.API_SERVER's https calls to its TLS entrance through the
	 * JVM's proxy settings, trusting its certificate.
	 */
	public static AccountServer startServer() throws Exception {
		AccountServer server = new AccountServer(GameActivity.GAME, GameActivity.KEY);
		server.start();
		// The host name of BaseAPI.API_SERVER is handed to startTls, and the returned port is the
		// one the proxy properties below point https connections at.
		int port = server.startTls(new URL(BaseAPI.API_SERVER).getHost());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		// Replaces the default socket factory for every HttpsURLConnection in the JVM, and it
		// stays in force after stopServer.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSockets());
		// Cleared here so that the value printed in run is whatever this run put there, not a
		// value left over in the JVM.
		BaseAPI.API_URL = null;
		return server;
	}

	public static void stopServer(AccountServer server) {
		// Clearing the proxy properties lets later https connections in the same JVM go direct
		// again; run's finally block calls this even when a step fails.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		server.stop();
	}

	/** Runs the main looper until the condition holds, as answers from the network arrive. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds, each an idle plus a 10 ms sleep, which is about five seconds for
		// background request threads to post their answers to the main looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle and check after the loop, so a condition met by the final posted task
		// still passes; otherwise the test fails with an AssertionError.
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Starts the activity that `from` asked to start for a result, as Android would. */
	public static Activity open(Activity from) throws Exception {
		// Takes the next pending start-for-result from the opener's shadow. If `from` started
		// nothing, this is null and the next line throws.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity through create, start and resume and makes it visible, and then
		// window focus is reported as gained.
		Activity activity = Robolectric.buildActivity(type, started.intent).setup().windowFocusChanged(true).get();
		opened.put(activity, new Object[] { from, started.intent });
		return activity;
	}

	/** Hands the result of a finished activity back to the one that opened it. */
	public static void close(Activity finished) {
		// Only activities returned by open have an entry. The record is removed so that each
		// activity's result is delivered once.
		Object[] from = opened.remove(finished);
		// Delivers the finished activity's result code and intent to the opener's onActivityResult
		// under the request code of the original intent; the idle then runs whatever the opener
		// posted in response.
		shadowOf((Activity) from[0]).receiveResult((Intent) from[1], shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views in windows of their own over the screens: the floating icon, hints and notices. */
	public static List<View> windows() {
		// Robolectric's window manager shadow records every view added with addView, such as
		// FloatingLayer's icon view.
		Object manager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
	}

	/** The first view of that name in a window of its own, or null. */
	public static View inWindows(String name) {
		for (View root : windows()) {
			// Looks the id up through each root's own context, the same way the SDK resolves
			// names.
			View found = root.findViewById(Util.getIdByName(root.getContext(), "id", name));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static View find(Activity activity, String name) {
		return activity.findViewById(Util.getIdByName(activity, "id", name));
	}

	public static void click(Activity activity, String name) {
		find(activity, name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, String name, String text) {
		((TextView) find(activity, name)).setText(text);
	}

	public static void clickInDialog(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(Util.getIdByName(dialog.getContext(), "id", name)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a player sees on a view tree. */
	public static String describe(View view) {
		// Hidden and gone views, and everything under them, add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Buttons and edit fields are TextViews too, so their labels and contents show, while an
		// empty text adds nothing. For example, a layout holding text views A and B yields "[A]
		// [B] ".
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() > 0 ? "[" + text + "] " : "";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(describe(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static void show(String screen, View view) {
		System.out.println(screen + ": " + describe(view));
	}

	@Test
	public void run() throws Exception {
		AccountServer server = startServer();
		try {
			// GameActivity.onCreate itself starts the login activity for a result, which
			// open(game) then launches.
			Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			final Activity login = open(game);
			waitFor(() -> find(login, "raldator_login_menu_rl").getVisibility() == View.VISIBLE);
			System.out.println("API address from the stand-in: " + BaseAPI.API_URL);
			show("登录界面 " + login.getClass().getSimpleName(), login.getWindow().getDecorView());

			// Clicking this menu entry opens a dialog. The next line prints it, the one after
			// presses its second button, and after that the login activity finishes itself.
			click(login, "raldator_login_menu_ll1");
			show("游客登录确认", ShadowDialog.getLatestDialog().getWindow().getDecorView());
			clickInDialog("raldator_dialog_btn2");
			// isFinishing turns true once the login activity calls finish, which must happen
			// before close can read its result.
			waitFor(login::isFinishing);
			close(login);
			Intent result = shadowOf(login).getResultIntent();
			System.out.println("游戏收到登录结果 " + shadowOf(login).getResultCode() + ": data=" + result.getStringExtra("data")
					+ " userid=" + result.getStringExtra("userid"));
			// GameActivity.onActivityResult uploads the role only when the result data is
			// "success", so a role reaching the server confirms that path ran.
			waitFor(() -> server.roles.size() > 0);
			System.out.println("角色已上传: " + server.roles.get(0).get("role"));

			show("欢迎提示", inWindows("raldator_account_hint_tv"));
			// Null if no added window holds that id; the click below needs the icon to be present.
			View icon = inWindows("raldator_floating_icon");
			System.out.println("悬浮图标: " + (icon != null ? "显示" : "无"));
			icon.performClick();
			// Clicking the icon makes the game start the gift page for a result, which open then
			// launches.
			final Activity gifts = open(game);
			// The list stays empty until the package answer reaches GiftBagActivity.refresh and
			// replaces its gifts.
			waitFor(() -> ((ListView) find(gifts, "raldator_gift_lv")).getCount() > 0);
			show("礼包页面 " + gifts.getClass().getSimpleName(), gifts.getWindow().getDecorView());
			((ListView) find(gifts, "raldator_gift_lv")).performItemClick(null, 0, 0);
			// A successful gift answer shows its code in a dialog whose message starts with the
			// prefix GiftBagActivity writes, so that prefix marks success.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("礼包码"));
			System.out.println("领取新手礼包: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			stopServer(server);
		}
		System.out.println("示例结束");
	}
}
