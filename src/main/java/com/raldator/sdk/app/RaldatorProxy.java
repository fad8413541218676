/*
 * Static entry points a host game calls into the SDK. init stores the game id and key; uploadRole
 * later reads them to build the request signature and the encrypted device field, so init is
 * expected to run first. Login and payment open SDK activities with startActivityForResult and the
 * public request codes, so their results reach the caller's onActivityResult. The config object,
 * HTTP client and cookie store are static and lazily created on first use, then shared by every
 * later call. updateDialog compares a version carried in an Intent with BaseAPI's current version
 * code and may show an update prompt.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.net.HCKHttpClient;
import com.raldator.sdk.app.net.HCKHttpResponseHandler;
import com.raldator.sdk.app.net.PersistentCookieStore;
import com.raldator.sdk.app.net.RequestParams;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class RaldatorProxy{
	/**
	 * 登录请求码
	 */
	public static int REQUEST_CODE_LOGIN = 100;
	/**
	 * 登录结果码
	 */
	public static int RESULT_CODE_LOGIN = 200;
	/**
	 * 支付请求码
	 */
	public static int REQUEST_CODE_PAY = 300;
	/**
	 * 支付结果码
	 */
	public static int RESULT_CODE_PAY = 400;
	/**
	 * Created from whichever Activity or Context first reaches exitLogin, startPay or uploadRole,
	 * then reused by all three.
	 */
	private static ConfigUtil cfg;
	/**
	 * Built on the first request with a 15 second timeout and a persistent cookie store, then
	 * reused for every later upload.
	 */
	private static HCKHttpClient client = null;
	private static PersistentCookieStore cookieStore = null;
	/**
	 * Null until init runs; uploadRole puts it in the request, the signature and the device
	 * encryption.
	 */
	protected static String mgame = null;
	protected static String mkey = null;


	/**
	 *
	 * 初始化参数
	 *
	 * @param game
	 *
	 * @param key
	 *
	 */
	public static void init(String game, String key) {
		mgame = game;
		mkey = key;
	}

	/**
	 *
	 * @param act 主Activity
	 */

	public static void startLogin(Activity act) {
		Intent intent = new Intent(act, NewLoginActivity.class);

		// The outcome comes back to act's onActivityResult under REQUEST_CODE_LOGIN.
		act.startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 *
	 * 退出登陆
	 *
	 * @param act
	 */

	public static void exitLogin(Activity act) {
		if (cfg == null) {
			cfg = ConfigUtil.ins(act);
		}
		UserInfo.exitLogin(cfg);
	}

	/**
	 *
	 * @param act
	 *            在onActivityResult(int requestCode, int resultCode, Intent data)方法中接收返回值。
	 * @param info
	 * @param money
	 * @param order
	 * @param server
	 */
	public static void startPay(Activity act, String info, String money,
			String order, String server) {
		if (cfg == null) {
			cfg = ConfigUtil.ins(act);
		}
		String token = UserInfo.getToken(cfg);
		// A null or empty token means no one is logged in, so login starts instead and this
		// payment is dropped; the caller has to call startPay again after login.
		if (TextUtils.isEmpty(token)){
			RaldatorProxy.startLogin(act);
			return;
		}

		Intent intent = new Intent(act, PayActivity.class);
		intent.putExtra("info", info);
		intent.putExtra("money", money);
		intent.putExtra("order", order);
		intent.putExtra("server", server);
		act.startActivityForResult(intent, REQUEST_CODE_PAY);
	}

	/**
	 * 游戏可以判断版本号是否有更新
	 *
	 * 若有则单独调用此方法弹出升级提示窗口
	 *
	 * @param context 当前上下文对象
	 * @param data 包含版本号所对应的数据
	 */
	public static void updateDialog(final Context context, Intent data) {
		// A missing "version" extra reads as 0, so no dialog appears unless the current version
		// code is negative.
		int version = data.getIntExtra("version", 0);
		final String force = data.getStringExtra("force");

		// Throws NumberFormatException if BaseAPI.currentVersionCode is not an integer string.
		int current_version = Integer.parseInt(BaseAPI.currentVersionCode);
		if (version > current_version) {
			String currentVersionName = AppInfo.getAppVersionName(context);
			String edition = data.getStringExtra("edition");
			final String download = data.getStringExtra("download");

			// Force "0" gives a dialog the user can decline. Force values other than "0" and "1",
			// or none, show nothing.
			if ("0".equals(force)) {
				new AlertDialog.Builder(context).setTitle("软件更新").setMessage("当前版本：" + currentVersionName + "，发现新版本：" + edition + "，是否更新？")
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(download);
								intent.setData(content_url);
								context.startActivity(intent);
								dialog.dismiss();
							}
						})

						.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

			} else if ("1".equals(force)) {
				AlertDialog dialog = new AlertDialog.Builder(context).setTitle("软件更新").setMessage("当前版本：" + currentVersionName + "，发现新版本：" + edition + "，是否更新？")
						.setPositiveButton("立即更新", null).setCancelable(false).show();  //为了不让用户点击返回键dismiss
				// This listener is set on the button after show(), which replaces the builder's
				// handling that would dismiss the dialog. Each tap opens the link again and the
				// dialog stays up. Because the dialog is not cancelable, the user cannot leave it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(download);
								intent.setData(content_url);
								context.startActivity(intent);
							}
						});

			}
		}
	}

	/**
	 * 游戏上传游戏角色信息
	 *
	 * @param context
	 * @param server
	 * @param role
	 * @param level
	 * @param less
	 * @param gid
	 * @param area
	 */
	public static void uploadRole(Context context, String server, String role, String level, String less, String gid, String area) {
		// One timestamp goes into the request, the signature and the encrypted device payload, so
		// all three carry the same value.
		String time = Util.getTimeMillis();
		if (cfg == null) {
			cfg = ConfigUtil.ins(context);
		}
		String user = UserInfo.getUserid(cfg);

		Map<String, String> input = new HashMap<String, String>();
		input.put("game", mgame);
		input.put("user", user);
		input.put("server", server);
		input.put("role", role);
		input.put("level", level);
		input.put("less", less);
		input.put("time", time);
		input.put("gid", gid);
		input.put("area", area);

		String device = Util.getUUID(context);
		if (!(TextUtils.isEmpty(device))) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);

				// The second argument is the MD5 of the key. The third is the 16-character slice,
				// indices 8 to 23, of the game id's MD5.
				String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(mkey), (MD5Util.MD5(mgame).substring(8, 24)));
				// If encryption throws, the field is left out and the upload still goes ahead
				// without it.
				input.put("device", deviceText);
			} catch (Exception e) {

			}
		}
		// Fields are joined in this fixed order with the key at the end. gid, area and device are
		// not part of the signed string.
		input.put("sign", MD5Util.MD5(mgame + user + server + role + level + less + time + mkey));
		role(context, input);
	}

	private static void role(Context context, Map<String, String> input) {
		RequestParams params = new RequestParams(input);
		// The map becomes query parameters of a GET request to the role path.
		request(context,"/role.html",params);
	}

	private static void get(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		client.get(BaseAPI.getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * The client is built with the first caller's context; later calls reuse it even when they
	 * pass another context.
	 */
	private static void request(Context context,String url, RequestParams params){
		if (client == null) {
			client = new HCKHttpClient();
			client.setTimeout(15000);
			cookieStore = new PersistentCookieStore(context);
			client.setCookieStore(cookieStore);
		}
		get(url, params, new HCKHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}

			@Override
			public void onFinish(String url) {
				super.onFinish(url);
			}

			@Override
			public void onStart(String url) {
				super.onStart(url);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  String content) {
				super.onSuccess(statusCode, headers, content);
			}
		});
	}
}
