/*
 * Request and result codes for starting SDK activities and matching their results; each request
 * code equals the result code of the same name, e.g. BOUND is 44 for both.
 */
package com.raldator.sdk.app;

public interface Constants {
	
	public final static int REQUEST_CODE_MAA = 11;
	
	public final static int REQUEST_CODE_ACCOUNT = 22;
	
	public final static int REQUEST_CODE_MOBILE = 33;
	
	public final static int REQUEST_CODE_BOUND = 44;

	public final static int REQUEST_CODE_WEB_PAY = 55;
	
	public final static int RESULT_CODE_MAA = 11;
	
	public final static int RESULT_CODE_ACCOUNT = 22;
	
	public final static int RESULT_CODE_MOBILE = 33;
	
	/**
	 * Activity for bound
	 */
	public final static int RESULT_CODE_BOUND = 44;
	
	public final static int RESULT_CODE_WEB_PAY = 55;

}
