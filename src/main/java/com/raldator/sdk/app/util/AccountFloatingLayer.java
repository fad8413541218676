/*
 * Shows a welcome banner with the saved username in a window attached to an Activity, slides it
 * left until x reaches -220 dp, then removes it. show posts GetTokenRunnable after 500 ms, and
 * that runnable borrows the Activity's window token, adds the view and starts a Timer. The Timer
 * runs AnimationTimerTask every 2 ms, which moves x one pixel and posts each layout update through
 * mHandler. The static isRun flag ends the run when an update fails or close runs.
 */
package com.raldator.sdk.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AccountFloatingLayer {
	protected Handler mHandler = new Handler();
	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager mWindowManager;
	private View mPopView;
	private ConfigUtil cfg;
	public static boolean isRun = false;
	private int mWidth, mHeight;
	private Timer mAnimationTimer;
	private AnimationTimerTask mAnimationTask;
	private GetTokenRunnable mGetTokenRunnable;
	private int mAnimationPeriodTime = 2;
	private Context mContext;

	private class AnimationTimerTask extends TimerTask {

		private int mDestX = -DensityUtil.dip2px(mContext, 220.0f);
		private float mStepX = -1.0f;

		public AnimationTimerTask() {

		}

		@Override
		public void run() {
			try {
				// With mDestX -660 and x -659, 660 - 659 = 1 ≤ 1, so x snaps to -660 instead of
				// stepping past it. The x < 0 test stops this from firing early while x is still a
				// positive value such as 659.
				if (mLayoutParams.x < 0 && Math.abs(mDestX) - Math.abs(mLayoutParams.x) <= Math.abs(mStepX)) {
					mLayoutParams.x = mDestX;

				} else {
					// int += float truncates, so each tick moves one pixel. From x 1080 to -660
					// that is 1740 ticks, about 3.5 s at 2 ms.
					mLayoutParams.x += mStepX;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mWindowManager.updateViewLayout(mPopView, mLayoutParams);
						} catch (Exception e) {
							isRun = false;
						}
					}
				});

				// isRun going false, from a failed update or from close, also stops the timer on
				// the next tick.
				if (mLayoutParams.x == mDestX || !isRun) {
					// 取消动画任务，关闭窗口
					mAnimationTask.cancel();
					mAnimationTimer.cancel();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							close();
						}
					});
				}
			} catch (Exception e) {

			}

		}
	}

	private class GetTokenRunnable implements Runnable {
		private Activity mActivity;

		public GetTokenRunnable(Activity mActivity) {
			this.mActivity = mActivity;
		}

		@Override
		public void run() {
			try {
				// The token is read only when this runs, 500 ms after show. Any exception here is
				// swallowed and no timer is started.
				IBinder token = mActivity.getWindow().getDecorView().getWindowToken();
				mLayoutParams.token = token;
				mWindowManager.addView(mPopView, mLayoutParams);
				mAnimationTimer = new Timer();
				mAnimationTask = new AnimationTimerTask();
				mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);
			} catch (Exception e) {
			}
		}
	}

	private void close() {
		isRun = false;
		try {
			mWindowManager.removeViewImmediate(mPopView);
		} catch (Exception e) {
		}
	}

	@SuppressLint("InflateParams")
	public AccountFloatingLayer(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopView = inflater.inflate(Util.getIdByName(mContext, "layout", "raldator_account_hint"), null);
		TextView tv = (TextView) mPopView.findViewById(Util.getIdByName(mContext, "id", "raldator_account_hint_tv"));
		if (cfg == null) {
			cfg = ConfigUtil.ins(context);
		}
		tv.setText(UserInfo.getUsername(cfg) + "，欢迎进入游戏！");

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWidth = context.getResources().getDisplayMetrics().widthPixels;
		mHeight = context.getResources().getDisplayMetrics().heightPixels;
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.x = mWidth;
		// Starts at the right screen edge, a tenth of the height down; integer division gives 1920
		// / 10 = 192 for a 1920 px screen.
		mLayoutParams.y = mHeight / 10 * 1;
	}

	public void show(Activity activity) {
		try {
			// Nothing is shown unless a non-empty token is saved in ConfigUtil.
			if (!TextUtils.isEmpty(UserInfo.getToken(cfg))) {
				isRun = true;
				mGetTokenRunnable = new GetTokenRunnable(activity);
				mHandler.postDelayed(mGetTokenRunnable, 500);
			}
		} catch (Exception e) {
			isRun = false;
		}

	}
}
