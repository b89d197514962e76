/*
 * Log wrappers that write at info level only while isDebug is set, which is false by default.
 */
package com.norlalor.securetext.utility;

import android.util.Log;

public class Debug {

	private static final String TAG = "SecureText";
	public static boolean isDebug = false;

	public static void trace(String msg) {
		if (isDebug)
			Log.i(TAG, msg);
	}

	public static void trace(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}

}
