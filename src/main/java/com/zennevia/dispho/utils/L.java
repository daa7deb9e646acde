/*
 * Logs verbose messages under one fixed app tag.
 */
package com.zennevia.dispho.utils;

import android.util.Log;

public class L {
	private static final String TAG = "dispho";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
