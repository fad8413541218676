package com.raldator.sdk.app;

public interface Constants {
	
	public final static int REQUEST_CODE_1 = 11;
	
	public final static int REQUEST_CODE_2 = 22;
	
	public final static int REQUEST_CODE_3 = 33;
	
	public final static int REQUEST_CODE_4 = 44;

	public final static int REQUEST_CODE_5 = 55;
	
	public final static int RESULT_CODE_1 = 11;
	
	public final static int RESULT_CODE_2 = 22;
	
	public final static int RESULT_CODE_3 = 33;
	
	/**
	 * Activity for bound
	 */
	public final static int RESULT_CODE_4 = 44;
	
	public final static int RESULT_CODE_5 = 55;

}
