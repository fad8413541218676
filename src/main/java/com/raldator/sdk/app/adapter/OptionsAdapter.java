/*
 * Binds a list of saved accounts to popup rows and turns taps into Messages for the given Handler,
 * so whoever owns the Handler decides what selecting or deleting does. The list is held by
 * reference, not copied here. The owner can change it and call notifyDataSetChanged to refresh the
 * rows.
 */
package com.raldator.sdk.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;

/**
 * 已保存帐号的下拉列表：点击一行选择帐号(what 1)，点击删除标记删除帐号(what 2)
 */
public class OptionsAdapter extends BaseAdapter {

	private Context mContext;
	private Handler mHandler;
	private ArrayList<Account> list;

	public OptionsAdapter(Context context, Handler handler, ArrayList<Account> list) {
		this.mContext = context;
		this.mHandler = handler;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(Util.getIdByName(mContext, "layout", "raldator_login_popup_item"), parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_login_item_tv"));
		tv.setText(list.get(position).getAccount());
		// Listeners are set anew on every call, so a recycled row always reports the position it
		// now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(1, "selIndex", position);
			}
		});
		convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_login_item_del")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(2, "delIndex", position);
			}
		});
		return convertView;
	}

	/**
	 * Builds a fresh Message whose Bundle holds the row position under the given key; it is
	 * handled on the Handler's own thread.
	 */
	private void send(int what, String key, int position) {
		Message msg = new Message();
		msg.what = what;
		Bundle data = new Bundle();
		data.putInt(key, position);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
