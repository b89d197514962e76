/*
 * Static access to one private SharedPreferences file, looked up again from the application
 * context on every call. Getters return the given default when a key is absent, and each setter
 * writes one key.
 */
package com.norlalor.securetext.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlalor.securetext.BaseApplication;

public class PrefHelper {

	private static final String PREF_NAME = "secure_text_pref";

	private static SharedPreferences getPreferences() {
		return BaseApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		// commit() writes synchronously before returning, so a read that follows, even through a
		// new lookup, sees the value; its boolean result is ignored.
		getPreferences().edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static void setBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public static void setLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}
}
