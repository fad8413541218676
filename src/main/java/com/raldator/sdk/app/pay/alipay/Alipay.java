/*
 * Runs Alipay's blocking payV2 call on a new thread and passes the returned resultStatus to the
 * main looper. There, answer turns it into exactly one call on the AlipayResultCallBack per doPay.
 */
package com.raldator.sdk.app.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 调起支付宝支付，结果在主线程回调
 */
public class Alipay {

	public interface AlipayResultCallBack {
		void onSuccess();

		void onDealing();

		/**
		 * @param error_code 1 结果解析错误，2 支付失败，3 网络连接错误
		 */
		void onError(int error_code);

		void onCancel();
	}

	private Activity mActivity;
	private String mPayParam;
	private AlipayResultCallBack mCallback;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public Alipay(Activity activity, String payParam, AlipayResultCallBack callback) {
		mActivity = activity;
		mPayParam = payParam;
		mCallback = callback;
	}

	public void doPay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> result = null;
				try {
					result = new PayTask(mActivity).payV2(mPayParam, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any exception or missing result leaves the status null, which answer reports as
				// onError(1).
				final String status = result == null ? null : result.get("resultStatus");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						answer(status);
					}
				});
			}
		}).start();
	}

	private void answer(String status) {
		if ("9000".equals(status)) {
			mCallback.onSuccess();
		} else if ("8000".equals(status)) {
			mCallback.onDealing();
		} else if ("6001".equals(status)) {
			mCallback.onCancel();
		} else if ("6002".equals(status)) {
			// For example, status 6002 reaches onError(3); any status not listed, including null,
			// gives onError(1).
			mCallback.onError(3);
		} else if ("4000".equals(status)) {
			mCallback.onError(2);
		} else {
			mCallback.onError(1);
		}
	}
}
