/*
 * Small helpers for resource lookup, timestamps, a stored device id and a mobile-number check.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class Util {

	public static int getIdByName(Context context, String type, String name) {
		// Returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getTimeMillis() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 设备标识，首次生成后保存
	 */
	public static String getUUID(Context context) {
		ConfigUtil cfg = ConfigUtil.ins(context);
		String uuid = UserInfo.getUuid(cfg);
		// Null and empty both count as missing; a new random UUID is then stored and reused on
		// later calls.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			UserInfo.setUuid(cfg, uuid);
		}
		return uuid;
	}

	public static boolean checkMobile(String mobile) {
		// Must be exactly 11 digits, starting with 1 followed by 3 to 9; null gives false.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
