/*
 * Shows how a game hooks into the SDK. onCreate initialises it with the game id and key, attaches
 * the floating layer and starts login; onActivityResult reacts to the login and account-switch
 * results; onDestroy detaches the floating layer.
 */
package com.raldator.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.raldator.sdk.app.RaldatorProxy;
import com.raldator.sdk.app.RaldatorXF;

/**
 * What a game writes to use the SDK.
 */
public class GameActivity extends Activity {

	public static final String GAME = "1001";
	/**
	 * ExampleLauncher passes this same GAME and KEY pair to AccountServer.
	 */
	public static final String KEY = "e3b0c44298fc1c149afbf4c8996fb924";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("游戏画面");
		setContentView(view);
		RaldatorProxy.init(GAME, KEY);
		RaldatorXF.onCreate(this, 0.3f);
		RaldatorProxy.startLogin(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result data is read only after both codes match, so other results never touch data.
		if (requestCode == RaldatorProxy.REQUEST_CODE_LOGIN && resultCode == RaldatorProxy.RESULT_CODE_LOGIN
				&& "success".equals(data.getStringExtra("data"))) {
			RaldatorProxy.updateDialog(this, data);
			RaldatorXF.hintUserInfo(this);
			RaldatorProxy.uploadRole(this, "1", "勇者", "1", "0", "1", "1");
		}
		// GiftBagActivity finishes with this result code when its user center reports a switch,
		// and login is then started over.
		if (requestCode == RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT && resultCode == RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT) {
			RaldatorProxy.exitLogin(this);
			RaldatorProxy.startLogin(this);
		}
	}

	@Override
	protected void onDestroy() {
		RaldatorXF.onDestroy();
		super.onDestroy();
	}
}
