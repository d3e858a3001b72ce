/*
 * Runs once when the process starts, before any activity, and fills the process-wide statics that
 * other code reads: the application context and the screen size. It then initialises the shared
 * ImageLoader singleton with the library's default configuration.
 */
package com.welrimex.joymainvision;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welrimex.joymainvision.util.DD;

/**
 * 应用入口：保存全局上下文与屏幕尺寸，初始化图片加载器
 */
public class BaseApplication extends Application {

	private static final String TAG = "BaseApplication";

	/**
	 * 全局上下文，onCreate中设置
	 */
	public static Context context;

	/**
	 * 屏幕尺寸。对象本身始终不变，各处调用Display.getSize就地填充
	 */
	public static Point screenSize = new Point();

	@Override
	public void onCreate() {
		super.onCreate();
		DD.d(TAG, "onCreate()");

		context = getApplicationContext();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(screenSize);

		// The adapters call displayImage on this singleton, so it is initialised here, before any
		// screen exists.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
