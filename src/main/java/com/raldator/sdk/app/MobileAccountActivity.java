/*
 * Drives a three-panel phone sign-in: the user enters a number, a status request decides whether
 * the register panel or the login panel comes next, and that panel logs in by SMS code or by
 * password. Each action builds a fresh request map holding the game id, number, time and an MD5
 * sign, then hands it to LoginAPI with a request code. LoginAPI answers through refresh, which
 * switches on that code. currentView, loginType and isCode carry the panel and login mode between
 * clicks, back presses and replies, and two countdown timers lock the code-request buttons after a
 * code is sent. A successful login is saved through UserInfo and returned to the caller with
 * setResult before the activity finishes.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * 手机登录界面
 */
public class MobileAccountActivity extends Activity implements Base, Constants {

	/**
	 * Request codes passed to LoginAPI with each call; they come back as param[0] in refresh,
	 * which uses them to route the JSON reply.
	 */
	private static final int PASS_LOGIN_CODE = 201;// 密码登录
	private static final int LOGIN_NOTE_CODE = 202;// 登录页面获取验证码
	private static final int REG_NOTE_CODE = 203;// 注册页面获取验证码
	private static final int VERIFY_CODE = 204;// 获取手机号状态
	private static final int MOBILE_LOGIN_CODE = 205;// 一键登录/注册

	private Context mContext;

	/**
	 * The three panels; only one is visible at a time, and currentView records which one.
	 */
	private RelativeLayout raldator_mobile_verify_rl;
	private RelativeLayout raldator_mobile_reg_rl;
	private RelativeLayout raldator_mobile_login_rl;

	/**
	 * Rows inside the login panel that swap visibility when the user switches between code login
	 * and password login.
	 */
	private RelativeLayout raldator_mobile_login_code_rl;
	private RelativeLayout raldator_mobile_login_pass_rl;

	private Button raldator_mobile_verify_next;
	private EditText raldator_mobile_verify_number;
	private ImageView raldator_mobile_verify_close;

	private RadioButton raldator_mobile_reg_rb;
	private Button raldator_mobile_reg_btn;
	private EditText raldator_mobile_reg_et;
	private TextView raldator_mobile_reg_tv;
	private Button raldator_mobile_reg_code;

	private TextView raldator_mobile_login_tv;
	private Button raldator_mobile_login_btn_code;
	private Button raldator_mobile_login_btn_pass;
	private EditText raldator_mobile_login_code_et;
	private EditText raldator_mobile_login_pass_et;
	private ImageView raldator_mobile_login_close;
	private Button raldator_mobile_login_btn;
	private Button raldator_mobile_login_code_btn;

	private int currentView = 1; // 手机号输入界面为1，验证码界面为2，登录界面为3

	/**
	 * Digits-only number taken from the input when Next is pressed; every later request sends this
	 * value, so it stays fixed until Next is pressed again.
	 */
	private String mobile;
	private String mobileWithSpaces;// 带空格

	/**
	 * Tracks the terms checkbox by hand; the register button is enabled only while this is true
	 * and a code has been typed.
	 */
	private boolean isChecked = true;// 是否勾选
	private int loginType = 2;// 1为验证码登录，2为密码登录

	/**
	 * Set from the status reply; while true, the password tab refuses to open.
	 */
	private boolean isCode = false;// 是否无密码进入

	/** 倒计时 */
	private CountDownTimer mTimer_l;
	/**
	 * Seconds shown on the code button; counts down from 60 on its own rather than being derived
	 * from millisUntilFinished.
	 */
	private int progress_l;
	private CountDownTimer mTimer_r;
	private int progress_r;

	/**
	 * Filled in onCreate and passed to UserInfo when sessions and accounts are read or stored.
	 */
	private ConfigUtil cfg;

