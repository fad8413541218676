/*
 * Screen that lets the stored user bind either a mobile number, confirmed by an SMS code, or a
 * real name with an ID card number; the "B" intent extra picks which. Each button builds a fresh
 * parameter map with game, time and a sign from MD5Util.MD5 over the values plus
 * RaldatorProxy.mkey. It hands the map to LoginAPI with a tag (713 SMS code, 714 phone bind, 715
 * card) and this activity as the callback. LoginAPI answers through refresh, which switches on
 * that tag: it starts the resend countdown, or saves the returned account and returns the user
 * data to the caller through exit. Text watchers enable the submit buttons only while both fields
 * hold text, and format the phone number as it is typed.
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
import android.widget.RelativeLayout;

import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ApiCrypter;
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
 * @Description 绑定手机和身份证
 * 
 */
public class BoundActivity extends Activity implements Base,Constants{

	/**
	 * Application context, used for resource id lookups and toasts.
	 */
	private Context mContext;
	/**
	 * Resend countdown for the SMS code button; null whenever no countdown is running.
	 */
	private CountDownTimer mTimer;
	/**
	 * Seconds shown on the code button, counted from 60 down to 0 by startTimer.
	 */
	private int progress;
	/**
	 * Preference store from ConfigUtil.ins: read for the user id and written with the bound
	 * account; assigned in onCreate.
	 */
	private ConfigUtil cfg;
	private Button raldator_bound_btn; 
	private Button raldator_bound_code_btn; 
	private Button raldator_card_btn; 
	private EditText raldator_bound_acc_et;
	private EditText raldator_bound_code_et;
	private EditText raldator_card_name_et;
	private EditText raldator_card_c_et;
	private ImageView raldator_card_name_close;
	private ImageView raldator_card_c_close;
	private ImageView raldator_bound_acc_close;
	private RelativeLayout raldator_bound_rl;
	private RelativeLayout raldator_bound_phone_rl;
	private RelativeLayout raldator_bound_card_rl;
	
	private LoginAPI api = null;
	/**
	 * Parameters of the latest request; each request builder replaces it with a new map from
	 * getBaseMap.
	 */
	private Map<String, String> input = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		setContentView(Util.getIdByName(mContext, "layout", "raldator_bound"));
		// init must run before initListener and the watchers below, because both use the view
		// fields it assigns.
		init();
		initListener();
		
		Intent intent = this.getIntent();
		// BA picks the backdrop: "transparent" gives a fully clear background, any other value
		// gives black at alpha 0x99. The caller must set both BA and B, because equals is called
		// on them directly.
		String ba = intent.getStringExtra("BA");
		if(ba.equals("transparent")){
			raldator_bound_rl.setBackgroundColor(Color.parseColor("#00000000"));
		} else{
			raldator_bound_rl.setBackgroundColor(Color.parseColor("#99000000"));
		}
		// B set to "card" shows only the ID card panel; any other value shows only the phone
		// panel.
		String types = intent.getStringExtra("B");
		if(types.equals("card")){
			raldator_bound_phone_rl.setVisibility(View.GONE);
			raldator_bound_card_rl.setVisibility(View.VISIBLE);
		}else{
			raldator_bound_phone_rl.setVisibility(View.VISIBLE);
			raldator_bound_card_rl.setVisibility(View.GONE);
		}
		
