/*
 * Sets up a Robolectric test for each SDK screen test. Before each test it starts the server,
 * loads ConfigUtil with the application and initialises RaldatorProxy with the game id and key. It
 * then subscribes itself to the default EventBus, so every MessageEvent lands in events, and
 * clears ToastView's time gate. After each test it tears the same pieces down. Subclasses then
 * drive GameActivity or RaldatorAccountActivity and read back toasts, view texts and answer
 * dialogs through the helpers.
 */
package com.raldator.sdk.app;

import static com.raldator.example.ExampleLauncher.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.raldator.example.GameActivity;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.stub.AccountServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The stand-in server, the SDK's settings and the EventBus messages, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected AccountServer server;
	/**
	 * Filled only by onEvent; JUnit makes a fresh instance for each test, so each test starts with
	 * an empty list.
	 */
	protected final List<MessageEvent> events = new ArrayList<MessageEvent>();

	@Before
	public void startSdk() throws Exception {
		server = startServer();
		ConfigUtil.ins(RuntimeEnvironment.getApplication());
		RaldatorProxy.init(GameActivity.GAME, GameActivity.KEY);
		// Needs the @Subscribe method below; without this registration events stays empty.
		EventBus.getDefault().register(this);
		// Clears any toast time left by an earlier test, so this test's first toast is not held
		// back.
		later();
	}

	@After
	public void stopSdk() {
		// The default EventBus outlives the test, so an instance still registered would keep
		// receiving later tests' events.
		EventBus.getDefault().unregister(this);
		RaldatorXF.onDestroy();
		Crouton.cancelAllCroutons();
		stopServer(server);
	}

	@Subscribe
	public void onEvent(MessageEvent event) {
		events.add(event);
	}

	/** Lets ToastView's two seconds pass, so that the next message shows. */
	protected static void later() throws Exception {
		// mTime is static, hence the null target in setLong; zero makes the last toast look long
		// past.
		Field last = ToastView.class.getDeclaredField("mTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	protected static String toast() {
		// Looks up raldator_toast_tv by its name at run time, inside the custom view of the latest
		// toast.
		TextView tv = ShadowToast.getLatestToast().getView().findViewById(Util.getIdByName(RuntimeEnvironment.getApplication(), "id", "raldator_toast_tv"));
		return tv.getText().toString();
	}

	protected static String text(Activity activity, String name) {
		// The cast throws ClassCastException if the named view is not a TextView.
		return ((TextView) find(activity, name)).getText().toString();
	}

	/** A game that has started the login screen, once the stand-in has given the API address. */
	protected Activity game() {
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Waits past the requests' progress dialogs for the dialog that an answer shows. */
	protected static void answerDialog() throws Exception {
		// Each request shows a ProgressDialog first, so waiting for just any dialog would return
		// before the answer arrives.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	/** Registers an account on RaldatorAccountActivity, which logs it in and saves it. */
	protected void register(String user, String pass) throws Exception {
		final Activity reg = Robolectric.buildActivity(RaldatorAccountActivity.class).setup().get();
		click(reg, "raldator_account_login_reg");
		type(reg, "raldator_account_reg_acc", user);
		type(reg, "raldator_account_reg_pass1", pass);
		type(reg, "raldator_account_reg_pass2", pass);
		click(reg, "raldator_account_reg_btn");
		// The result intent is read only once the screen is finishing, which is when the
		// registration flow has ended.
		waitFor(reg::isFinishing);
		assertEquals("success", shadowOf(reg).getResultIntent().getStringExtra("data"));
	}
}
