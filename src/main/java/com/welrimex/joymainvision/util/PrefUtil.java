/*
 * Reads and writes boolean flags in the application's default SharedPreferences, fetched through
 * the static BaseApplication.context on each call; a key never saved reads as false.
 */
package com.welrimex.joymainvision.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrimex.joymainvision.BaseApplication;

/**
 * SharedPreferences工具类，读写应用的默认配置文件
 */
public class PrefUtil {

	private static final String TAG = "PrefUtil";

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(BaseApplication.context);
	}

	/**
	 * 读取布尔值
	 * @param key 键
	 * @return 保存的值，未保存过时为false
	 */
	public static boolean getBooleanValue(String key) {
		boolean value = getPreferences().getBoolean(key, false);
		DD.d(TAG, "getBooleanValue(), " + key + ": " + value);
		return value;
	}

	/**
	 * 保存布尔值
	 * @param key 键
	 * @param value 值
	 */
	public static void setBooleanValue(String key, boolean value) {
		DD.d(TAG, "setBooleanValue(), " + key + ": " + value);
		// commit writes synchronously and returns only once the value is stored.
		getPreferences().edit().putBoolean(key, value).commit();
	}
}
