/*
 * Runs the SDK's account screen, which holds a login form and a register form in one layout and
 * shows one at a time. onCreate binds views, wires listeners and text watchers, and picks the
 * starting form from the "MAA" extra. The login and register buttons build a signed parameter map
 * and hand it to LoginAPI, which reports back through refresh with the request code. A success
 * response is stored in UserInfo and the saved-account list, then exit returns the session fields
 * to the caller and finishes. currentView and isMAA together decide what back navigation does.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RaldatorAccountActivity extends Activity implements Base, Constants {

	/**
	 * Application context, used for resource id lookups and toasts so they do not hold a reference
	 * to this activity.
	 */
	private Context mContext;

	/**
	 * Request code passed to api.login and matched again in refresh to route the login response.
	 */
	private static final int LOGIN_CODE = 301;

	/**
	 * Request code passed to api.register and matched in refresh to route the register response.
	 */
	private static final int REGISTER_CODE = 302;

	private LinearLayout raldator_account_login_reg;

	private Button raldator_account_login_btn, raldator_account_reg_btn;

	private EditText raldator_account_login_acc, raldator_account_login_pass,
			raldator_account_reg_acc, raldator_account_reg_pass1,
			raldator_account_reg_pass2;

	private ImageView raldator_account_login_acc_close,
			raldator_account_login_pass_close, raldator_account_reg_acc_close,
			raldator_account_reg_pass_close1, raldator_account_reg_pass_close2;

	private RelativeLayout raldator_account_login_rl, raldator_account_reg_rl;

	private LoginAPI api = null;

	/**
	 * Request parameters of the most recent call; getLogin and getRegister replace it with a fresh
	 * map each time.
	 */
	private Map<String, String> input = null;

	/**
	 * 1 while the login form is shown, 2 once the user has switched to the register form;
	 * onKeyDown reads it to decide between going back and exiting.
	 */
	private int currentView = 1;

	/**
	 * True when the caller asked for the register-only flow; back from the register form then
	 * exits instead of returning to login, and exit reports RESULT_CODE_MAA.
	 */
	private boolean isMAA = false;

	private ConfigUtil cfg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = getApplicationContext();
		// The layout and all views are looked up by name through Util.getIdByName rather than
		// through generated R ids.
		setContentView(Util.getIdByName(mContext, "layout",
				"raldator_account"));
		// init must run before initListener and before the watchers are attached, since both use
		// the view fields it assigns.
		init();
		initListener();
		api = new LoginAPI();
		if (cfg == null)
			cfg = ConfigUtil.ins(this);
		try {
			// If the extra is absent, getStringExtra returns null and equals throws, so the catch
			// block below selects the login form; an extra with any other value leaves the
			// layout's default visibility.
			if (getIntent().getStringExtra("MAA").equals("maa")) {
				isMAA = true;
				raldator_account_login_rl.setVisibility(View.GONE);
				raldator_account_reg_rl.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			isMAA = false;
			raldator_account_login_rl.setVisibility(View.VISIBLE);
			raldator_account_reg_rl.setVisibility(View.GONE);
		}
		// Both login fields share one watcher and all three register fields share another, so an
		// edit in any field recomputes the whole form's state.
		raldator_account_login_acc.addTextChangedListener(mWatcherLogin);
		raldator_account_login_pass.addTextChangedListener(mWatcherLogin);
		raldator_account_reg_acc.addTextChangedListener(mWatcherReg);
		raldator_account_reg_pass1.addTextChangedListener(mWatcherReg);
		raldator_account_reg_pass2.addTextChangedListener(mWatcherReg);
	}

	private void initListener() {
		findViewById(
				Util.getIdByName(mContext, "id",
						"raldator_account_login_back")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back arrow on the login form cancels the screen and returns an "error"
						// result with no session data.
						exit("error", null, null, null, null, 0, null, null,
								null);
					}
				});
		raldator_account_login_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentView = 2;
				raldator_account_login_rl.setVisibility(View.GONE);
				raldator_account_reg_rl.setVisibility(View.VISIBLE);
			}
		});
		findViewById(
				Util.getIdByName(mContext, "id",
						"raldator_account_reg_back"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In the register-only flow there is no login form to return to, so the
						// back arrow closes the screen instead.
						if (isMAA) {
							exit("error", null, null, null, null, 0, null,
									null, null);
						} else {
							currentView = 1;
							raldator_account_login_rl
									.setVisibility(View.VISIBLE);
							raldator_account_reg_rl.setVisibility(View.GONE);
						}
					}
				});
		findViewById(
				Util.getIdByName(mContext, "id",
						"raldator_account_login_forget"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Forgot-password opens the web view activity with flag 1 and the server's
						// reset page built by BaseAPI.getAbsoluteUrl.
						Intent intent = new Intent(mContext,
								RaldatorWebViewActivity.class);
						intent.putExtra("flag", 1);
						intent.putExtra("url",
								BaseAPI.getAbsoluteUrl("/resetpass.html"));
						startActivity(intent);
					}
				});
		raldator_account_login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLogin();
			}
		});
		// The clear icons only empty their field; the watcher then fires, hides the icon and
		// disables the button.
		raldator_account_login_acc_close
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						raldator_account_login_acc.setText("");
					}
				});
		raldator_account_login_pass_close
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						raldator_account_login_pass.setText("");
					}
				});
		raldator_account_reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRegister();
			}
		});
		raldator_account_reg_acc_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				raldator_account_reg_acc.setText("");
			}
		});
		raldator_account_reg_pass_close1
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						raldator_account_reg_pass1.setText("");
					}
				});
		raldator_account_reg_pass_close2
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						raldator_account_reg_pass2.setText("");
					}
				});
	}

	/**
	 * Every later method assumes these fields are non-null, so a missing id in the layout surfaces
	 * as a failure on first use.
	 */
	private void init() {
		raldator_account_login_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_account_login_rl"));
		raldator_account_login_reg = (LinearLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_account_login_reg"));
		raldator_account_login_btn = (Button) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_login_btn"));
		raldator_account_login_acc = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_login_acc"));
		raldator_account_login_pass = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_login_pass"));
		raldator_account_login_acc_close = (ImageView) findViewById(Util
				.getIdByName(mContext, "id", "raldator_account_login_acc_close"));
		raldator_account_login_pass_close = (ImageView) findViewById(Util
				.getIdByName(mContext, "id",
						"raldator_account_login_pass_close"));

		raldator_account_reg_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_account_reg_rl"));
		raldator_account_reg_btn = (Button) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_reg_btn"));
		raldator_account_reg_acc = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_reg_acc"));
		raldator_account_reg_pass1 = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_reg_pass1"));
		raldator_account_reg_pass2 = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_account_reg_pass2"));
		raldator_account_reg_acc_close = (ImageView) findViewById(Util
				.getIdByName(mContext, "id", "raldator_account_reg_acc_close"));
		raldator_account_reg_pass_close1 = (ImageView) findViewById(Util
				.getIdByName(mContext, "id",
						"raldator_account_reg_pass_close1"));
		raldator_account_reg_pass_close2 = (ImageView) findViewById(Util
				.getIdByName(mContext, "id",
						"raldator_account_reg_pass_close2"));
	}

	/**
	 * Builds the result Intent and finishes; only state "success" copies the session fields, and
	 * the token travels under the "msg" key. The result code follows isMAA, so callers can tell
	 * the two entry flows apart.
	 */
	private void exit(String state, String userid, String token, String time,
			String sign, int version, String download, String edition,
			String force) {
		Intent intent = new Intent();
		if (state.equals("success")) {
			intent.putExtra("data", "success");
			intent.putExtra("userid", userid);
			intent.putExtra("msg", token);
			intent.putExtra("time", time);
			intent.putExtra("sign", sign);
			intent.putExtra("edition", edition);
			intent.putExtra("download", download);
			intent.putExtra("version", version);
			intent.putExtra("force", force);
		} else {
			intent.putExtra("data", "error");
		}
		if (isMAA) {
			setResult(RESULT_CODE_MAA, intent);
			finish();
		} else {
			setResult(RESULT_CODE_ACCOUNT, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentView == 2) {
				if (isMAA) {
					exit("error", null, null, null, null, 0, null, null, null);
				} else {
					currentView = 1;
					raldator_account_login_rl.setVisibility(View.VISIBLE);
					raldator_account_reg_rl.setVisibility(View.GONE);
				}
			} else if (currentView == 1) {
				exit("error", null, null, null, null, 0, null, null, null);
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns a new empty map on every call so parameters from an earlier request never leak into
	 * the next one.
	 */
	private Map<String, String> getBaseMap() {
		Map<String, String> input = new HashMap<String, String>();
		return input;
	}

	private TextWatcher mWatcherLogin = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Reads both fields directly instead of using s, since this watcher serves two fields.
		// trim means an input of only spaces counts as empty and keeps the button disabled, while
		// the clear icon follows the trimmed length too.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String acc = raldator_account_login_acc.getText().toString().trim();
			String pass = raldator_account_login_pass.getText().toString()
					.trim();
			if (!TextUtils.isEmpty(acc) && !TextUtils.isEmpty(pass)) {
				raldator_account_login_btn.setEnabled(true);
			} else {
				raldator_account_login_btn.setEnabled(false);
			}
			if (acc != null && acc.length() > 0) {
				raldator_account_login_acc_close.setVisibility(View.VISIBLE);
			} else {
				raldator_account_login_acc_close.setVisibility(View.GONE);
			}
			if (pass != null && pass.length() > 0) {
				raldator_account_login_pass_close.setVisibility(View.VISIBLE);
			} else {
				raldator_account_login_pass_close.setVisibility(View.GONE);
			}
		}

		public void afterTextChanged(Editable s) {

		}
	};

	private TextWatcher mWatcherReg = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Same rule as the login watcher: the register button is enabled only when all three
		// trimmed fields are non-empty, and each clear icon tracks its own field.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String acc = raldator_account_reg_acc.getText().toString().trim();
			String pass1 = raldator_account_reg_pass1.getText().toString().trim();
			String pass2 = raldator_account_reg_pass2.getText().toString().trim();
			if (!TextUtils.isEmpty(acc) && !TextUtils.isEmpty(pass1)
					&& !TextUtils.isEmpty(pass2)) {
				raldator_account_reg_btn.setEnabled(true);
			} else {
				raldator_account_reg_btn.setEnabled(false);
			}
			if (acc != null && acc.length() > 0) {
				raldator_account_reg_acc_close.setVisibility(View.VISIBLE);
			} else {
				raldator_account_reg_acc_close.setVisibility(View.GONE);
			}
			if (pass1 != null && pass1.length() > 0) {
				raldator_account_reg_pass_close1.setVisibility(View.VISIBLE);
			} else {
				raldator_account_reg_pass_close1.setVisibility(View.GONE);
			}
			if (pass2 != null && pass2.length() > 0) {
				raldator_account_reg_pass_close2.setVisibility(View.VISIBLE);
			} else {
				raldator_account_reg_pass_close2.setVisibility(View.GONE);
			}
		}

		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Repeats the empty check because the method is the only guard if the button is enabled by
	 * other means.
	 */
	private void getLogin() {
		String user = raldator_account_login_acc.getText().toString().trim();
		String pass = raldator_account_login_pass.getText().toString().trim();
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
			String time = Util.getTimeMillis();
			input = getBaseMap();
			input.put("game", RaldatorProxy.mgame);
			input.put("user", user);
			// The password is encrypted with ApiCrypter using the MD5 of mkey and characters 8 to
			// 23 of the MD5 of mgame, a 16-character slice; registration derives the same two
			// values.
			String encryptedText = ApiCrypter.encrypt(pass,
					MD5Util.MD5(RaldatorProxy.mkey),
					MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
			input.put("pass", encryptedText);
			input.put("time", time);
			// The device id is sent only when available, wrapped with the same timestamp in JSON
			// and encrypted with the same key material; an encryption failure silently drops the
			// device field.
			String device = Util.getUUID(this);
			if (!TextUtils.isEmpty(device)) {
				try {
					JSONObject jso = new JSONObject();
					jso.put("device", device);
					jso.put("time", time);
					String deviceText = ApiCrypter.encrypt(jso.toString(),
							MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame)
									.substring(8, 24));
					input.put("device", deviceText);
				} catch (Exception e) {
				}
			}
			// The sign is the MD5 of mgame, user, time, device and mkey concatenated in that
			// order, so the server needs each of these values, in this order, to check it.
			input.put("sign",
					MD5Util.MD5(RaldatorProxy.mgame + user + time + device + RaldatorProxy.mkey));
			// The result arrives asynchronously in refresh with LOGIN_CODE as the first parameter.
			api.login(input, this, LOGIN_CODE, this);
		} else {
			ToastView.toastInfo(mContext, "用户名或密码不能为空");
		}
	}

	private void getRegister() {
		String user = raldator_account_reg_acc.getText().toString().trim();
		String pass = raldator_account_reg_pass1.getText().toString().trim();
		String regAffirmPassword = raldator_account_reg_pass2.getText()
				.toString().trim();
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)
				&& !TextUtils.isEmpty(regAffirmPassword)) {
			// Passwords are compared after trimming, so "abc " and "abc" count as a match.
			if (!pass.equals(regAffirmPassword)) {
				ToastView.toastInfo(mContext, "两次密码输入不同");
			} else {
				String time = Util.getTimeMillis();
				input = getBaseMap();
				input.put("game", RaldatorProxy.mgame);
				input.put("user", user);
				String encryptedText = ApiCrypter.encrypt(pass,
						MD5Util.MD5(RaldatorProxy.mkey),
						MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("pass", encryptedText);
				input.put("time", time);
				String device = Util.getUUID(this);
				if (!TextUtils.isEmpty(device)) {
					try {
						JSONObject jso = new JSONObject();
						jso.put("device", device);
						jso.put("time", time);
						String deviceText = ApiCrypter.encrypt(jso.toString(),
								MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame)
										.substring(8, 24));
						input.put("device", deviceText);
					} catch (Exception e) {
					}
				}
				// When a channel value exists it is sent as "inv" and inserted between device and
				// mkey in the sign; otherwise the sign uses the same string as login.
				String inv = ChannelUtil.getChannel(this);
				if (!TextUtils.isEmpty(inv)) {
					input.put("inv", inv);
					input.put(
							"sign",
							MD5Util.MD5(RaldatorProxy.mgame + user + time + device + inv
									+ RaldatorProxy.mkey));
				} else {
					input.put("sign",
							MD5Util.MD5(RaldatorProxy.mgame + user + time + device + RaldatorProxy.mkey));
				}
				// The result arrives in refresh with REGISTER_CODE as the first parameter.
				api.register(input, this, REGISTER_CODE, this);
			}
		} else {
			ToastView.toastInfo(mContext, "用户名或密码不能为空");
		}
	}

	@Override
	public void refresh(Object... params) {
		// params[0] must be the Integer request code; params[1], when present, is the raw response
		// text.
		int flag = (Integer) params[0];
		switch (flag) {
		case LOGIN_CODE:
			if (params.length > 1 && params[1] != null) {
				if (params[1] instanceof String) {
					String jsondata = params[1].toString();
					try {
						JSONObject jso = new JSONObject(jsondata);
						// Every field below is required; getString and getInt throw on a missing
						// key, which lands in the catch and shows the failure toast instead of
						// exiting.
						if (jso.getString("code").equals("success")) {
							ToastView.toastInfo(mContext, "登录成功");
							String userid = jso.getString("userid");
							String token = jso.getString("msg");
							String time = jso.getString("time");
							String sign = jso.getString("sign");
							int version = jso.getInt("version");
							String download = jso.getString("download");
							String edition = jso.getString("edition");
							String force = jso.getString("force");
							String user = jso.getString("user");
							// The session is stored before exit so that it is saved when control
							// returns to the caller.
							UserInfo.setUserInfo(cfg, user, token, userid);
							saveAccount(user, token, userid);
							exit("success", userid, token, time, sign, version,
									download, edition, force);
						} else {
							// A non-success code shows the server's msg text and keeps the screen
							// open for another try.
							String msg = jso.getString("msg");
							ToastView.toastInfo(mContext, msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastView.toastInfo(mContext, "登录失败");
					}
				}
			}
			break;

		case REGISTER_CODE:
			if (params.length > 1 && params[1] != null) {
				if (params[1] instanceof String) {
					String jsondata = params[1].toString();
					try {
						JSONObject jso = new JSONObject(jsondata);
						if (jso.getString("code").equals("success")) {
							ToastView.toastInfo(mContext, "注册成功");
							String userid = jso.getString("userid");
							String token = jso.getString("msg");
							String time = jso.getString("time");
							String sign = jso.getString("sign");
							int version = jso.getInt("version");
							String download = jso.getString("download");
							String edition = jso.getString("edition");
							String force = jso.getString("force");
							String user = jso.getString("user");
							// Registration success is treated exactly like login: the new user is
							// stored as the current session and the screen exits with the session
							// data.
							UserInfo.setUserInfo(cfg, user, token, userid);
							saveAccount(user, token, userid);
							exit("success", userid, token, time, sign, version,
									download, edition, force);
						} else {
							String msg = jso.getString("msg");
							ToastView.toastInfo(mContext, msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastView.toastInfo(mContext, "注册失败");
					}
				}
			}
			break;

		// ERROR comes from the implemented interfaces; it shows a network-error toast and leaves
		// the screen open.
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
			
		default:
			break;
		}
	}

	/**
	 * Keeps one saved entry per user name, with the most recent login last. For example, stored
	 * [a, b, c] and a login as b gives [a, c, b] with b's new token and userid.
	 */
	private void saveAccount(String userName, String token, String userid) {
		// An empty user name saves nothing, leaving the stored list untouched.
		if (!TextUtils.isEmpty(userName)) {
			String account = UserInfo.getAccount(cfg);
			if (!TextUtils.isEmpty(account)) {
				int pos = -1;
				// Only the first matching name is removed, which is enough while every write goes
				// through this method and so never stores a duplicate.
				ArrayList<Account> list = AccountParse.stringToList(account);
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getAccount().equals(userName)) {
						pos = i;
						break;
					}
				}
				if (pos != -1) {
					list.remove(pos);
				}
				list.add(new Account(token, userName, userid));
				UserInfo.setAccount(cfg, AccountParse.listToString(list));
			} else {
				// With no stored accounts, the list starts with just this user.
				ArrayList<Account> list = new ArrayList<Account>();
				list.add(new Account(token, userName, userid));
				UserInfo.setAccount(cfg, AccountParse.listToString(list));
			}
		}
	}

}
