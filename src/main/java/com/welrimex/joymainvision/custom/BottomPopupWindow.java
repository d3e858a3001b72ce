/*
 * Wraps one focusable PopupWindow that fills the screen width, takes its content's height and
 * appears at the bottom of the parent's window. The constructor builds and configures that popup
 * once, and show and dismiss each log and then act on the same instance, so a popup can be shown
 * again after it is dismissed.
 */
package com.welrimex.joymainvision.custom;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welrimex.joymainvision.util.DD;

/**
 * 从屏幕底部弹出的窗口，占满屏幕宽度，点击窗口外部时关闭
 */
public class BottomPopupWindow {

	private static final String TAG = "BottomPopupWindow";

	private View parent; // 弹出时依附的View
	private PopupWindow popupWindow;

	/**
	 * @param activity 所在的Activity
	 * @param parent 弹出时依附的View，用于取得窗口令牌
	 * @param content 弹出窗口的内容
	 * @param animationStyle 弹出和关闭的动画样式
	 */
	public BottomPopupWindow(Activity activity, View parent, View content, int animationStyle) {
		this.parent = parent;

		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Color 0 is fully transparent, so the background adds no visible fill.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(animationStyle);
	}

	/**
	 * 在屏幕底部显示
	 */
	public void show() {
		DD.d(TAG, "show()");
		// Gravity.BOTTOM with zero offsets puts the popup against the bottom edge of the window
		// that parent belongs to.
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 关闭
	 */
	public void dismiss() {
		DD.d(TAG, "dismiss()");
		popupWindow.dismiss();
	}
}
