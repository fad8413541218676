/*
 * Puts a small icon window over an activity at the left edge, at a height given as a fraction of
 * the screen. The constructor inflates the view and prepares its layout once. show adds the view
 * to the window manager once the activity's window is attached, and close removes it. isShown
 * links the two, and the listener hears of each show, each close and each icon tap.
 */
package com.raldator.sdk.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 游戏界面左侧的悬浮图标
 */
public class FloatingLayer {

	public interface FloatingLayerListener {
		void onShow();

		void onClose();

		void onClick();
	}

	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private View mPopView;
	private ImageView mIcon;
	private FloatingLayerListener mListener;
	private boolean isShown = false;

	@SuppressLint("InflateParams")
	public FloatingLayer(Context context, float location) {
		mContext = context;
		mPopView = LayoutInflater.from(context).inflate(Util.getIdByName(context, "layout", "raldator_floating"), null);
		mIcon = (ImageView) mPopView.findViewById(Util.getIdByName(context, "id", "raldator_floating_icon"));
		mIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick();
				}
			}
		});
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// A not-focusable panel attached to the activity's window, so key events and focus stay
		// with the game. The window needs that activity's token, which show sets.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.x = 0;
		// location is a fraction of the screen height: 0.3 on a 1920-pixel-tall screen puts the
		// icon 576 pixels from the top.
		mLayoutParams.y = (int) (context.getResources().getDisplayMetrics().heightPixels * location);
	}

	public void setListener(FloatingLayerListener listener) {
		mListener = listener;
	}

	/**
	 * 窗口依附到游戏界面后再取其token显示图标
	 */
	public void show(final Activity activity) {
		final View decor = activity.getWindow().getDecorView();
		// Posting to the decor view defers the add until the view is attached and getWindowToken
		// is no longer null.
		decor.post(new Runnable() {
			@Override
			public void run() {
				try {
					mLayoutParams.token = decor.getWindowToken();
					mWindowManager.addView(mPopView, mLayoutParams);
					isShown = true;
					if (mListener != null) {
						mListener.onShow();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setXFIcon() {
		mIcon.setImageResource(Util.getIdByName(mContext, "drawable", "raldator_xf_icon"));
	}

	public void close() {
		if (isShown) {
			// Cleared first, so close acts only once per show, and a removal failure still reaches
			// onClose.
			isShown = false;
			try {
				mWindowManager.removeViewImmediate(mPopView);
			} catch (Exception e) {
			}
			if (mListener != null) {
				mListener.onClose();
			}
		}
	}
}
