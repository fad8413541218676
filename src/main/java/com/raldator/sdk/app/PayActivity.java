/*
 * Shows an order summary passed in by the launching Intent, lets the user pick one of three
 * payment methods, then sends a signed payment request through LoginAPI and routes the server's
 * reply to the matching payment path. The chosen method lives in _payType, which the request, the
 * reply handler and the Heepay call all read, so it must be set before getPay runs; init sets it
 * to alipay. Server replies arrive in refresh, which may start an Alipay call, the Heepay plugin,
 * a web view or a binding dialog. Every finished path ends in exit, which returns a success or
 * error result and posts a MessageEvent.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heepay.plugin.api.HeepayPlugin;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.model.PaymentInfo;
import com.raldator.sdk.app.pay.alipay.Alipay;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.PayResult;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PayActivity extends Activity implements Base, Constants {
	public Context mContext;

	/**
	 * Request code handed to spay and matched in refresh to recognise the payment reply.
	 */
	public static final int PAY_REQUEST_CODE = 21;
	/**
	 * Set in refresh when the server picks heepay; onActivityResult uses it to decide whether to
	 * read Heepay result extras or only the web pay result codes.
	 */
	private boolean isHeepay = false;
	private LoginAPI api = null;
	/**
	 * Rebuilt on every getPay call, so a repeated tap never carries keys over from an earlier
	 * request.
	 */
	private Map<String, String> input = null;

	private TextView payOrder, payMoney;
	private ImageButton payAlipay_, payWechat_, payYx_;
	private RelativeLayout payAlipay, payWechat, payYx;
	private Button payBtn;
	private String info, money, order, server;
	/**
	 * One of alipay, weixin or yxpay; it drives the check icons, the pay field and sign of the
	 * request, and the Heepay channel code.
	 */
	private String _payType;
	private PaymentInfo _paymentInfo;
	private AlertDialog mDialog;
	
	private ConfigUtil cfg;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(View.inflate(mContext, Util.getIdByName(getApplication(), "layout", "raldator_pay"), null));

		// init must run before the extras are read because it looks up payOrder and payMoney; a
		// missing extra is shown as the text null.
		init();
		initListener();

		Intent data = getIntent();
		info = data.getStringExtra("info");
		money = data.getStringExtra("money");
		order = data.getStringExtra("order");
		server = data.getStringExtra("server");
		payOrder.setText("您已下单成功，订单信息如下：" + "\n" + "订单编号：" + order + "\n" + "订单名称：" + info + "\n" + "订单金额："
				+ money + "元");
		payMoney.setText(money + "元");
	}

	public void initWidgets() {
		payOrder = (TextView) getFindViewById("raldator_pay_order");
		payMoney = (TextView) getFindViewById("raldator_pay_money");
		payAlipay = (RelativeLayout) getFindViewById("raldator_pay_alipay");
		payWechat = (RelativeLayout) getFindViewById("raldator_pay_wechat");
		payYx = (RelativeLayout) getFindViewById("raldator_pay_yx");
		payAlipay_ = (ImageButton) getFindViewById("raldator_pay_alipay_");
		payWechat_ = (ImageButton) getFindViewById("raldator_pay_wechat_");
		payYx_ = (ImageButton) getFindViewById("raldator_pay_yx_");
		payBtn = (Button) getFindViewById("raldator_pay_btn");
	}

	private View getFindViewById(String id) {
		// Ids are resolved by resource name at runtime through Util.getIdByName, as are the
		// layouts and drawables elsewhere in this class.
		return findViewById(Util.getIdByName(getApplication(), "id", id));
	}

	private void initListener() {
		// Each method's row layout and its small ImageButton set the same pay type, so tapping
		// either part of a row selects that method.
		payBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPay();
			}
		});

		payAlipay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "alipay";
				payWay();
			}
		});

		payWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "weixin";
				payWay();
			}
		});

		payYx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "yxpay";
				payWay();
			}
		});

		payAlipay_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "alipay";
				payWay();
			}
		});

		payWechat_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "weixin";
				payWay();
			}
		});

		payYx_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_payType = "yxpay";
				payWay();
			}
		});
	}

	private void init() {
		initWidgets();
		// Setting the default before anything else keeps the icons and _payType in agreement from
		// the start; cfg is created once and reused by getPay to read the user id.
		_payType = "alipay";
		payWay();
		api = new LoginAPI();
		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}
	}

	private void payWay() {
		// Exactly one button gets the choose drawable and the others deselect; an unrecognised
		// _payType leaves the icons as they were.
		if (_payType.equals("alipay")) {
			payAlipay_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_choose"));
			payWechat_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_deselect"));
			payYx_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_deselect"));
		} else if (_payType.equals("weixin")) {
			payAlipay_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_deselect"));
			payWechat_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_choose"));
			payYx_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_deselect"));
		} else if (_payType.equals("yxpay")) {
			payAlipay_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_deselect"));
			payWechat_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_deselect"));
			payYx_.setImageResource(Util.getIdByName(getApplication(), "drawable", "raldator_choose"));
		}
	}

	private void getPay() {
		// The request is sent asynchronously, and the reply comes back through refresh with
		// PAY_REQUEST_CODE as its first parameter.
		String time = Util.getTimeMillis();
		input = getBaseMap();
		String userid = UserInfo.getUserid(cfg);
		input.put("game", RaldatorProxy.mgame);

		input.put("userid", userid);

		input.put("server", server);
		input.put("money", money);
		input.put("pay", _payType);
		input.put("info", info);
		input.put("order", order);
		input.put("time", time);
		// game+userid+server+money+pay+order+time+key
		String sign = MD5Util
				.MD5(RaldatorProxy.mgame + userid + server + money + _payType + order + time + RaldatorProxy.mkey);
		// info is sent but left out of the digest, and the key is appended last with no
		// separators; e.g. game g, user 7, server s1, money 6, pay alipay, order o1 and time t
		// hash the string g7s16alipayo1t followed by the key.
		input.put("sign", sign);
		// This activity is passed both as the Context and as the callback whose refresh receives
		// the result.
		api.spay(input, this, PAY_REQUEST_CODE, this);

	}

	@Override
	public void refresh(Object... param) {
		// param[0] is the request code; payment replies carry the JSON text in param[1], while
		// ERROR signals a network failure.
		int flag = (Integer) param[0];
		switch (flag) {
		case PAY_REQUEST_CODE:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					// Only a code of success proceeds; any other code shows the server's msg. A
					// missing JSON key throws and is only printed, leaving the screen open.
					if (jso.getString("code").equals("success")) {
						int auth = jso.getInt("auth");
						// A nonzero auth blocks the payment and opens the binding dialog instead.
						if (auth != 0) {
							dialog(auth);
							return;
						}
						// yxpay is settled by the server alone, so a success reply finishes the
						// flow without any third-party SDK.
						if (_payType.equals("yxpay")) {
							ToastView.toastInfo(mContext, "支付成功");
							exit("success");
							return;
						}
						String pay = jso.getString("pay");
						// The server picks the channel in pay: heepay goes to the plugin with
						// token, agent and bill number, alipay_app passes url to Alipay as its
						// order string, and swiftwap_weixin opens url in a web view; any other
						// value does nothing.
						if (pay.equals("heepay")) {
							isHeepay = true;
							_paymentInfo = new PaymentInfo();
							_paymentInfo.setTokenID(jso.getString("url"));
							_paymentInfo.setAgentId(jso.getString("agent"));
							_paymentInfo.setBillNo(jso.getString("order"));
							startHeepayServiceJar();
						} else {
							isHeepay = false;
							String url = jso.getString("url");
							if (pay.equals("alipay_app")) {
								doAlipay(url);
							} else if (pay.equals("swiftwap_weixin")) {
								Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
								intent.putExtra("flag", 5);
								intent.putExtra("url", url);
								startActivityForResult(intent, REQUEST_CODE_WEB_PAY);
							}
						}
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		default:
			break;

		}
	}

	private void startHeepayServiceJar() {
		// Joins token, agent, bill number and a channel code with commas; a _payType other than
		// alipay or weixin starts nothing.
		if (_payType.equals("alipay")) {
			HeepayPlugin.pay(this, _paymentInfo.getTokenID() + "," + _paymentInfo.getAgentId() + ","
					+ _paymentInfo.getBillNo() + "," + "22");// 22-->支付宝支付方式

		} else if (_payType.equals("weixin")) {
			HeepayPlugin.pay(this, _paymentInfo.getTokenID() + "," + _paymentInfo.getAgentId() + ","
					+ _paymentInfo.getBillNo() + "," + "30");// 30---->微信支付方式
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isHeepay) {
			// A result from the bind activity with RESULT_CODE_BOUND is ignored so the user stays
			// on this screen to pay again.
			if (requestCode == REQUEST_CODE_BOUND && resultCode == RESULT_CODE_BOUND) {
				return;
			}
			// Only this result code is read for Heepay extras; the empty catch absorbs a null data
			// or missing extras, leaving both strings null so neither block below runs.
			if (resultCode == 4128) {
				String respCode = null;
				String respMessage = null;

				try {
					respCode = data.getExtras().getString("respCode");
					respMessage = data.getExtras().getString("respMessage");
				} catch (Exception e) {
				}

				// respCode 01 exits with success, 00 only shows a processing toast and -1 a
				// failure toast.
				if (!TextUtils.isEmpty(respCode)) {
					if ("01".equals(respCode)) {
						ToastView.toastInfo(mContext, "支付成功");
						exit("success");
					}

					if ("00".equals(respCode)) {
						ToastView.toastInfo(mContext, "处理中...");
					}

					if ("-1".equals(respCode)) {
						ToastView.toastInfo(mContext, "支付失败");
					}
				}

				// respMessage is checked independently of respCode, so both blocks may run for the
				// same result.
				if (!TextUtils.isEmpty(respMessage)) {
					PayResult result = new PayResult(respMessage);
					String resultStatus = result.getResultStatus();
					if (TextUtils.equals(resultStatus, "9000")) {
						ToastView.toastInfo(mContext, "支付成功");
						exit("success");
					} else {
						// 判断resultStatus 为非"9000"则代表可能支付失败
						// "8000"代表支付结果还在等待确认
						if (TextUtils.equals(resultStatus, "8000")) {
							ToastView.toastInfo(mContext, "支付结果确认中");
						} else {
							ToastView.toastInfo(mContext, "支付失败");
						}
					}
				}
			}
		} else {
			if (requestCode == REQUEST_CODE_BOUND && resultCode == RESULT_CODE_BOUND) {
				return;
			}
			// Without Heepay, only the web pay activity's success result finishes the payment; any
			// other result keeps the screen open.
			if (requestCode == REQUEST_CODE_WEB_PAY && resultCode == RESULT_CODE_WEB_PAY) {
				ToastView.toastInfo(mContext, "支付成功");
				exit("success");
			}
		}
	}

	private void doAlipay(String pay_param) {
		// The callback maps each Alipay outcome to a toast; only onSuccess closes the activity, so
		// errors and cancels let the user choose again.
		Alipay alipay = new Alipay(PayActivity.this, pay_param, new Alipay.AlipayResultCallBack() {
			@Override
			public void onSuccess() {
				ToastView.toastInfo(mContext, "支付成功");
				exit("success");
			}

			@Override
			public void onDealing() {
				ToastView.toastInfo(mContext, "支付处理中...");
			}

			@Override
			public void onError(int error_code) {
				switch (error_code) {
				case 1:
					ToastView.toastInfo(mContext, "支付失败:支付结果解析错误");
					break;

				case 2:
					ToastView.toastInfo(mContext, "支付错误:支付码支付失败");
					break;

				case 3:
					ToastView.toastInfo(mContext, "支付失败:网络连接错误");
					break;

				default:
					ToastView.toastInfo(mContext, "支付错误");
					break;
				}
			}

			@Override
			public void onCancel() {
				ToastView.toastInfo(mContext, "支付取消");
			}
		});
		alipay.doPay();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit("error");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void exit(String state) {
		Intent intent = new Intent();
		// Any state other than success is reported as error.
		if (state.equals("success")) {
			intent.putExtra("data", "success");
		} else {
			intent.putExtra("data", "error");
		}
		// The result goes both to setResult for the caller's onActivityResult and to EventBus
		// subscribers as a MessageEvent carrying the same Intent with 1.
		setResult(RaldatorProxy.RESULT_CODE_PAY, intent);
		finish();
		EventBus.getDefault().post(new MessageEvent(intent, 1));
	}

	private Map<String, String> getBaseMap() {
		Map<String, String> input = new HashMap<String, String>();
		return input;
	}

	private void dialog(final int auth) {
		// Dismisses any visible dialog first so that repeated blocked replies never stack dialogs.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		// Non-cancelable, so the dialog can only be left through its bind button.
		mDialog.setCancelable(false);
		mDialog.getWindow().setContentView(Util.getIdByName(mContext, "layout", "raldator_dialog3"));
		TextView raldator_dialog3_tv = (TextView) mDialog.getWindow()
				.findViewById(Util.getIdByName(mContext, "id", "raldator_dialog3_tv"));
		// auth 1 shows the identity-binding notice and auth 2 the phone-binding notice.
		if (auth == 1) {
			raldator_dialog3_tv.setText("按照政府部门关于实名注册的要求，在您未绑定有效身份信息之前，帐号无法充值，敬请谅解。");
		} else if (auth == 2) {
			raldator_dialog3_tv.setText("为保障你的游戏数据安全，请尽快绑定一个手机账号，以免因刷机等原因导致游戏数据丢失！");
		} else {
			mDialog.dismiss();
		}
		mDialog.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog3_bind"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						Intent intent = new Intent(mContext, BoundActivity.class);
						intent.putExtra("BA", "tra");
						// BoundActivity receives B set to card for auth 1 or phone for auth 2, and
						// its result is routed back through onActivityResult with
						// REQUEST_CODE_BOUND.
						if (auth == 1) {
							intent.putExtra("B", "card");
						} else if (auth == 2) {
							intent.putExtra("B", "phone");
						}
						startActivityForResult(intent, REQUEST_CODE_BOUND);
					}
				});
	}
}
