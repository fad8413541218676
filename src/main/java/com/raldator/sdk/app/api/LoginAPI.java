/*
 * Named wrappers that each POST a caller-supplied parameter map to one fixed server path through
 * BaseAPI.request. The response reaches the given Base listener tagged with requestCode, and a
 * loading dialog is shown on mContext meanwhile. Every method has the same shape and only the path
 * differs. A method name does not always match its path.
 */
package com.raldator.sdk.app.api;

import android.content.Context;

import com.raldator.sdk.app.Base;
import com.raldator.sdk.app.net.RequestParams;

import java.util.Map;

/**
 * Calls on one instance share BaseAPI's single dialog field, so only the most recent request's
 * dialog is the one tracked and closed.
 */
public class LoginAPI extends BaseAPI {

	/**
	 * Creating an instance does not touch the shared HTTP client; that happens on the first
	 * request.
	 */
	public LoginAPI() {
		super();
	}

	/**
	 * The map is wrapped in RequestParams. requestCode is not sent to the server, only echoed back
	 * to listener.refresh on success.
	 */
	public void pge(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		// Every path here uses HTTPMETHOD_POST, so the GET branch of request is never taken from
		// this class.
		request("/package.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void gift(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/gift.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void sign(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/sign.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void api(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/api.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void verify(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/verify.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void note(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/note.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	/**
	 * Returns at once. The result arrives later through listener.refresh with this requestCode, or
	 * with Base.ERROR on failure.
	 */
	public void login(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/login.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void mobile(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/mobile.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	// 注册
	public void register(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/register.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	/**
	 * Posts to "/npay.html", not to a path named after the method.
	 */
	public void spay(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/npay.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void tourist(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/tourist.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void bind(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/bind.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	public void card(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/card.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	/**
	 * Posts to "/kf.html", not to a path named after the method.
	 */
	public void service(Map<String, String> params, final Base listener, final int requestCode, Context mContext) {
		RequestParams requestParams = new RequestParams(params);
		request("/kf.html", requestParams, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
}
