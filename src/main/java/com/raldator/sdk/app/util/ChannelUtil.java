/*
 * Reads the application's "channel" meta-data value as text.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

	/**
	 * @return 游戏在application的meta-data "channel" 中设置的渠道，没有时为空串
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("channel") != null) {
				// toString covers meta-data that Android stores as numbers, so a value of 3
				// returns "3".
				return info.metaData.get("channel").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Missing meta-data, a missing key or a failed lookup all return an empty string.
		return "";
	}
}