		api = new LoginAPI();
		if(cfg==null){cfg=ConfigUtil.ins(this);}
		// The card watcher is shared by both card fields because it reads both views directly.
		raldator_bound_acc_et.addTextChangedListener(mWatcherMobile);
		raldator_bound_code_et.addTextChangedListener(mWatcherCode);
		raldator_card_name_et.addTextChangedListener(mWatcherCard);
		raldator_card_c_et.addTextChangedListener(mWatcherCard);
	}
	/**
	 * Finds every view by its resource name through Util.getIdByName and stores it in the matching
	 * field.
	 */
	private void init(){
		raldator_bound_rl = (RelativeLayout)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_rl"));
		raldator_bound_phone_rl = (RelativeLayout)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_phone_rl"));
		
		raldator_bound_btn = (Button)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_btn"));
		raldator_bound_code_btn = (Button)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_code_btn"));
		raldator_bound_code_et = (EditText)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_code_et"));
		raldator_bound_acc_et = (EditText)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_acc_et"));
		raldator_bound_acc_close = (ImageView)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_acc_close"));
		
		raldator_bound_card_rl = (RelativeLayout)findViewById(Util.getIdByName(mContext, "id",
				"raldator_bound_card_rl"));
		
		raldator_card_name_et = (EditText)findViewById(Util.getIdByName(mContext, "id",
				"raldator_card_name_et"));
		raldator_card_name_close = (ImageView)findViewById(Util.getIdByName(mContext, "id",
				"raldator_card_name_close"));
		raldator_card_c_et = (EditText)findViewById(Util.getIdByName(mContext, "id",
				"raldator_card_c_et"));
		raldator_card_c_close = (ImageView)findViewById(Util.getIdByName(mContext, "id",
				"raldator_card_c_close"));
		raldator_card_btn = (Button)findViewById(Util.getIdByName(mContext, "id",
				"raldator_card_btn"));
	}
	/**
	 * Both back arrows leave through exit with the error state, like the hardware back key, so the
	 * caller always gets a RESULT_CODE_BOUND result.
	 */
	private void initListener() {
		findViewById(Util.getIdByName(mContext, "id", "raldator_bound_back"))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit("error", null, null, null, null, 0, null, null, null);
			}
		});

		raldator_bound_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBind();
			}
		});
		
		raldator_bound_code_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNote();
			}
		});
		
		raldator_bound_acc_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				raldator_bound_acc_et.setText("");
			}
		});
		
		findViewById(Util.getIdByName(mContext, "id", "raldator_card_back"))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit("error", null, null, null, null, 0, null, null, null);
			}
		});
		
		raldator_card_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCard();
			}
		});
		
		raldator_card_name_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				raldator_card_name_et.setText("");
			}
		});
		
		raldator_card_c_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				raldator_card_c_et.setText("");
			}
		});
		
	}

	/**
	 * Always finishes with RESULT_CODE_BOUND. The caller tells success from cancel or failure by
	 * the "data" extra, and only "success" carries userid, msg, time, sign, edition, download,
	 * version and force. The countdown is stopped first so it can no longer tick on the button
	 * after finish.
	 */
	private void exit(String state, String userid, String msg, String time, String sign, int version, String download, String edition, String force) {
		stopTimer();
		Intent intent = new Intent();
		if(state.equals("success")){
			intent.putExtra("data", "success");
			intent.putExtra("userid", userid);
			intent.putExtra("msg", msg);
			intent.putExtra("time", time);
			intent.putExtra("sign", sign);
			intent.putExtra("edition", edition);
			intent.putExtra("download", download);
			intent.putExtra("version", version);
			intent.putExtra("force", force);
		}else{
			intent.putExtra("data", "error");
		}
		setResult(RESULT_CODE_BOUND, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops any running countdown so its ticks stop updating the button once the activity is
		// gone.
		stopTimer();
		super.onDestroy();
	}

	/**
	 * Consumes the back key and reports the error state, so the activity never closes without
	 * setting a result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit("error", null, null, null, null, 0, null, null, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Overrides the default back handling, which would finish without a result; the back key is
	 * handled in onKeyDown.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
	}

	/**
	 * Returns a new empty map on every call, so no parameters carry over from one request to the
	 * next.
	 */
	private Map<String, String> getBaseMap(){
		Map<String, String> input = new HashMap<String, String>();
		return input;
	}
	/**
	 * Disables the code button and shows the seconds left on it. onTick shows 60, 59, ..., 1 about
	 * once a second; the next tick finds progress at 0 and calls stopTimer, which restores the
	 * button. The timer runs 62 seconds, two more than the count, so that last tick can arrive;
	 * onFinish does nothing.
	 */
	private void startTimer(){
		raldator_bound_code_btn.setClickable(false);
		progress =60;
		mTimer = new CountDownTimer(60 * 1000 + 2000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if(progress > 0){
					raldator_bound_code_btn.setText(String.valueOf(progress));
					progress --;
				}
				else{
					stopTimer();
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mTimer.start();
	}
	
	/**
	 * Works even when no timer is running: it always re-enables the button and resets its label,
	 * and it cancels and clears mTimer only when one is set.
	 */
	private void stopTimer(){
		raldator_bound_code_btn.setClickable(true);
		raldator_bound_code_btn.setText("获取验证码");
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void getNote(){
		// Removes the spaces that the phone formatter inserts before validating, so "138 1234
		// 5678" becomes "13812345678".
		String mobile = raldator_bound_acc_et.getText().toString().trim().replace(" ", "");
		if(!Util.checkMobile(mobile)){
			ToastView.toastInfo(mContext, "手机号不合法");
			return ;
		}
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile",mobile);
		input.put("time",time);
		// The sign covers game, mobile and time in that order, then mkey; bind is sent but not
		// signed.
		String sign = MD5Util.MD5(RaldatorProxy.mgame+mobile+time+RaldatorProxy.mkey);
		input.put("sign",sign);
		input.put("bind", "1");
		// Tag 713 sends the reply to the SMS code case of refresh.
		api.note(input, this, 713, this);
	}
	
	private void getBind(){
		String mobile = raldator_bound_acc_et.getText().toString().trim().replace(" ", "");
		String vcode = raldator_bound_code_et.getText().toString().trim();
		
		if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(vcode)) {
			ToastView.toastInfo(mContext, "手机号或验证码不能为空");
			return;
		}
		if(!Util.checkMobile(mobile)){
			ToastView.toastInfo(mContext, "手机号不合法");
			return ;
		}
		// The user id is read from the stored UserInfo, not typed by the user.
		String userid = UserInfo.getUserid(cfg);
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid",userid);
		input.put("mobile",mobile);
		input.put("code",vcode);
		input.put("time",time);
		// The device id is sent encrypted by ApiCrypter as a JSON object of device and time. The
		// key is MD5Util.MD5 of mkey, and the third argument is characters 8 to 23 (16 characters)
		// of MD5Util.MD5 of the game. If encryption throws, the device parameter is left out and
		// the request still goes ahead.
		String device = Util.getUUID(this);
		if(!TextUtils.isEmpty(device)){
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("device",deviceText);
			} catch (Exception e) {
				
			}
		}
		// The sign uses the raw device id, not the encrypted text, in the order game, userid,
		// mobile, code, time, device, then mkey.
		String sign = MD5Util.MD5(RaldatorProxy.mgame+userid+mobile+vcode+time+device+RaldatorProxy.mkey);
		input.put("sign",sign);
		// Tag 714 sends the reply to the phone bind case of refresh.
		api.bind(input, this, 714, this);
	}
	
	private void getCard(){
		String name = raldator_card_name_et.getText().toString().trim();
		String card = raldator_card_c_et.getText().toString().trim();
		
		// Only emptiness is checked; the name and card number are sent trimmed but otherwise as
		// typed.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(card)) {
			ToastView.toastInfo(mContext, "姓名或身份证号码不能为空");
			return;
		}
		String userid = UserInfo.getUserid(cfg);
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid",userid);
		input.put("name",name);
		input.put("card",card);
		input.put("time",time);
		// Signed over game, userid, name, card and time, then mkey.
		String sign = MD5Util.MD5(RaldatorProxy.mgame+userid+name+card+time+RaldatorProxy.mkey);
		input.put("sign",sign);
		api.card(input, this, 715, this);
	}
	
	/**
	 * param[0] is the tag given to LoginAPI, or ERROR, and param[1] is the response body as a JSON
	 * string; a reply whose body is null or not a String is ignored. Each case treats code
	 * "success" as success and otherwise toasts the server's msg. A parse error or a missing key
	 * lands in the catch, which shows a failure toast and leaves the screen open.
	 */
	@Override
	public void refresh(Object... param) {
		int flag = (int) param[0];
		switch (flag) {
		case 713:
			if(param.length > 0 && param[1] != null && param[1] instanceof String){
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						// The countdown starts only after the server accepts the SMS request, so a
						// rejected request leaves the button usable.
						startTimer();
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
		case 714:
			if(param.length > 0 && param[1] != null && param[1] instanceof String){
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "绑定成功");
						
						// All of these keys must be present: getString or getInt throws on a
						// missing key, which skips the save and exit and shows the failure toast.
						String userid = jso.getString("userid");
						String msg = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						
						String user = jso.getString("user");
						// msg is stored as the token for the account named by user, both in
						// UserInfo and in the saved account list.
						UserInfo.setUserInfo(cfg, user, msg, userid);
						saveAccount(user, msg, userid);
						exit("success", userid, msg, time, sign, version, download, edition, force);
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "绑定失败");
				}
			}
			break;
		case 715:
			if(param.length > 0 && param[1] != null && param[1] instanceof String){
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "绑定成功");
						// A successful card bind still leaves through the error state, so the
						// caller gets no user data from this path.
						exit("error", null, null, null, null, 0, null, null, null);
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "绑定失败");
				}
			}
			break;
		// Only a toast is shown, and the screen stays open for a retry.
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		}
	}
	
	/**
	 * 保存帐号信息
	 * @param userName
	 * @param token
	 * @param userid
	 */
	private void saveAccount(String userName,String token,String userid){
		// An empty user name stores nothing.
		if(!TextUtils.isEmpty(userName)){
			String account = UserInfo.getAccount(cfg);
			if(!TextUtils.isEmpty(account)){
				int contain = -1;
				// Any entry with the same account name is removed and the new one is appended. The
				// list then holds that name once, with the most recently bound account last.
				ArrayList<Account> list = AccountParse.stringToList(account);
				for (int i = 0; i < list.size(); i++) {
					if(list.get(i).getAccount().equals(userName)){
						contain = i;
						break;
					}
				}
				if(contain != -1){
					list.remove(contain);
				}
				list.add(new Account(token,userName,userid));
				UserInfo.setAccount(cfg,AccountParse.listToString(list));
			}else{
				ArrayList<Account> list = new ArrayList<Account>();
				list.add(new Account(token,userName,userid));
				UserInfo.setAccount(cfg,AccountParse.listToString(list));
			}
		}
	}
	
	private TextWatcher mWatcherMobile=new TextWatcher() {  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	String acc = s.toString();
        	String code = raldator_bound_code_et.getText().toString().trim();
        	// The bind button is enabled only while both the mobile and code fields hold text.
        	if(TextUtils.isEmpty(acc) || TextUtils.isEmpty(code)){
        		raldator_bound_btn.setEnabled(false);
        	}else{
        		raldator_bound_btn.setEnabled(true);
        	}
        	if(acc != null && acc.length() >0){
        		raldator_bound_acc_close.setVisibility(View.VISIBLE);
        	}else{
        		raldator_bound_acc_close.setVisibility(View.GONE);
        	}
        	if(s == null || s.length() ==0){
        		return;
        	}
        	// Format the number as groups of 3-4-4 separated by spaces
        	StringBuilder usernamesb = new StringBuilder();
            // Keeps every non-space character, and also keeps whatever sits at positions 3 and 8
            // even when it is a space. When the rebuilt text reaches length 4 or 9 and ends in a
            // non-space, a space is inserted before that last character, so "1381" becomes "138
            // 1".
            for (int i = 0; i < s.length(); i++) {
                if (i == 3 || i == 8 || s.charAt(i) != ' ') {
                    usernamesb.append(s.charAt(i));
                    if (usernamesb.length() == 4 || usernamesb.length() == 9 ) {					
                    	if (usernamesb.charAt(usernamesb.length() - 1) != ' ') {
                    		usernamesb.insert(usernamesb.length() - 1,' ');
                    	}
                    }
                }
            }
            // setText below fires this watcher again. On that pass the text is already formatted,
            // so the strings match and this check ends the recursion; for example, "138 1"
            // rebuilds to itself.
            if (!usernamesb.toString().equals(s.toString())) {
            	// start is where the edit began. Typing the fourth digit of "1381" gives start 3
            	// and before 0; charAt(3) is the new space, so index goes from 4 to 5, just after
            	// "138 1". When a character was removed (before 1), the index steps back instead.
            	int index = start + 1;
            	if (usernamesb.charAt(start) == ' ') {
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
            	raldator_bound_acc_et.setText(usernamesb.toString());
            	raldator_bound_acc_et.setSelection(index);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Same check as the mobile watcher, but for edits to the code field: the bind button needs
     * both fields non-empty.
     */
    private TextWatcher mWatcherCode=new TextWatcher() {  
    	@Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	String code = s.toString();
        	String acc = raldator_bound_acc_et.getText().toString().trim();
        	if(TextUtils.isEmpty(code) || TextUtils.isEmpty(acc)){
        		raldator_bound_btn.setEnabled(false);
        	}else{
        		raldator_bound_btn.setEnabled(true);
        	}
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Shared by both card fields, so it reads both views instead of s. The submit button needs
     * both fields non-empty after trimming, and each clear icon shows only while its own field has
     * text.
     */
    private TextWatcher mWatcherCard=new TextWatcher() {  
    	@Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {
    		String name = raldator_card_name_et.getText().toString().trim();
    		String card = raldator_card_c_et.getText().toString().trim();
        	if(TextUtils.isEmpty(name) || TextUtils.isEmpty(card)){
        		raldator_card_btn.setEnabled(false);
        	}else{
        		raldator_card_btn.setEnabled(true);
        	}
        	if(name != null && name.length()>0){
        		raldator_card_name_close.setVisibility(View.VISIBLE);
        	}else{
        		raldator_card_name_close.setVisibility(View.GONE);
        	}
        	if(card != null && card.length()>0){
        		raldator_card_c_close.setVisibility(View.VISIBLE);
        	}else{
        		raldator_card_c_close.setVisibility(View.GONE);
        	}
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
