/*
 * Holds static settings shared across the process, with logging under one tag and a price
 * formatter; the fields start at 0 or false.
 */
package com.calranor.orion.monetisationcore;

import android.util.Log;

public class Utils {
	private static final String TAG = "MonetisationCore";

	private static int houstonGameId;

	private static int houstonEnv;

	private static boolean enableDebug = false;


	public Utils() {
	}

	// Inserts a decimal point 'scale' digits from the end of the price string.
	public static String FormatPrice(double scale, String price) {
		if (scale < 0.0 || scale > price.length()) {
			return price;
		}


		StringBuilder sb = new StringBuilder(price);
		sb.insert(price.length() - (int) scale, '.');

		return sb.toString();
	}

	public static void Log(String str) {
		// Debug lines appear only after setEnableDebug(true), while errors and warnings always
		// log.
		if (isEnableDebug()) {
			Log.d(TAG, str);
		}
	}

	public static void LogError(String str) {
		Log.e(TAG, str);
	}

	public static void LogWarning(String str) {
		Log.w(TAG, str);
	}

	public static int getHoustonEnv() {
		return houstonEnv;
	}

	public static int getHoustonGameId() {
		return houstonGameId;
	}

	public static boolean isEnableDebug() {
		return enableDebug;
	}

	public static void setEnableDebug(boolean enableDebug) {
		Utils.enableDebug = enableDebug;
	}

	public static void setHoustonEnv(int env) {
		houstonEnv = env;
	}

	public static void setHoustonGameId(int gameId) {
		Utils.houstonGameId = gameId;
	}
}
