package com.welrimex.joymainvision.util;

import android.util.Log;

/**
 * 调试日志工具类
 */
public class DD {

	/**
	 * 输出调试日志
	 * @param tag 日志标签
	 * @param msg 日志内容
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
