/*
 * Sends GET and POST requests with HttpURLConnection, each on a new thread, and hands the answer
 * to an HCKHttpResponseHandler on the main looper. send calls onStart on the caller's thread. The
 * worker then attaches stored cookies, writes any form body, reads the status, headers and body,
 * and saves Set-Cookie values to the cookie store. The outcome is posted as one main-thread task
 * that calls onSuccess or onFailure and then onFinish. Each worker reads the timeout and the
 * cookie store when it runs.
 */
package com.raldator.sdk.app.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * HTTP客户端：请求在后台线程执行，回调交给主线程
 */
public class HCKHttpClient {

	/**
	 * In milliseconds, used for both connecting and reading.
	 */
	private int timeout = 10000;
	private PersistentCookieStore cookieStore;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setCookieStore(PersistentCookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void get(String url, RequestParams params, HCKHttpResponseHandler handler) {
		String query = params == null ? "" : params.toString();
		// Parameters join an existing query with "&" and otherwise start one with "?". For
		// example, "/pge?x=1" with "y=2" becomes "/pge?x=1&y=2", and empty parameters leave the
		// URL unchanged.
		String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
		send(full, "GET", null, handler);
	}

	public void post(String url, RequestParams params, HCKHttpResponseHandler handler) {
		// A null parameter set becomes an empty body, so a POST always writes a body, while GET
		// passes null and writes none.
		send(url, "POST", params == null ? "" : params.toString(), handler);
	}

	private void send(final String url, final String method, final String body, final HCKHttpResponseHandler handler) {
		handler.onStart(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					String cookies = cookieStore == null ? "" : cookieStore.header();
					if (cookies.length() > 0) {
						conn.setRequestProperty("Cookie", cookies);
					}
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					final int status = conn.getResponseCode();
					final List<Header> headers = new ArrayList<Header>();
					for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
						// HttpURLConnection lists the status line under a null key, and that entry
						// is skipped.
						if (field.getKey() != null) {
							for (String value : field.getValue()) {
								headers.add(new BasicHeader(field.getKey(), value));
							}
							if (cookieStore != null && field.getKey().equalsIgnoreCase("Set-Cookie")) {
								cookieStore.save(field.getValue());
							}
						}
					}
					boolean ok = status >= 200 && status < 300;
					// Non-2xx answers read the error stream, which may be null, so content can be
					// null.
					final String content = read(ok ? conn.getInputStream() : conn.getErrorStream());
					if (ok) {
						deliver(new Runnable() {
							@Override
							public void run() {
								handler.onSuccess(status, headers.toArray(new Header[0]), content);
							}
						}, handler, url);
					} else {
						// For example, a 404 reaches onFailure as an IOException reading "HTTP
						// 404", together with the error body.
						fail(new IOException("HTTP " + status), content, handler, url);
					}
				} catch (IOException e) {
					// Connection failures and timeouts reach onFailure with null content.
					fail(e, null, handler, url);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private void fail(final Throwable error, final String content, final HCKHttpResponseHandler handler, String url) {
		deliver(new Runnable() {
			@Override
			public void run() {
				handler.onFailure(error, content);
			}
		}, handler, url);
	}

	private void deliver(final Runnable callback, final HCKHttpResponseHandler handler, final String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.run();
				// Runs in the same task right after the outcome callback, so onFinish always comes
				// last.
				handler.onFinish(url);
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The body is decoded as UTF-8 whatever charset the server declares.
		return out.toString("UTF-8");
	}
}
