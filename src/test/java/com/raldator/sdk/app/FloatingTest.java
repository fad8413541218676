/*
 * Tests the floating overlay from RaldatorXF and its gift page, the user-centre account switch,
 * the welcome banner and notice after login, and the update dialog. Overlays live in separate
 * windows rather than in an activity's view tree. icons and inWindows therefore search every
 * window root. loggedInGame runs a stored-token login to completion, so later steps see the game
 * after its result has been handled.
 */
package com.raldator.sdk.app;

import static com.raldator.example.ExampleLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.raldator.sdk.app.util.AccountFloatingLayer;
import com.raldator.sdk.app.util.Util;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class FloatingTest extends SdkTestBase {

	/**
	 * This counts the window roots that contain the floating icon id. A duplicate overlay would
	 * show up as a count above 1.
	 */
	private static int icons() {
		int count = 0;
		for (View root : windows()) {
			count += root.findViewById(Util.getIdByName(root.getContext(), "id", "raldator_floating_icon")) != null ? 1 : 0;
		}
		return count;
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// It returns an empty string when no alert dialog exists, so polling with startsWith never
		// meets a null.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The game after a login with a stored token, once it has handled the result. */
	private Activity loggedInGame() throws Exception {
		// The caller must have registered an account first, so the login screen finishes on its
		// stored token without any input.
		Activity game = game();
		Activity login = open(game);
		waitFor(login::isFinishing);
		close(login);
		return game;
	}

	@Test
	public void floatingIconShowsOnceOpensGiftsAndGoesWithOnDestroy() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		RaldatorXF.onCreate(game, 0.5f);
		// A second onCreate on the same activity must not add a second icon.
		RaldatorXF.onCreate(game, 0.5f);
		// Window additions are posted to the main looper, so it is idled before counting.
		ShadowLooper.idleMainLooper();
		assertEquals(1, icons());
		inWindows("raldator_floating_icon").performClick();
		assertEquals(RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT, shadowOf(game).getNextStartedActivityForResult().requestCode);
		// onDestroy removes the icon and must also reset whatever blocked the duplicate, because
		// the next onCreate shows the icon again.
		RaldatorXF.onDestroy();
		assertEquals(0, icons());
		RaldatorXF.onCreate(game, 0.5f);
		ShadowLooper.idleMainLooper();
		assertEquals(1, icons());
	}

	@Test
	public void giftPageClaimsAGiftAndUserCentreSwitchesTheAccount() throws Exception {
		register("leo", "pw");
		Activity game = loggedInGame();
		ShadowLooper.idleMainLooper();
		inWindows("raldator_floating_icon").performClick();
		Activity gifts = open(game);
		ListView list = (ListView) find(gifts, "raldator_gift_lv");
		// The gift list loads asynchronously and the server supplies three entries.
		waitFor(() -> list.getCount() == 3);
		assertTrue(describe(list.getAdapter().getView(0, null, list)).contains("新手礼包"));
		list.performItemClick(null, 0, 0);
		waitFor(() -> latestMessage().startsWith("礼包码："));
		String code = latestMessage();
		assertTrue(code.matches("礼包码：\\w{8}"));
		// Resetting the dialogs makes the wait below need a new dialog. The second claim must
		// return the same code, not a fresh one.
		ShadowDialog.reset();
		list.performItemClick(null, 0, 0);
		waitFor(() -> latestMessage().startsWith("礼包码："));
		assertEquals(code, latestMessage());

		click(gifts, "raldator_gift_user");
		Activity centre = open(gifts);
		// Flag 4 opens the user centre. The URL carries game=1001 and the current userid and
		// token.
		assertEquals(4, centre.getIntent().getIntExtra("flag", 0));
		assertTrue(centre.getIntent().getStringExtra("url").matches(".*/user\\.html\\?game=1001&userid=\\d+&token=\\w+"));
		// The switch button finishes the centre. That result makes the gift page finish with
		// RESULT_CODE_SWITCH_ACCOUNT.
		click(centre, "raldator_webview_sw");
		close(centre);
		assertTrue(gifts.isFinishing());
		close(gifts);
		assertEquals(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, shadowOf(gifts).getResultCode());

		// After a switch, the next login must show the saved-account footprint without logging in
		// again. The count of /sign.html calls must not grow.
		int signs = java.util.Collections.frequency(server.calls, "/sign.html");
		Activity login = open(game);
		waitFor(() -> find(login, "raldator_login_fl").getVisibility() == View.VISIBLE);
		assertEquals("leo", text(login, "raldator_login_footprint_tv"));
		assertEquals(signs, java.util.Collections.frequency(server.calls, "/sign.html"));
	}

	@Test
	public void loginResultShowsWelcomeAndNoticeAndUploadsTheRole() throws Exception {
		register("max", "pw");
		server.notice = "<b>今晚维护</b>";
		Activity game = loggedInGame();
		waitFor(() -> describe(game.getWindow().getDecorView()).contains("[max，欢迎进入游戏！]"));
		// The notice is HTML, and the view shows its text with the tags removed.
		assertEquals("今晚维护", ((android.widget.TextView) inWindows("raldator_notice_tv")).getText().toString());
		inWindows("raldator_notice_btn").performClick();
		assertNull(inWindows("raldator_notice_tv"));
		// The role upload happens asynchronously after login, so the test waits for the server to
		// record it.
		waitFor(() -> server.roles.size() == 1);
		assertEquals("勇者", server.roles.get(0).get("role"));

		// With no notice from the server, a further login shows no notice view.
		server.notice = null;
		loggedInGame();
		assertNull(inWindows("raldator_notice_tv"));
	}

	@Test
	public void welcomeBannerSlidesOnlyForALoggedInUser() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// With no logged-in user, show adds no banner even after 600 ms.
		RaldatorProxy.exitLogin(game);
		new AccountFloatingLayer(game).show(game);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertNull(inWindows("raldator_account_hint_tv"));

		register("ned", "pw");
		new AccountFloatingLayer(game).show(game);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("ned，欢迎进入游戏！", ((android.widget.TextView) inWindows("raldator_account_hint_tv")).getText().toString());
		// The banner removes itself later, so the test polls until it is gone.
		waitFor(() -> inWindows("raldator_account_hint_tv") == null);
	}

	@Test
	public void updateDialogFollowsVersionAndForce() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Intent data = new Intent().putExtra("version", 123).putExtra("force", "0").putExtra("download", "http://example.invalid/g.apk");
		// Version 123 shows no dialog. Version 124 without the other extras shows none either.
		// putExtra changes data and returns it, so each later call carries every extra set so far.
		RaldatorProxy.updateDialog(game, data);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		RaldatorProxy.updateDialog(game, new Intent().putExtra("version", 124));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		RaldatorProxy.updateDialog(game, data.putExtra("version", 124));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When not forced, the negative button is visible. The positive button opens the download
		// URL and dismisses the dialog.
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.invalid/g.apk", shadowOf(game).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		// When forced, the dialog can't be cancelled and has no visible negative button. It stays
		// open after the download is started.
		RaldatorProxy.updateDialog(game, data.putExtra("force", "1"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
		assertTrue(dialog.isShowing());
	}
}
