/*
 * Activity that shows one web page in a WebView. The "flag" extra, 1 to 5, picks the title and
 * whether the switch control is visible, and the "url" extra is the page to load. onCreate
 * inflates a layout looked up by name, binds the views, sets the listeners, configures the
 * WebView, clears cookies, installs MyWebViewClient and loads the page. The client takes over
 * every navigation. In payment mode, a URL containing pay_success.html returns RESULT_CODE_WEB_PAY
 * and closes the activity. Non-http links go to the system, and http(s) links load in place. The
 * switch control returns result code 1000.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.Util;

/**
 * 负责显示忘记密码、服务条款、隐私政策、用户中心、支付等网页界面
 *
 *
 */
public class RaldatorWebViewActivity extends Activity implements Constants{
	
	/**
	 * Application context, used for resource lookups and for starting external intents, which is
	 * why those intents need FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mContext;
	private ImageView raldator_webview_icon;
	private TextView raldator_webview_title;
	private TextView raldator_webview_sw;
	/**
	 * webView
	 */
	private WebView mWebView;

	/**
	 * 标志
	 */
	private int flag = 0;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// Resource ids are resolved by name at runtime, so the layout and view names must exist in
		// the host app's resources.
		setContentView(Util.getIdByName(mContext, "layout", "raldator_webview"));
		// 初始化
		init();
		// 按钮事件监听
		initListener();
		// 动态显示应用程序图标
		raldator_webview_icon.setImageDrawable(AppInfo.getAppIcon(mContext));
		Intent data = getIntent();
		
		// A flag outside 1 to 5, including a missing extra read as 0, leaves the title and switch
		// visibility as the layout defines them.
		flag = data.getIntExtra("flag",0);
		String url = data.getStringExtra("url");
		
		if(flag == 1){
			raldator_webview_title.setText("忘记密码");
			raldator_webview_sw.setVisibility(View.GONE);
		}else if(flag == 2){
			raldator_webview_title.setText("服务条款");
			raldator_webview_sw.setVisibility(View.GONE);
		}else if(flag == 3){
			raldator_webview_title.setText("隐私政策");
			raldator_webview_sw.setVisibility(View.GONE);
		}else if(flag == 4){
			raldator_webview_title.setText("用户中心");
			// User center is the only mode that shows the switch control.
			raldator_webview_sw.setVisibility(View.VISIBLE);
		}else if (flag == 5){
			raldator_webview_title.setText("支付");
			raldator_webview_sw.setVisibility(View.GONE);
		}
		
		// 打开支持javascript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSavePassword(false);
		webSettings.setJavaScriptEnabled(true); // 打开javascript
		webSettings.setDisplayZoomControls(false); // 隐藏缩放控制
		webSettings.setLoadWithOverviewMode(true);
		
		// Removes every WebView cookie for the app before loading, so each page starts without
		// sessions from earlier views. createInstance prepares cookie syncing on older Android
		// versions before CookieManager is used.
		clearCookies(mContext);
		// 设置拦截器(过滤掉某些url地址)
		mWebView.setWebViewClient(new MyWebViewClient());
		// 加载需要显示的网页地址
		mWebView.loadUrl(url);
	}

	private static void clearCookies(Context context) {  
        CookieSyncManager.createInstance(context);  
        CookieManager cookieManager = CookieManager.getInstance();  
        cookieManager.removeAllCookie();  
    }

	private void init() {
		raldator_webview_icon = (ImageView)findViewById(Util.getIdByName(mContext,"id","raldator_webview_icon"));
		raldator_webview_title = (TextView)findViewById(Util.getIdByName(mContext,"id","raldator_webview_title"));
		raldator_webview_sw = (TextView)findViewById(Util.getIdByName(mContext,"id","raldator_webview_sw"));
		mWebView = (WebView) findViewById(Util.getIdByName(mContext,"id","raldator_webview_wv"));
	}

	private void initListener() {
		findViewById(Util.getIdByName(mContext, "id", "raldator_webview_back")).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					RaldatorWebViewActivity.this.getFinish();
				}
		});

		raldator_webview_sw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result code 1000 and an empty Intent let the caller tell this apart from a
				// payment result.
				RaldatorWebViewActivity.this.setResult(1000,new Intent());
				RaldatorWebViewActivity.this.exit();
			}
		});
	}

	private void getFinish() {
		exit();
	}

	
	private void exit(){
		 finish();
	}

	// 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes without setting a result, so the caller receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**
	 * Left empty so that back handling happens only in onKeyDown.
	 */
	@Override
	public void onBackPressed() {
	}

	// 自定义 WebViewClient
	// 用于拦截webview中的一些内容，否则它会直接在webview中的打开。
	private class MyWebViewClient extends WebViewClient { // 自定义 WebViewClient

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 支付页面跳转到支付成功页时返回结果并关闭
			if (flag==5 && url.contains("pay_success.html")) { 
				// The match is on a substring anywhere in the URL, including the query, and only
				// in payment mode.
				Intent intent = new Intent();
				RaldatorWebViewActivity.this.setResult(RESULT_CODE_WEB_PAY, intent);
				RaldatorWebViewActivity.this.exit();
				
			} else {
				// The "http" prefix also covers https. Any other scheme is handed to the system
				// instead of the WebView.
				if (!url.startsWith("http")) {
					try {
						// 非http地址交给系统处理
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing the component lets the system resolve the handler. If no app
						// can open the link, the exception is logged and the page stays where it
						// is.
						intent.setComponent(null);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} catch (Exception e) {
						// 防止无意识崩溃
						e.printStackTrace();
					}
				} else {
					view.loadUrl(url);
				}
			}
			// Returning true stops the WebView's own navigation, which is why http links are
			// loaded explicitly above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
