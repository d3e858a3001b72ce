/*
 * Base for screens that opens other screens with the new page sliding in from the right and closes
 * itself with the previous page sliding back from the left, and it holds the image options shared
 * by the lists and pagers. The instance method and the Class overload both pass through to
 * sGotoActivity(Activity, Intent), so the start-then-animate order is kept in one place; the
 * static forms let any Activity use the same transitions.
 */
package com.welrimex.joymainvision;

import android.app.Activity;
import android.content.Intent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrimex.joymainvision.util.DD;

/**
 * Activity基类：带滑动动画的页面跳转与关闭，以及默认的图片显示配置
 */
public class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	/**
	 * 默认的图片显示配置：加载中、地址为空、加载失败时显示默认图片，缓存到内存和磁盘
	 */
	public static final DisplayImageOptions DEFAULT_DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_image)
			.showImageForEmptyUri(R.drawable.default_image)
			.showImageOnFail(R.drawable.default_image)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/**
	 * 跳转到指定Activity，新页面从右侧滑入
	 * @param intent 跳转意图
	 */
	public void gotoActivity(Intent intent) {
		sGotoActivity(this, intent);
	}

	/**
	 * 跳转到指定Activity，新页面从右侧滑入
	 * @param activity 当前Activity
	 * @param cls 目标Activity
	 */
	public static void sGotoActivity(Activity activity, Class<?> cls) {
		sGotoActivity(activity, new Intent(activity, cls));
	}

	/**
	 * 跳转到指定Activity，新页面从右侧滑入
	 * @param activity 当前Activity
	 * @param intent 跳转意图
	 */
	public static void sGotoActivity(Activity activity, Intent intent) {
		DD.d(TAG, "sGotoActivity(), " + intent.getComponent());

		activity.startActivity(intent);
		// Android applies a transition override only when it is called right after startActivity
		// or finish, so here and in sFinishActivity the two calls must stay together and in this
		// order.
		activity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
	}

	/**
	 * 关闭Activity，上一页面从左侧滑入
	 * @param activity 要关闭的Activity
	 */
	public static void sFinishActivity(Activity activity) {
		DD.d(TAG, "sFinishActivity(), " + activity.getClass().getSimpleName());

		activity.finish();
		activity.overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
	}
}
