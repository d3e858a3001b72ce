/*
 * Static helpers with no shared state: dip-to-pixel conversion, connectivity checks on the active
 * network, download progress and speed text, parsing of database time strings and a media scanner
 * broadcast. Both network checks go through one lookup of the active network, and the progress
 * text is built from the same integer percentage as the progress bar.
 */
package com.welrimex.joymainvision.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 通用工具类
 */
public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/**
	 * 数据库中时间的格式，与SQLite的datetime('now', 'localtime')一致
	 */
	private static final String DB_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * dip转换为px
	 * @param context 上下文
	 * @param dipValue dip值
	 * @return 像素值
	 */
	public static int dip2px(Context context, float dipValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dip at
		// density 1.5 is 4.5, plus 0.5 is 5.0, giving 5 rather than a truncated 4.
		return (int) (dipValue * density + 0.5f);
	}

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean hasNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// The active network info is null when no network is active, and null counts as not
		// connected.
		boolean result = info != null && info.isConnected();
		DD.d(TAG, "hasNetworkConnected(): " + result);
		return result;
	}

	/**
	 * 当前连接的网络是否为Wifi
	 */
	public static boolean isWifiNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		boolean result = info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
		DD.d(TAG, "isWifiNetwork(): " + result);
		return result;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 计算进度条的值（百分比，0到100）
	 * @param downloadLength 已下载字节数
	 * @param totalLength 总字节数
	 */
	public static int calcDownloadProgressBarValue(long downloadLength, long totalLength) {
		if (totalLength <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps the integer division exact enough: 450 of 1000 bytes
		// gives 45000 / 1000 = 45. The result is not clamped, so more downloaded bytes than the
		// total give more than 100.
		return (int) (downloadLength * 100 / totalLength);
	}

	/**
	 * 计算下载进度文字，如"45%"
	 * @param downloadLength 已下载字节数
	 * @param totalLength 总字节数
	 */
	public static String calcDownloadProgress(long downloadLength, long totalLength) {
		return calcDownloadProgressBarValue(downloadLength, totalLength) + "%";
	}

	/**
	 * 计算下载速度文字，如"123KB/s"。两次取样之间约为1秒（下载回调每秒至多一次），
	 * 因此两次取样的字节数之差即为每秒的下载量
	 * @param lastLength 上次取样时的已下载字节数
	 * @param currentLength 本次取样时的已下载字节数
	 */
	public static String calcDownloadSpeed(long lastLength, long currentLength) {
		long bytes = currentLength - lastLength;
		if (bytes < 0) {
			bytes = 0;
		}
		if (bytes >= 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB/s", bytes / (1024f * 1024f));
		}
		// Below 1 MB the value is whole kilobytes rounded down, so 1500 bytes show as 1KB/s;
		// 1048576 bytes and more take the branch above, with one decimal.
		return (bytes / 1024) + "KB/s";
	}

	/**
	 * 将数据库中的时间文字（yyyy-MM-dd HH:mm:ss）转换为毫秒时间戳
	 * @param time 时间文字
	 * @return 毫秒时间戳，无法解析时为0
	 */
	public static long getTimeStamp(String time) {
		if (time == null) {
			return 0;
		}
		try {
			// A formatter is made per call, so concurrent callers never share a SimpleDateFormat,
			// which is not thread-safe; the default time zone applies.
			return new SimpleDateFormat(DB_TIME_FORMAT, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 通知媒体库扫描新保存的图片，使其出现在相册中
	 * @param context 上下文
	 * @param file 图片文件
	 */
	public static void updateImageToMediaStore(Context context, File file) {
		DD.d(TAG, "updateImageToMediaStore(), file: " + file);

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		context.sendBroadcast(intent);
	}
}