	private LoginAPI api = null;
	/**
	 * Each request builder replaces this with a new map, so fields from one request never carry
	 * into the next.
	 */
	private Map<String, String> input = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for resource lookups and toasts, while the activity
		// itself is passed to Util.getUUID, ChannelUtil and LoginAPI.
		mContext = getApplicationContext();
		// Layout and view ids are resolved by name at runtime through Util.getIdByName instead of
		// through generated constants.
		setContentView(Util.getIdByName(mContext, "layout", "raldator_mobile"));
		// init must run before initListener and before the watchers below are registered, because
		// both use the views that init finds.
		init();
		initListener();
		api = new LoginAPI();

		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}

		// Start on the number panel, which matches the initial currentView of 1.
		raldator_mobile_verify_rl.setVisibility(View.VISIBLE);

		raldator_mobile_verify_number.addTextChangedListener(mWatcherMobile);
		raldator_mobile_reg_et.addTextChangedListener(mWatcherRegCode);
		raldator_mobile_login_code_et.addTextChangedListener(mWatcherLogin);
		raldator_mobile_login_pass_et.addTextChangedListener(mWatcherLogin);
	}

	private void init() {
		raldator_mobile_verify_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_rl"));
		raldator_mobile_verify_next = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_next"));
		raldator_mobile_verify_number = (EditText) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_number"));
		raldator_mobile_verify_close = (ImageView) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_close"));

		raldator_mobile_reg_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_rl"));
		raldator_mobile_reg_rb = (RadioButton) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_rb"));
		raldator_mobile_reg_btn = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_btn"));
		raldator_mobile_reg_et = (EditText) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_et"));
		raldator_mobile_reg_tv = (TextView) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_tv"));
		raldator_mobile_reg_code = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_code"));

		raldator_mobile_login_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_rl"));
		raldator_mobile_login_tv = (TextView) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_tv"));
		raldator_mobile_login_btn_code = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_btn_code"));
		raldator_mobile_login_btn_pass = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_btn_pass"));
		raldator_mobile_login_code_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_code_rl"));
		raldator_mobile_login_pass_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_pass_rl"));
		raldator_mobile_login_code_et = (EditText) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_code_et"));
		raldator_mobile_login_pass_et = (EditText) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_pass_et"));
		raldator_mobile_login_btn = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_btn"));
		raldator_mobile_login_code_btn = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_code_btn"));
		raldator_mobile_login_close = (ImageView) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_close"));
	}

	private void initListener() {
		// 返回
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back from the number panel cancels the whole flow with an error result.
				exit("error", null, null, null, null, 0, null, null, null);
			}
		});

		// 下一步
		raldator_mobile_verify_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Keep the spaced form for display, then strip the spaces: "138 1234 5678" becomes
				// "13812345678" for validation and for every request.
				mobileWithSpaces = raldator_mobile_verify_number.getText().toString().trim();

				mobile = mobileWithSpaces.replace(" ", "");
				if (!Util.checkMobile(mobile)) {
					ToastView.toastInfo(mContext, "手机号不合法");
					return;
				}

				// The number is checked only here; the status reply in refresh decides which panel
				// comes next.
				getVerify();
			}
		});

		// 关闭
		raldator_mobile_verify_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				raldator_mobile_verify_number.setText("");
			}
		});

		// 返回
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the back key in the register state: return to the number panel and
				// unlock the code button.
				currentView = 1;
				raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
				raldator_mobile_reg_rl.setVisibility(View.GONE);
				stopTimer_R();
			}
		});

		// 勾选
		raldator_mobile_reg_rb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking a RadioButton only ever checks it, so the flag is flipped here and the
				// checked state is set explicitly to allow unchecking.
				if (isChecked) {
					isChecked = false;
					raldator_mobile_reg_rb.setChecked(false);
				} else {
					isChecked = true;
					raldator_mobile_reg_rb.setChecked(true);
				}

				// Re-evaluate the register button with the new flag, using the same rule as
				// mWatcherRegCode.
				String str = raldator_mobile_reg_et.getText().toString().trim();

				if (!TextUtils.isEmpty(str) && isChecked) {
					raldator_mobile_reg_btn.setEnabled(true);
				} else {
					raldator_mobile_reg_btn.setEnabled(false);
				}
			}
		});

		// 立即注册
		raldator_mobile_reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = raldator_mobile_reg_et.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					ToastView.toastInfo(mContext, "请先输入验证码");
					return;
				}

				// Registration and code login share getMobile, which logs in or registers in a
				// single call.
				getMobile(code);
			}
		});

		// 服务条款
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_clause")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, RaldatorWebViewActivity.class);
				// The flag values 1, 2 and 3 select the reset-password, terms and policy pages in
				// RaldatorWebViewActivity.
				it.putExtra("flag", 2);
				it.putExtra("url", BaseAPI.getAbsoluteUrl("/service.html"));
				startActivity(it);
			}
		});

		// 隐私政策
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_policy")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, RaldatorWebViewActivity.class);
				it.putExtra("flag", 3);
				it.putExtra("url", BaseAPI.getAbsoluteUrl("/policy.html"));
				startActivity(it);
			}
		});

		// 获取验证码
		raldator_mobile_reg_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRegNote();
			}
		});

		// 登录-返回
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitLoginView();
			}
		});

		// 验证码登录
		raldator_mobile_login_btn_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				raldator_mobile_login_btn_code.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_33"));
				raldator_mobile_login_btn_code.setTextColor(Color.parseColor("#ffffff"));
				raldator_mobile_login_btn_pass.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_4"));
				raldator_mobile_login_btn_pass.setTextColor(Color.parseColor("#c6c6c6"));

				raldator_mobile_login_code_rl.setVisibility(View.VISIBLE);
				raldator_mobile_login_pass_rl.setVisibility(View.GONE);

				loginType = 1;

				// The mode is already switched, so the login button follows the code field. It is
				// set from the current text here because the watcher fires only on edits.
				String code = raldator_mobile_login_code_et.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					raldator_mobile_login_btn.setEnabled(false);
				} else {
					raldator_mobile_login_btn.setEnabled(true);
				}
			}
		});

		// 密码登录
		raldator_mobile_login_btn_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isCode comes from the status reply. When it is true, the user is held on code
				// login and the tab does not change.
				if (isCode) {// 未设置密码

					ToastView.toastInfo(mContext, "此账号未设置密码，请用验证码登录");

				} else {

					raldator_mobile_login_btn_code.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_3"));
					raldator_mobile_login_btn_code.setTextColor(Color.parseColor("#c6c6c6"));
					raldator_mobile_login_btn_pass.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_44"));
					raldator_mobile_login_btn_pass.setTextColor(Color.parseColor("#ffffff"));

					raldator_mobile_login_code_rl.setVisibility(View.GONE);
					raldator_mobile_login_pass_rl.setVisibility(View.VISIBLE);

					loginType = 2;

					String pass = raldator_mobile_login_pass_et.getText().toString().trim();
					if (TextUtils.isEmpty(pass)) {
						raldator_mobile_login_btn.setEnabled(false);
					} else {
						raldator_mobile_login_btn.setEnabled(true);
					}
				}
			}
		});

		// 密码关闭
		raldator_mobile_login_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				raldator_mobile_login_pass_et.setText("");
			}
		});

		// 登录
		raldator_mobile_login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loginType picks the route: 1 sends the typed SMS code to getMobile, and 2 goes
				// to getPassLogin, which does its own empty check.
				if (loginType == 1) {
					String code = raldator_mobile_login_code_et.getText().toString().trim();
					if (TextUtils.isEmpty(code)) {
						ToastView.toastInfo(mContext, "请先输入验证码");
						return;
					}
					getMobile(code);
				} else if (loginType == 2) {
					getPassLogin();
				}
			}
		});

		// 忘记密码
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_forget")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, RaldatorWebViewActivity.class);
				it.putExtra("flag", 1);
				it.putExtra("url", BaseAPI.getAbsoluteUrl("/resetpass.html"));
				startActivity(it);
			}
		});

		// 注册
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_reg")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Focus is removed from the visible field before leaving; onActivityResult
				// restores it when the account screen returns with RESULT_CODE_MAA.
				if (loginType == 1) {
					raldator_mobile_login_code_et.setFocusable(false);
				} else if (loginType == 2) {
					raldator_mobile_login_pass_et.setFocusable(false);
				}

				Intent data = new Intent(mContext, RaldatorAccountActivity.class);
				data.putExtra("MAA", "maa");
				// The MAA extra and REQUEST_CODE_MAA let onActivityResult recognise the reply from
				// RaldatorAccountActivity.
				startActivityForResult(data, REQUEST_CODE_MAA);
			}
		});

		// 获取验证码
		raldator_mobile_login_code_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getLoginNote();
			}
		});
	}

	/**
	 * Builds the result intent. With "success", the login fields are added under fixed keys; any
	 * other str yields only data=error. Either way the result uses RESULT_CODE_MOBILE and the
	 * activity finishes, so callers do nothing useful after this call.
	 */
	private void exit(String str, String userid, String msg, String time, String sign, int version, String download, String edition, String force) {
		Intent it = new Intent();
		if (str.equals("success")) {
			it.putExtra("data", "success");
			it.putExtra("userid", userid);// 用户Id
			it.putExtra("msg", msg);// token
			it.putExtra("time", time);
			it.putExtra("sign", sign);

			it.putExtra("edition", edition);
			it.putExtra("download", download);
			it.putExtra("version", version);
			it.putExtra("force", force);
		} else {
			it.putExtra("data", "error");
		}
		MobileAccountActivity.this.setResult(RESULT_CODE_MOBILE, it);
		MobileAccountActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		// Cancel both countdowns so their ticks stop updating the buttons once the activity is
		// destroyed.
		stopTimer_L();
		stopTimer_R();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in every panel and moves one step back: the number panel exits with an
		// error, the register panel returns to the number panel, and the login panel clears its
		// fields and returns. Other keys get the default handling.
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (currentView == 1) {
				exit("error", null, null, null, null, 0, null, null, null);
			} else if (currentView == 2) {
				currentView = 1;
				raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
				raldator_mobile_reg_rl.setVisibility(View.GONE);
				stopTimer_R();
			} else if (currentView == 3) {
				exitLoginView();
			}

			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;

	}

	@Override
	public void onBackPressed() {
		// 返回键由 onKeyDown 处理
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the account screen carrying RESULT_CODE_MAA is handled; other results
		// are ignored.
		if (requestCode == REQUEST_CODE_MAA && resultCode == RESULT_CODE_MAA) {
			// Undo the focus removal done by the register link so the field in use can be typed
			// into again.
			if (loginType == 1) {
				raldator_mobile_login_code_et.setFocusable(true);
				raldator_mobile_login_code_et.setFocusableInTouchMode(true);
				raldator_mobile_login_code_et.requestFocus();
			} else if (loginType == 2) {
				raldator_mobile_login_pass_et.setFocusable(true);
				raldator_mobile_login_pass_et.setFocusableInTouchMode(true);
				raldator_mobile_login_pass_et.requestFocus();
			}

			// On success, the account screen's login fields are forwarded unchanged as this
			// activity's own success result.
			if (data.getStringExtra("data").equals("success")) {

				// 用户Id,token,time,sign
				String userid = data.getStringExtra("userid");
				String msg = data.getStringExtra("msg");
				String time = data.getStringExtra("time");
				String sign = data.getStringExtra("sign");

				int version = data.getIntExtra("version", 0);
				String download = data.getStringExtra("download");
				String edition = data.getStringExtra("edition");
				String force = data.getStringExtra("force");

				exit("success", userid, msg, time, sign, version, download, edition, force);
			}
		}
	}

	private Map<String, String> getBaseMap() {
		// Each request starts from an empty map; no shared fields are added here.
		Map<String, String> input = new HashMap<String, String>();
		return input;
	}

	/**
	 * 发送验证码手机号输入过滤
	 */
	private TextWatcher mWatcherMobile = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Enable Next and show the clear icon only while the field has text.
			String string = s.toString();
			if (TextUtils.isEmpty(string)) {
				raldator_mobile_verify_next.setEnabled(false);
			} else {
				raldator_mobile_verify_next.setEnabled(true);
			}

			if (string != null && string.length() > 0) {
				raldator_mobile_verify_close.setVisibility(View.VISIBLE);
			} else {
				raldator_mobile_verify_close.setVisibility(View.GONE);
			}

			if (s == null || s.length() == 0)
				return;
			// Rebuild the text as 3-4-4 digit groups. Typed spaces are dropped except at index 3
			// and 8, and a space is inserted before the character that makes the builder 4 or 9
			// long. Example: "1381234" becomes "138 1234".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				// 第3、8位保留原字符，其余位置跳过空格
				if (i == 3 || i == 8 || s.charAt(i) != ' ') {
					sb.append(s.charAt(i));
					if ((sb.length() == 4 || sb.length() == 9)) {
						if (sb.charAt(sb.length() - 1) != ' ') {
							sb.insert(sb.length() - 1, ' ');
						}
					}
				}
			}
			// Rewrite only when formatting changed the text. The setText below fires this watcher
			// again, but on that pass the text is already formatted, which ends the recursion.
			if (!sb.toString().equals(s.toString())) {
				// Place the cursor after the edit, stepping past an inserted space when typing and
				// back over it when deleting. Example: typing a fourth digit after "138" gives
				// start 3, before 0 and sb "138 1"; sb.charAt(3) is a space, so the cursor goes to
				// 5, the end.
				int index = start + 1;
				if (sb.charAt(start) == ' ') {
					if (before == 0) {
						index++;
					} else {
						index--;
					}
				} else {
					if (before == 1) {
						index--;
					}
				}

				raldator_mobile_verify_number.setText(sb.toString());
				raldator_mobile_verify_number.setSelection(index);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 验证码注册输入过滤
	 */
	private TextWatcher mWatcherRegCode = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String str = s.toString();

			// Registering needs both a typed code and the terms box checked; the checkbox listener
			// applies the same rule when the box changes.
			if (!TextUtils.isEmpty(str) && isChecked) {
				raldator_mobile_reg_btn.setEnabled(true);
			} else {
				raldator_mobile_reg_btn.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 登录输入过滤
	 */
	private TextWatcher mWatcherLogin = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The code field and the password field share this watcher, so the login button is
			// enabled from whichever field was edited.
			String string = s.toString();
			if (TextUtils.isEmpty(string)) {
				raldator_mobile_login_btn.setEnabled(false);
			} else {
				raldator_mobile_login_btn.setEnabled(true);
			}

			// The clear icon belongs to the password row, so it is updated only in password mode.
			if (loginType == 2) {
				if (string != null && string.length() > 0) {
					raldator_mobile_login_close.setVisibility(View.VISIBLE);
				} else {
					raldator_mobile_login_close.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 开启定时器-注册验证码
	 */
	private void startTimer_R() {

		// Block further code requests while the countdown runs; stopTimer_R unlocks the button.
		raldator_mobile_reg_code.setClickable(false);

		// CountDownTimer ticks once at start and then every second. The button therefore shows 60
		// down to 1, and the next tick, with progress_r at 0, stops the timer. The 62-second span
		// leaves room for that last tick before onFinish, which does nothing.
		progress_r = 60;
		mTimer_r = new CountDownTimer(62 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (progress_r > 0) {
					raldator_mobile_reg_code.setText(String.valueOf(progress_r));
					progress_r--;
				} else {
					stopTimer_R();
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mTimer_r.start();
	}

	/**
	 * 关闭定时器-注册验证码
	 */
	private void stopTimer_R() {
		// Works whether or not a countdown is running: the button is always unlocked and
		// relabelled, and a timer is cancelled only if one exists.
		raldator_mobile_reg_code.setClickable(true);
		raldator_mobile_reg_code.setText("重新获取");
		if (mTimer_r != null) {
			mTimer_r.cancel();
			mTimer_r = null;
		}
	}

	/**
	 * 开启定时器-登录
	 */
	private void startTimer_L() {

		// The same countdown as startTimer_R, applied to the login panel's code button with its
		// own timer and counter.
		raldator_mobile_login_code_btn.setClickable(false);

		progress_l = 60;
		mTimer_l = new CountDownTimer(62 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (progress_l > 0) {
					raldator_mobile_login_code_btn.setText(String.valueOf(progress_l));
					progress_l--;
				} else {
					stopTimer_L();
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mTimer_l.start();
	}

	/**
	 * 关闭定时器-登录
	 */
	private void stopTimer_L() {
		raldator_mobile_login_code_btn.setClickable(true);
		raldator_mobile_login_code_btn.setText("获取验证码");

		if (mTimer_l != null) {
			mTimer_l.cancel();
			mTimer_l = null;
		}
	}

	/**
	 * 退出登录界面
	 */
	private void exitLoginView() {

		// Clear both inputs so a different number does not inherit the previous code or password.
		raldator_mobile_login_code_et.setText("");
		raldator_mobile_login_pass_et.setText("");
		raldator_mobile_login_close.setVisibility(View.GONE);

		currentView = 1;
		raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
		raldator_mobile_login_rl.setVisibility(View.GONE);
		// Stop the login countdown so the button is ready if the user returns with another number.
		stopTimer_L();
	}

	/**
	 * 密码登陆
	 */
	private void getPassLogin() {
		// The trimmed password is encrypted before sending. The key is the MD5 of mkey, and the iv
		// is characters 8 to 23 of the MD5 of mgame, which is 16 characters.
		String str = raldator_mobile_login_pass_et.getText().toString().trim();
		if (TextUtils.isEmpty(str)) {
			ToastView.toastInfo(mContext, "密码不能为空");
			return;
		}

		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("user", mobile);

		String key = MD5Util.MD5(RaldatorProxy.mkey);
		String iv = MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24);
		String encryptedText = ApiCrypter.encrypt(str, key, iv);
		input.put("pass", encryptedText);
		input.put("time", time);

		// The device id and the time are wrapped in JSON and encrypted with the same key and iv.
		// If the id is empty or encryption throws, the device field is left out.
		String device = Util.getUUID(this);
		if (!TextUtils.isEmpty(device)) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				String deviceText = ApiCrypter.encrypt(jso.toString(), key, iv);
				input.put("device", deviceText);
			} catch (Exception e) {
			}
		}

		// The sign joins game, mobile, time, device and mkey in that order, and it includes the
		// device value even when the encrypted device field was not added.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mobile + time + device + RaldatorProxy.mkey));

		api.login(input, this, PASS_LOGIN_CODE, this);
	}

	/**
	 * 获取验证码-登录
	 */
	private void getLoginNote() {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);

		// getRegNote builds the same map and sign. Only the request code differs, which makes
		// refresh start a different timer.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mobile + time + RaldatorProxy.mkey));

		api.note(input, this, LOGIN_NOTE_CODE, this);
	}

	/**
	 * 发送注册验证码
	 */
	private void getRegNote() {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mobile + time + RaldatorProxy.mkey));

		api.note(input, this, REG_NOTE_CODE, this);
	}

	/**
	 * 获取手机号状态
	 */
	private void getVerify() {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);
		// Unlike the other requests, this sign puts time before mobile.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + mobile + RaldatorProxy.mkey));

		api.verify(input, this, VERIFY_CODE, this);
	}

	/**
	 * 一键登录/注册
	 */
	private void getMobile(String code) {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("code", code);
		input.put("time", time);

		String device = Util.getUUID(this);
		if (!TextUtils.isEmpty(device)) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				// The same device encryption as getPassLogin, with the key and iv computed inline.
				String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("device", deviceText);
			} catch (Exception e) {
			}
		}

		// When a channel value is present, it is sent as inv and also joined into the sign just
		// before mkey; otherwise both are left out.
		String inv = ChannelUtil.getChannel(this);
		if (!TextUtils.isEmpty(inv)) {
			input.put("inv", inv);

			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mobile + code + time + device + inv + RaldatorProxy.mkey));
		} else {
			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mobile + code + time + device + RaldatorProxy.mkey));
		}

		api.mobile(input, this, MOBILE_LOGIN_CODE, this);
	}

	@Override
	public void refresh(Object... param) {
		// param[0] is the request code given to LoginAPI. For replies, param[1] holds the JSON
		// text, which is parsed only when it is a String.
		int what = (Integer) param[0];
		switch (what) {
		case PASS_LOGIN_CODE:// 密码登录
		case MOBILE_LOGIN_CODE:// 一键登录/注册

			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					// Every reply carries a code field. Anything other than "success" shows the
					// server's msg, and a missing field or bad JSON falls to the catch with a
					// generic toast.
					String code = jso.getString("code");
					if (code.equals("success")) {

						ToastView.toastInfo(mContext, "登录成功");

						String userid = jso.getString("userid");
						String msg = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");

						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						String user = jso.getString("user");

						// Store the session and the account list before exit, because exit
						// finishes the activity.
						UserInfo.setUserInfo(cfg, user, msg, userid);

						saveAccount(user, msg, userid);

						exit("success", userid, msg, time, sign, version, download, edition, force);

					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "登录失败");
				}
			}

			break;
		case LOGIN_NOTE_CODE:// 登录页面获取验证码
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						// The countdown starts only after the server confirms the code was sent,
						// so a failed request leaves the button usable.
						startTimer_L();
						ToastView.toastInfo(mContext, "短信验证码已发送，请注意查收短信");
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "发送失败");
				}
			}
			break;
		case REG_NOTE_CODE:// 注册页面获取验证码

			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						startTimer_R();
						ToastView.toastInfo(mContext, "短信验证码已发送，请注意查收短信");
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "发送失败");
				}
			}

			break;
		case VERIFY_CODE: // 获取手机号状态

			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();

				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						String msg = jso.getString("msg");
						// msg picks the next panel: "register" opens the register panel and
						// requests a code at once, "pwd" opens login in password mode, and "code"
						// opens login locked to code mode. Any other msg leaves the number panel
						// shown.
						if (msg.equals("register")) {// 进入注册界面
							currentView = 2;
							raldator_mobile_verify_rl.setVisibility(View.GONE);
							raldator_mobile_reg_rl.setVisibility(View.VISIBLE);
							raldator_mobile_reg_tv.setText("即将登录手机号：" + mobileWithSpaces);

							getRegNote();
						} else if (msg.equals("pwd")) {// 已设置过密码
							currentView = 3;
							raldator_mobile_verify_rl.setVisibility(View.GONE);
							raldator_mobile_login_rl.setVisibility(View.VISIBLE);

							raldator_mobile_login_tv.setText("即将登录手机号：" + mobileWithSpaces);
							isCode = false;
							// performClick reuses the password tab's listener for styling,
							// visibility and button state. isCode must be false first, or the
							// click shows only the no-password toast.
							raldator_mobile_login_btn_pass.performClick();
						} else if (msg.equals("code")) {// 未设置密码，只能验证码登录
							currentView = 3;
							raldator_mobile_verify_rl.setVisibility(View.GONE);
							raldator_mobile_login_rl.setVisibility(View.VISIBLE);

							raldator_mobile_login_tv.setText("即将登录手机号：" + mobileWithSpaces);
							isCode = true;

							// The code tab's styling is applied directly, matching what its click
							// listener does, because clicking is not needed to enter code mode
							// here.
							loginType = 1;

							raldator_mobile_login_btn_code.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_33"));
							raldator_mobile_login_btn_code.setTextColor(Color.parseColor("#ffffff"));
							raldator_mobile_login_btn_pass.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_4"));
							raldator_mobile_login_btn_pass.setTextColor(Color.parseColor("#c6c6c6"));

							raldator_mobile_login_code_rl.setVisibility(View.VISIBLE);
							raldator_mobile_login_pass_rl.setVisibility(View.GONE);
						}
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "请求失败");
				}
			}

			break;
		// ERROR comes from Constants and is routed here instead of a JSON reply.
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps one entry per account name in the stored list and moves a returning account to the end
	 * with its new token and id. Example: stored [A, B, C] and a login as B gives [A, C, B]. An
	 * empty store starts a one-entry list, and an empty name stores nothing.
	 */
	private void saveAccount(String name, String token, String id) {
		if (!TextUtils.isEmpty(name)) {
			String account = UserInfo.getAccount(cfg);
			if (!TextUtils.isEmpty(account)) {
				int index = -1;
				ArrayList<Account> list = AccountParse.stringToList(account);
				for (int i = 0; i < list.size(); i++) {
					Account ac = list.get(i);
					if (ac.getAccount().equals(name)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					list.remove(index);
				}
				list.add(new Account(token, name, id));
				UserInfo.setAccount(cfg, AccountParse.listToString(list));
			} else {
				ArrayList<Account> list = new ArrayList<Account>();
				list.add(new Account(token, name, id));
				UserInfo.setAccount(cfg, AccountParse.listToString(list));
			}
		}
	}

}
