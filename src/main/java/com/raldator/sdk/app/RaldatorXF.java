/*
 * Static holder for one floating icon. onCreate builds and shows it once, using mContext as the
 * "already created" guard, and onDestroy closes it and clears that guard. Tapping the icon opens
 * GiftBagActivity for a result under REQUEST_CODE_SWITCH_ACCOUNT.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.raldator.sdk.app.util.FloatingLayer;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;

public class RaldatorXF{
	
	public static int REQUEST_CODE_SWITCH_ACCOUNT = 500;
	
	public static int RESULT_CODE_SWITCH_ACCOUNT = 600;
	
	/**
	 * 定义屏幕上下文
	 */
	private static Context mContext;
	/**
	 * 定义悬浮图层对象
	 */
	private static FloatingLayer floatingLayer=null;


	/**
	 * 初始化浮动ICON
	 * @param activity
	 * @param location 悬浮图标位置
	 */
	public static void onCreate(final Activity activity,float location){
		// While mContext is set, later calls are ignored, even with a different activity or
		// location.
		if(mContext == null) {
			mContext = activity.getApplicationContext();
			floatingLayer = new FloatingLayer(mContext,location);
			floatingLayer.show(activity);
			floatingLayer.setListener(new FloatingLayer.FloatingLayerListener() {
				@Override
				public void onShow() {
				}

				@Override
				public void onClose() {
				}

				/**
				 * 悬浮图层被点击事件
				 */
				@Override
				public void onClick() {
					floatingLayer.setXFIcon();
					// 打开礼包页面
					Intent intent = new Intent(mContext,
							GiftBagActivity.class);
					// The activity captured on the first onCreate receives the result for every
					// tap.
					activity.startActivityForResult(intent, REQUEST_CODE_SWITCH_ACCOUNT);
				}
			});
		}
	}
	
	//Activity销毁之前调用onDestroy()
	public static void onDestroy(){
		if(floatingLayer != null){
			floatingLayer.close();
			floatingLayer = null;
			// Cleared so that the next onCreate builds a fresh layer.
			mContext = null;
		}
	}

	public static void hintUserInfo(final Activity context){
		ToastView.toastHint(context);
		new NoticeFloatingLayer(context);
	}
}
