/*
 * Shows short messages to the user in two ways: a centered custom-layout Toast, throttled to at
 * most one every two seconds, and a Crouton greeting that includes the stored username. Both look
 * up their layout and text view ids by name through Util.getIdByName.
 */
package com.raldator.sdk.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * 消息提示工具类
 *
 */
public class ToastView {
	/**
	 * Time in milliseconds of the last toast actually shown, shared by all callers; starting at 0
	 * lets the first call through.
	 */
	private static long mTime = 0;
	
	@SuppressLint("InflateParams")
	public static void toastInfo(Context context, String message) {
		long cTime = System.currentTimeMillis();
		// Calls within 2000 ms of the last shown toast are dropped, not queued; e.g. last shown at
		// 10000 and called at 11500 gives 1500, so nothing appears.
		if (cTime - mTime > 2000) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(Util.getIdByName(context, "layout",
					"raldator_toast"), null);
			TextView tv = (TextView) view.findViewById(Util.getIdByName(
					context, "id", "raldator_toast_tv"));
			tv.setText(message);
			Toast toast = new Toast(context);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Updated only when a toast is shown, so dropped calls do not push the window forward.
			mTime = cTime;
		}
	}

	public static void toastHint(Activity activity) {
		// The application context is used for inflating and reading config; the activity itself is
		// needed only by Crouton.
		Context context = activity.getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(Util.getIdByName(context, "layout",
				"raldator_account_hint"), null);
		TextView tv = (TextView) view.findViewById(Util.getIdByName(
				context, "id", "raldator_account_hint_tv"));
		// A missing username prints as "null", since string concatenation converts it.
		tv.setText(UserInfo.getUsername(ConfigUtil.ins(context)) + "，欢迎进入游戏！");
		Crouton.make(activity, view).show();
	}
}
