/*
 * Keeps API responses as UTF-8 text files in a cache directory, each named by the MD5 hex of the
 * request path plus its query parameters, and names local video files the same way from the video
 * URL. getStoreKey builds the key, putStringData writes the file over any older one, getStringData
 * reads it back or returns null, and clearStringData deletes it. I/O failures are printed and end
 * in null or a plain return; md5 turns a missing algorithm or charset into IllegalStateException.
 */
package com.welrimex.joymainvision.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据缓存工具类：接口数据以文件形式缓存在本地，文件名为由接口地址和参数生成的键
 */
public class DataCacheUtil {

	private static final String TAG = "DataCacheUtil";
	private static final String CHARSET = "UTF-8";

	/**
	 * 计算字符串的MD5值
	 * @param s 源字符串
	 * @return 32位小写十六进制MD5值
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes(CHARSET));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Each byte becomes two hex digits, high nibble first; masking with 0xf drops the
				// sign bits that >> keeps for negative bytes, so byte 0xA5 gives a then 5.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 生成缓存键：接口地址加上按顺序排列的参数，取MD5
	 * @param path 接口地址
	 * @param params 请求参数，可以为null
	 * @return 缓存键
	 */
	public static String getStoreKey(String path, HashMap<String, Object> params) {
		StringBuilder sb = new StringBuilder(path);
		if (params != null) {
			// The map's iteration order is used, so a LinkedHashMap gives the insertion order.
			sb.append('?');
			boolean first = true;
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (!first) {
					sb.append('&');
				}
				first = false;
				// String.valueOf turns a null value into the text null, so a null value and the
				// string null give the same key.
				sb.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
			}
		}
		String key = md5(sb.toString());
		DD.d(TAG, "getStoreKey(), " + sb + " -> " + key);
		return key;
	}

	/**
	 * 读取缓存的字符串
	 * @param dir 缓存目录
	 * @param key 缓存键（文件名）
	 * @return 缓存内容，没有缓存或读取失败时为null
	 */
	public static String getStringData(String dir, String key) {
		DD.d(TAG, "getStringData(), dir: " + dir + ", key: " + key);

		File file = new File(dir, key);
		// A missing file, or a directory with that name, counts as no cache.
		if (!file.isFile()) {
			return null;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			return new String(bos.toByteArray(), CHARSET);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 缓存字符串，覆盖原有的缓存
	 * @param dir 缓存目录，不存在时创建
	 * @param key 缓存键（文件名）
	 * @param data 缓存内容
	 */
	public static void putStringData(String dir, String key, String data) {
		DD.d(TAG, "putStringData(), dir: " + dir + ", key: " + key);

		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// If creation fails, opening the file below throws and the IOException is only
			// printed.
			dirFile.mkdirs();
		}

		OutputStream os = null;
		try {
			// FileOutputStream truncates an existing file, which is how an older entry is
			// replaced.
			os = new FileOutputStream(new File(dirFile, key));
			os.write(data.getBytes(CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清除缓存的字符串
	 * @param dir 缓存目录
	 * @param key 缓存键（文件名）
	 */
	public static void clearStringData(String dir, String key) {
		DD.d(TAG, "clearStringData(), dir: " + dir + ", key: " + key);

		File file = new File(dir, key);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 视频的本地保存路径：目录下以视频地址的MD5值加上其扩展名命名
	 * @param dir 保存目录
	 * @param url 视频地址
	 * @return 本地文件路径
	 */
	public static String getVideoStorePath(String dir, String url) {
		String name = url;
		// 去掉查询参数和片段后取扩展名
		int end = name.indexOf('?');
		if (end != -1) {
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (end != -1) {
			name = name.substring(0, end);
		}
		String extension = "";
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		// The dot must come after the last slash and not at the end: .../v/a.mp4?x=1 is trimmed to
		// a name ending a.mp4 and gets .mp4, while v.dir/clip or a trailing dot gets no extension.
		if (dot > slash && dot < name.length() - 1) {
			extension = name.substring(dot);
		}

		// The MD5 covers the full url, query included, while the extension comes from the trimmed
		// name, so URLs differing only in query map to different files with the same extension.
		String path = dir + File.separator + md5(url) + extension;
		DD.d(TAG, "getVideoStorePath(), url: " + url + " -> " + path);
		return path;
	}
}
