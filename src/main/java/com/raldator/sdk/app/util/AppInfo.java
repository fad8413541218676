/*
 * Static helpers that read the host app's own package data from PackageManager: icon, version name
 * and code, label, requested permissions and first signature. Each public method first resolves
 * the package name through getPackageName, then queries PackageManager again. On
 * NameNotFoundException the stack trace is printed and the method returns its default of null or
 * 0.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

/**
 * 类描述：应用信息工具
 */
public class AppInfo {

	/**
	 * 调用getPackageInfo获取包名
	 * 
	 * @param context
	 *            上下文
	 * @return 当前应用的包名
	 */
	private static String getPackageName(Context context) {
		// Looks up PackageInfo for context.getPackageName() and reads packageName back; stays null
		// if NameNotFoundException is thrown.
		String packname = null;
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packname = info.packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return packname;
	}

	public static Drawable getAppIcon(Context context) {
		Drawable drawable = null;
		try {
			String packname = getPackageName(context);
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info;
			info = pm.getApplicationInfo(packname, 0);
			drawable = info.loadIcon(pm);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 调用getPackageInfo获取版本信息，获取版本名称
	 * 
	 * @param context
	 *            上下文
	 * @return 当前应用的版本名称
	 */
	public static String getAppVersionName(Context context) {
		String versionName = null;
		try {

			String packname = getPackageName(context);
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packinfo = packageManager.getPackageInfo(packname, 0);
			// versionName is null when the manifest sets none, and that null is returned as is.
			versionName = packinfo.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * 调用getPackageInfo获取版本号
	 * 
	 * @param context
	 *            上下文
	 * @return 当前应用的版本号
	 */
	public static int getAppVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		try {

			String packname = getPackageName(context);
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packinfo = packageManager.getPackageInfo(packname, 0);
			versionCode = packinfo.versionCode;

		} catch (NameNotFoundException e) {

			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * 调用getPackageInfo获取程序的名字(name)
	 * 
	 * @param context
	 *            上下文
	 * @return 当前应用的名字
	 */
	public static String getAppName(Context context) {
		String appName = null;
		try {

			String packname = getPackageName(context);
			// 获取packagemanager的实例
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info;
			info = pm.getApplicationInfo(packname, 0);
			// loadLabel returns a CharSequence from the app's label, converted here with toString.
			appName = info.loadLabel(pm).toString();

		} catch (NameNotFoundException e) {

			e.printStackTrace();
		}

		return appName;
	}

	/**
	 * 获取应用APP权限（数组）
	 * 
	 * @param context
	 *            上下文
	 * @return 当前应用的权限
	 */
	public static String[] getAppPremission(Context context) {
		String[] permissions = null;
		try {
			String packname = getPackageName(context);
			// GET_PERMISSIONS is needed for requestedPermissions to be filled in the returned
			// PackageInfo.
			PackageInfo packinfo = context.getPackageManager().getPackageInfo(packname, PackageManager.GET_PERMISSIONS);
			// 获取所有权限（数组）
			permissions = packinfo.requestedPermissions;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return permissions;
	}

	/**
	 * 获取签名
	 * 
	 * @param context
	 *            上下文
	 * @return 当前应用的签名
	 */
	public static String getAppSignature(Context context) {
		String str = null;
		try {
			String packname = getPackageName(context);
			// GET_SIGNATURES fills signatures. Only the first entry is converted, and
			// toCharsString gives its hex text.
			PackageInfo packinfo = context.getPackageManager().getPackageInfo(packname, PackageManager.GET_SIGNATURES);
			Signature[] signature = packinfo.signatures;
			str = signature[0].toCharsString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return str;
	}
}
