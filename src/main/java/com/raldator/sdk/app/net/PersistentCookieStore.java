/*
 * Keeps cookies as name and value pairs in their own SharedPreferences file. HCKHttpClient feeds
 * Set-Cookie headers to save and sends the text from header as the Cookie header. Domain, path and
 * expiry time are not kept, so every stored cookie goes with every request the client makes.
 */
package com.raldator.sdk.app.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * 保存服务器下发的Cookie，重启后仍随请求发送
 */
public class PersistentCookieStore {

	private static final String COOKIE_PREFS = "CookiePrefsFile";

	private final SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
	}

	void save(List<String> setCookies) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String header : setCookies) {
			for (HttpCookie cookie : HttpCookie.parse(header)) {
				// An already expired cookie deletes any stored value of that name.
				if (cookie.hasExpired()) {
					editor.remove(cookie.getName());
				} else {
					editor.putString(cookie.getName(), cookie.getValue());
				}
			}
		}
		// One commit after all headers are handled; a later cookie with the same name overwrites
		// an earlier one.
		editor.commit();
	}

	String header() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			// For example, sid=abc and lang=zh give "sid=abc; lang=zh", in whatever order getAll
			// returns. An empty store gives an empty string, and then no Cookie header is sent.
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
