/*
 * Result callback: refresh receives a tag first; ERROR marks failure.
 */
package com.raldator.sdk.app;

public interface Base {

	public static final int ERROR = 10001;

	void refresh(Object... param);

}
