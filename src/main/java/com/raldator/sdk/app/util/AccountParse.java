/*
 * Converts account lists to and from a JSON array string of objects with account, token and userid
 * keys, so the list can be stored as one string.
 */
package com.raldator.sdk.app.util;

import com.raldator.sdk.app.model.Account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountParse {

	//将账号列表转化成JSON字符串
	public static String listToString(ArrayList<Account> list) {
		// An empty list yields "[]"; a null list throws NullPointerException, which is not caught
		// here.
		JSONArray jsa = new JSONArray();
		try {
			int size =list.size();
			if(size>0){
				for (int i = 0; i < size ; i++) {
					JSONObject jso = new JSONObject();
					jso.put("account", list.get(i).getAccount());
					jso.put("token", list.get(i).getToken());
					jso.put("userid", list.get(i).getUserid());

					jsa.put(jso);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsa.toString();
	}
	
	//将JSON字符串转化成账号列表
	public static ArrayList<Account> stringToList(String accountInfo) {
		ArrayList<Account> list = new ArrayList<Account>();
		try {
			JSONArray jsa = new JSONArray(accountInfo);
			int size = jsa.length();
			if(size>0){
				for (int i = 0; i < size ; i++) {
					JSONObject jso = jsa.getJSONObject(i);
					// A missing key throws JSONException, which is caught below. The returned list
					// then keeps only the entries parsed before that point.
					Account account = new Account(jso.getString("token"), jso.getString("account"), jso.getString("userid"));
					list.add(account);
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
