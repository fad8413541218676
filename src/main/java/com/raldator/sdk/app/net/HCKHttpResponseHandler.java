/*
 * Base callback class with empty methods, so callers override only what they need. HCKHttpClient
 * calls onStart, then onSuccess or onFailure, then onFinish.
 */
package com.raldator.sdk.app.net;

import org.apache.http.Header;

/**
 * 请求回调，均在主线程执行
 */
public class HCKHttpResponseHandler {

	public void onStart(String url) {
	}

	public void onSuccess(int statusCode, Header[] headers, String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onFinish(String url) {
	}
}
