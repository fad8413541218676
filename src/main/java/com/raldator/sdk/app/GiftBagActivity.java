/*
 * Shows a gift list for the logged-in user and lets the user claim a gift or open the user center.
 * onCreate wires the list and the buttons and sends the package request; tapping a row sends a
 * gift request for that row's id. Both requests go through LoginAPI with this activity as the
 * callback. Each answer comes back to refresh with its request code as the first parameter and the
 * response text as the second. A switch-account result from the user center is passed on to the
 * caller through setResult.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼包页面：礼包列表、领取礼包、用户中心
 */
public class GiftBagActivity extends Activity implements Base {

	/**
	 * Request codes that tell answers apart in refresh, and tell the user center's result apart in
	 * onActivityResult.
	 */
	private static final int PACKAGE_CODE = 501;
	private static final int GIFT_CODE = 502;
	private static final int USER_CENTER_CODE = 503;

	private Context mContext;
	private ConfigUtil cfg;
	private LoginAPI api = null;
	/**
	 * Starts empty, so the list shows no rows until the package answer replaces it as a whole.
	 */
	private JSONArray gifts = new JSONArray();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context serves resource lookups and toasts. The gift dialog in refresh
		// uses the activity itself, since a dialog needs an activity window.
		mContext = getApplicationContext();
		setContentView(Util.getIdByName(mContext, "layout", "raldator_gift"));
		cfg = ConfigUtil.ins(this);
		api = new LoginAPI();

		ListView listView = (ListView) findViewById(Util.getIdByName(mContext, "id", "raldator_gift_lv"));
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return gifts.length();
			}

			@Override
			public Object getItem(int position) {
				return gifts.optJSONObject(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(Util.getIdByName(mContext, "layout", "raldator_gift_item"), parent, false);
				}
				// Each element is expected to be an object; optString gives an empty string for a
				// missing name or content.
				JSONObject gift = gifts.optJSONObject(position);
				((TextView) convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_gift_item_name"))).setText(gift.optString("name"));
				((TextView) convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_gift_item_content"))).setText(gift.optString("content"));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends the gift request for the tapped row's id; an element without an id sends
				// an empty string.
				getGift(gifts.optJSONObject(position).optString("id"));
			}
		});

		findViewById(Util.getIdByName(mContext, "id", "raldator_gift_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(Util.getIdByName(mContext, "id", "raldator_gift_user")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
				intent.putExtra("flag", 4);
				// The user center page receives the game, user id and token as query values, all
				// read at click time.
				intent.putExtra("url", BaseAPI.getAbsoluteUrl("/user.html") + "?game=" + RaldatorProxy.mgame
						+ "&userid=" + UserInfo.getUserid(cfg) + "&token=" + UserInfo.getToken(cfg));
				startActivityForResult(intent, USER_CENTER_CODE);
			}
		});
		getPackage();
	}

	private void getPackage() {
		String time = Util.getTimeMillis();
		String userid = UserInfo.getUserid(cfg);
		Map<String, String> input = new HashMap<String, String>();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid", userid);
		input.put("time", time);
		// The signature is the MD5 of game, user id, time and key joined with nothing between
		// them. For example, game 1001, user 42 and time 123 hash "100142123" followed by the key.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + userid + time + RaldatorProxy.mkey));
		api.pge(input, this, PACKAGE_CODE, this);
	}

	private void getGift(String id) {
		String time = Util.getTimeMillis();
		String userid = UserInfo.getUserid(cfg);
		Map<String, String> input = new HashMap<String, String>();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid", userid);
		input.put("id", id);
		input.put("time", time);
		// Same scheme as getPackage, with the gift id placed between the user id and the time.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + userid + id + time + RaldatorProxy.mkey));
		api.gift(input, this, GIFT_CODE, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == USER_CENTER_CODE && resultCode == 1000) {
			// 用户中心点击了切换帐号
			setResult(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, new Intent());
			finish();
		}
	}

	@Override
	public void refresh(Object... param) {
		int flag = (Integer) param[0];
		// On a network error only the flag is read, and param[1] is ignored.
		if (flag == ERROR) {
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			return;
		}
		try {
			// A missing code or msg field, or a package msg that is not an array, throws here or
			// below and ends in the generic failure toast.
			JSONObject jso = new JSONObject(param[1].toString());
			// A code other than success shows the server's msg text for either request.
			if (!jso.getString("code").equals("success")) {
				ToastView.toastInfo(mContext, jso.getString("msg"));
			} else if (flag == PACKAGE_CODE) {
				// Replacing the array and calling notifyDataSetChanged makes the adapter redraw
				// from the new list.
				gifts = jso.getJSONArray("msg");
				adapter.notifyDataSetChanged();
			} else if (flag == GIFT_CODE) {
				new AlertDialog.Builder(this).setTitle("领取成功").setMessage("礼包码：" + jso.getString("msg"))
						.setPositiveButton("确定", null).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastView.toastInfo(mContext, "请求失败");
		}
	}
}
