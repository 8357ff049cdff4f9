/*
 * Static helpers that read and write typed values in the private shared preferences file named
 * settings, fetching that file again on every call. Most setters use commit, which writes
 * synchronously and returns a result that is not checked here. setBoolPref uses apply, which
 * writes in the background.
 */
package nl.melranex.apps.base.dal;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	
	private static SharedPreferences getPrefs(Context context) {
  	return context.getSharedPreferences("settings", Context.MODE_PRIVATE);	
	}
	
	public static boolean hasPref(Context context, String key) {
		return getPrefs(context).contains(key);
	}
	/**
	 * A key that was stored with a different type makes the SharedPreferences getters throw
	 * ClassCastException instead of returning the default.
	 */
	public static String getStringPref(Context context, String key, String defaultValue) {
		return getPrefs(context).getString(key, defaultValue);
	}	
	public static void setStringPref(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}
	public static float getFloatPref(Context context, String key, float defaultValue) {
		return getPrefs(context).getFloat(key, defaultValue);
	}	
	public static void setFloatPref(Context context, String key, float value) {
		getPrefs(context).edit().putFloat(key, value).commit();
	}	
	public static int getIntPref(Context context, String key, int defaultValue) {
		return getPrefs(context).getInt(key, defaultValue);
	}	
	public static void setIntPref(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}	
	public static long getLongPref(Context context, String key, long defaultValue) {
		return getPrefs(context).getLong(key, defaultValue);
	}	
	public static void setLongPref(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}	
	/**
	 * A missing key reads as false.
	 */
	public static boolean getBoolPref(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}
	public static boolean getBoolPref(Context context, String key, boolean defaultValue) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}	
	public static void setBoolPref(Context context, String key, boolean value) {
		// apply returns at once, but the new value is already visible to later reads in this
		// process.
		getPrefs(context).edit().putBoolean(key, value).apply();
	}
	public static void removePref(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}	
	
}
