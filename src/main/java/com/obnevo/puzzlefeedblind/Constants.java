package com.obnevo.puzzlefeedblind;

public final class Constants {

	/** This is the status code returned for magazine download complete */
	static public final int MAGAZINE_DOWNLOAD_COMPLETE = 2;

	/** This is the status code returned for magazine download error */
	public static final int MAGAZINE_DOWNLOAD_ERROR = 3;

	/** This is the shop update complete */
	public static final int SHOP_UPDATE_COMPLETE = 0;
	/** This is the shop update error */
	public static final int SHOP_UPDATE_ERROR = 1;

	
	/**
	 * Extra and action keys carry the package prefix so they do not collide with other apps' keys.
	 */
	public static final String RESPONSE_MAGAZINE_ID = "com.obnevo.puzzlefeedblind.MAGAZINE_ID";
	public static final String RESPONSE_RETURN = "com.obnevo.puzzlefeedblind.RESPONSE_RETURN";
	public static final String RESPONSE_SUCCESS_RESULT = "com.obnevo.puzzlefeedblind.SUCCESS_RESULT";
	public static final String BROADCAST_ACTION = "com.obnevo.puzzlefeedblind.UPDATE_SHOP";
	/**
	 * These must match the platform's built-in action strings exactly.
	 */
	public static final String SCREEN_ON_ACTION = "android.intent.action.SCREEN_ON";
	public static final String BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";
	public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

}
