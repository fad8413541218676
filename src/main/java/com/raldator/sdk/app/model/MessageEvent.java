/*
 * Holder pairing an Intent with an int code; both fields are public and can be reassigned after
 * construction.
 */
package com.raldator.sdk.app.model;

import android.content.Intent;

public class MessageEvent {

	public Intent intent;
	public int code;

	public Intent getIntent() {
		return intent;
	}

	public int getCode() {
		return code;
	}

	public MessageEvent(Intent intent, int code) {
		this.intent = intent;
		this.code = code;
	}

}
