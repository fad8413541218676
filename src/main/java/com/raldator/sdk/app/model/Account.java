/*
 * Holds one saved account's token, account name and user id; the constructor fixes these values
 * and nothing changes them afterwards.
 */
package com.raldator.sdk.app.model;

public class Account {

	private String token;
	private String account;
	private String userid;

	public Account(String token, String account, String userid) {
		this.token = token;
		this.account = account;
		this.userid = userid;
	}

	public String getToken() {
		return token;
	}

	public String getAccount() {
		return account;
	}

	public String getUserid() {
		return userid;
	}
}
