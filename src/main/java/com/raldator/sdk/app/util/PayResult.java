/*
 * Extracts the resultStatus value from a raw payment result string.
 */
package com.raldator.sdk.app.util;

/**
 * 解析支付宝结果：resultStatus={…};result={…};memo={…}
 */
public class PayResult {

	private String resultStatus;

	public PayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				// "resultStatus={9000};memo={}" gives 9000. Without such a part the status stays
				// null, and a later matching part overrides an earlier one.
				resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
