/*
 * Shared HTTP plumbing for the SDK's server calls. Paths are resolved against API_URL or
 * API_SERVER and sent through one static HCKHttpClient. Subclasses call request, which shows a
 * progress dialog and builds the client with a persistent cookie store if none exists yet. It then
 * picks POST or GET, and on success or failure closes the dialog and notifies a Base listener.
 */
package com.raldator.sdk.app.api;

import android.app.ProgressDialog;
import android.content.Context;

import com.raldator.sdk.app.Base;
import com.raldator.sdk.app.net.HCKHttpClient;
import com.raldator.sdk.app.net.HCKHttpResponseHandler;
import com.raldator.sdk.app.net.PersistentCookieStore;
import com.raldator.sdk.app.net.RequestParams;

import org.apache.http.Header;

public abstract class BaseAPI {

	public static String API_URL = null;
	public static String NAME = null;

	public static final String API_SERVER = "https://api.sdk-host.example";
	public static final String API_KEY = "";
	private static PersistentCookieStore cookieStore;

	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";
	public static final String currentVersionCode = "123";

	/**
	 * Plain concatenation, so relativeUrl should start with a slash; "/login.html" with API_URL
	 * null becomes API_SERVER + "/login.html".
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return API_URL == null ? API_SERVER + relativeUrl : API_URL + relativeUrl;

	}

	public static void get(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public interface MessageListener {
		public abstract void OnMessageGet(String msg);
	}

	/**
	 * Shared by every instance. It is built either by getInstance, with only a timeout, or by
	 * request, with a timeout and a cookie store, whichever runs first.
	 */
	private static HCKHttpClient client = null;

	// 获取HttpClient实例
	public static HCKHttpClient getInstance() {

		if (client != null) {
			return client;
		} else {
			client = new HCKHttpClient();
			client.setTimeout(15000);
			return client;
		}
	}

	private ProgressDialog mProgressDialog;

	/**
	 * Exceptions while building or showing the dialog are swallowed, so the request goes ahead
	 * without one.
	 */
	private void showLoadDialog(Context mContext) {
		try {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("数据加载中，请稍候……");
			mProgressDialog.show();
		} catch (Exception e) {
		}
	}

	private void closeDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	protected void request(String url, RequestParams params, String postMethod, final Base listener,
			final int requestCode, Context mContext) {
		showLoadDialog(mContext);
		if (client == null) {
			client = new HCKHttpClient();
			client.setTimeout(15000);
			// The cookie store uses the first caller's Context and is then shared by all later
			// requests through the static client.
			cookieStore = new PersistentCookieStore(mContext);
			client.setCookieStore(cookieStore);
		}

		// Any other method string, including lowercase "post", is sent as GET.
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new HCKHttpResponseHandler() {
				@Override
				public void onStart(String url) {
					super.onStart(url);
				}

				@Override
				public void onFinish(String url) {
					super.onFinish(url);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					super.onSuccess(statusCode, headers, content);
					closeDialog();
					// The dialog is closed before the listener runs, and the listener gets the raw
					// body with the caller's requestCode.
					listener.refresh(requestCode, content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					closeDialog();
					// Failures report only Base.ERROR, without the request code or the error body.
					listener.refresh(Base.ERROR);
				}
			});
		} else {
			get(url, params, new HCKHttpResponseHandler() {
				@Override
				public void onStart(String url) {
					super.onStart(url);
				}

				@Override
				public void onFinish(String url) {
					super.onFinish(url);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					super.onSuccess(statusCode, headers, content);
					closeDialog();
					listener.refresh(requestCode, content);

				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					closeDialog();
					listener.refresh(Base.ERROR);
				}
			});
		}

	}
}
