package com.welrimex.joymainvision.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrimex.joymainvision.R;

/**
 * Toast工具类
 */
public class TT {

	private static final String TAG = "TT";

	/**
	 * 显示文字提示
	 * @param context 上下文
	 * @param msg 提示文字
	 */
	public static void show(Context context, String msg) {
		DD.d(TAG, "show(), msg: " + msg);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示文字提示
	 * @param context 上下文
	 * @param resId 提示文字的资源id
	 */
	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}

	/**
	 * 在指定位置显示文字提示
	 * @param context 上下文
	 * @param gravity 位置
	 * @param yOffset 纵向偏移
	 * @param msg 提示文字
	 */
	public static void show(Context context, int gravity, int yOffset, String msg) {
		DD.d(TAG, "show(), gravity: " + gravity + ", msg: " + msg);
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}

	/**
	 * 显示带图标的自定义提示
	 * @param context 上下文
	 * @param iconResId 图标资源id
	 * @param msg 提示文字
	 */
	public static void show(Context context, int iconResId, String msg) {
		DD.d(TAG, "show(), icon: " + iconResId + ", msg: " + msg);
		View view = LayoutInflater.from(context).inflate(R.layout.view_custom_toast, null);
		((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(iconResId);
		((TextView) view.findViewById(R.id.tv_content)).setText(msg);
		// makeText keeps the message as the toast's text; the custom view replaces its look.
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}
}
