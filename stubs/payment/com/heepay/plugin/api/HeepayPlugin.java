/*
 * Stand-in for the Heepay payment plugin. Heepay is a billing service and is not rebuilt here:
 * pay opens the stand-in's own screen for a result, which closes at once with result code 4128
 * and the extras respCode "-1" (unpaid) and respMessage, as the plugin hands them back.
 * Only a test's own call to answerWith may make it answer paid ("01" or an Alipay respMessage).
 */
package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HeepayPlugin {

	public static final int RESULT_CODE = 4128;

	private static String respCode = "-1";
	private static String respMessage = null;

	/** The parameters of the last payment asked for: token id, agent id, bill number, pay type. */
	public static String lastParams;

	/** For tests: what the next payments answer. */
	public static void answerWith(String code, String message) {
		respCode = code;
		respMessage = message;
	}

	public static void pay(Activity activity, String params) {
		lastParams = params;
		activity.startActivityForResult(new Intent(activity, PayScreen.class), 0x1020);
	}

	/** The plugin's pay screen, which answers at once. */
	public static class PayScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent data = new Intent();
			data.putExtra("respCode", respCode);
			data.putExtra("respMessage", respMessage);
			setResult(RESULT_CODE, data);
			finish();
		}
	}
}
