/*
 * Wraps the app's raldator_sdk SharedPreferences behind one shared instance. Every ins call
 * refreshes the preferences and the editor from the application context before returning it.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存储，整个应用共用一个实例
 */
public class ConfigUtil {

	private static final String PREFS_NAME = "raldator_sdk";

	private static ConfigUtil instance;

	private SharedPreferences.Editor editor;

	private SharedPreferences prefs;

	private ConfigUtil() {
	}

	public static synchronized ConfigUtil ins(Context context) {
		if (instance == null) {
			instance = new ConfigUtil();
		}
		// 始终指向当前应用的配置
		instance.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A new editor on every ins call means commit only sends edits made through the current
		// editor.
		instance.editor = instance.prefs.edit();
		return instance;
	}

	public void storeShareDataWithCommit(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void commit() {
		editor.commit();
	}

	public String getStringShareData(String key) {
		// Null when the key has never been stored.
		return prefs.getString(key, null);
	}
}
