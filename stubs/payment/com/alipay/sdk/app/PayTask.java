/*
 * Stand-in for the Alipay SDK's PayTask. Alipay is a billing service and is not rebuilt here:
 * this stand-in takes no money and answers unpaid (resultStatus 6001, cancelled by the user).
 * Only a test's own call to answerWith may make it answer another status, such as 9000 (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static String nextStatus = "6001";

	/** The order string of the last payment asked for. */
	public static String lastOrder;

	public PayTask(Activity activity) {
	}

	/** For tests: the status that the next payments answer. */
	public static void answerWith(String status) {
		nextStatus = status;
	}

	/**
	 * showLoading is ignored here, while the real PayTask shows a loading indicator when it is
	 * true.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		lastOrder = orderInfo;
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", nextStatus);
		result.put("result", "");
		result.put("memo", "9000".equals(nextStatus) ? "" : "未支付");
		return result;
	}
}
