/*
 * Reads and writes the login fields (uuid, username, token, user id, account) as string entries
 * through ConfigUtil. Every setter ends with cfg.commit().
 */
package com.raldator.sdk.app.util;

public class UserInfo {
	private static final String UUID = "uuid";
	private static final String USERNAME = "username";
	private static final String TOKEN = "token";
	private static final String USERID = "userid";
	private static final String ACCOUNT = "account";

	/**
	 * A null uuid leaves the stored value unchanged, although commit still runs.
	 */
	public static void setUuid(ConfigUtil cfg, String uuid) {
		if (uuid != null)
			cfg.storeShareDataWithCommit(UUID, uuid);
		cfg.commit();
	}

	public static String getUuid(ConfigUtil cfg) {
		return cfg.getStringShareData(UUID);
	}

	public static String getUsername(ConfigUtil cfg) {
		return cfg.getStringShareData(USERNAME);
	}

	public static String getToken(ConfigUtil cfg) {
		return cfg.getStringShareData(TOKEN);
	}

	public static String getUserid(ConfigUtil cfg) {
		return cfg.getStringShareData(USERID);
	}

	/**
	 * Only non-null arguments overwrite their entries; each null one keeps its previous stored
	 * value.
	 */
	public static void setUserInfo(ConfigUtil cfg, String username,
			String token, String userid) {
		if (username != null)
			cfg.storeShareDataWithCommit(USERNAME, username);
		if (token != null)
			cfg.storeShareDataWithCommit(TOKEN, token);
		if (userid != null)
			cfg.storeShareDataWithCommit(USERID, userid);

		cfg.commit();
	}

	/**
	 * Logout overwrites username, token and user id with empty strings rather than removing them;
	 * uuid and account are left as they are.
	 */
	public static void exitLogin(ConfigUtil cfg) {
		cfg.storeShareDataWithCommit(USERNAME, "");
		cfg.storeShareDataWithCommit(TOKEN, "");
		cfg.storeShareDataWithCommit(USERID, "");
		cfg.commit();
	}

	/**
	 * Unlike the other setters, the value is stored without a null check.
	 */
	public static void setAccount(ConfigUtil cfg, String account) {
		cfg.storeShareDataWithCommit(ACCOUNT, account);
		cfg.commit();
	}

	public static String getAccount(ConfigUtil cfg) {
		return cfg.getStringShareData(ACCOUNT);
	}
}
