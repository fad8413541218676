/*
 * Shows a centered floating window containing the static mNotice text rendered as HTML, and
 * removes it when its button is tapped. The layout and its views are looked up by resource name
 * through Util.getIdByName. The constructor builds the window and adds it only when mNotice is
 * non-null; otherwise the instance holds no views and nothing appears. close() is reached only
 * from the button's click listener.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

public class NoticeFloatingLayer {
	/**
	 * Must be set before construction; while it is null, a new instance shows nothing.
	 */
	public static String mNotice = null;
	private WindowManager mWindowManager;
	private LayoutParams mLayoutParams;
	private View mPopView;
	private Context mContext;

	public NoticeFloatingLayer(Context context) {
		if (mNotice != null) {
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPopView = inflater.inflate(Util.getIdByName(mContext, "layout",
					"raldator_notice"), null);
			TextView hintTv = (TextView) mPopView.findViewById(Util
					.getIdByName(mContext, "id", "raldator_notice_tv"));
			hintTv.setText(Html.fromHtml(mNotice));
			mPopView.findViewById(
					Util.getIdByName(mContext, "id",
							"raldator_notice_btn")).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close();
						}
					});

			mWindowManager = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			// Window sizes to its content, uses the attached-dialog type, is not focusable so key
			// input stays with the window beneath, and allows a translucent background.
			mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
					LayoutParams.FLAG_LAYOUT_NO_LIMITS
							| LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			mLayoutParams.gravity = Gravity.CENTER;
			// The view is added here, so constructing the object is what displays it.
			mWindowManager.addView(mPopView, mLayoutParams);
		}
	}

	private void close() {
		try {
			// Any exception thrown by the removal is caught and ignored.
			mWindowManager.removeViewImmediate(mPopView);
		} catch (Exception e) {
		}
	}
}
