/*
 * Builds every server endpoint by appending a bare name to one base address, and every local
 * directory under one folder on external storage. All values are computed once, when the class is
 * first loaded, so the system property must be set before then to have any effect.
 */
package com.welrimex.joymainvision;

import android.os.Environment;

import java.io.File;

/**
 * 全局配置：服务器接口地址与本地存储目录
 */
public class Config {

	/**
	 * 服务器地址，取系统属性 joymainvision.server，默认指向本机
	 */
	public static final String SERVER = System.getProperty("joymainvision.server", "http://127.0.0.1:8790/");

	/**
	 * The base ends with a slash and each name is appended without one, so a value given for the
	 * server property must end with a slash too, or the base and the name run together.
	 */
	public static final String PATH_COVER_PAGE = SERVER + "coverPage";
	public static final String PATH_PROGRAMS_LIST = SERVER + "programsList";
	public static final String PATH_VIDEO_LIST = SERVER + "videoList";
	public static final String PATH_VIDEO_DETAIL = SERVER + "videoDetail";
	public static final String PATH_VIDEO_SUBJECT_LIST = SERVER + "videoSubjectList";
	public static final String PATH_SEARCH_RESULT_LIST = SERVER + "searchResultList";
	public static final String PATH_COOL_H5_LIST = SERVER + "coolH5List";
	public static final String PATH_COOL_POSTER_LIST = SERVER + "coolPosterList";
	public static final String PATH_COOL_POSTER_DETAIL_IMAGE_LIST = SERVER + "coolPosterDetailImageList";
	public static final String PATH_STATISTIC = SERVER + "statistic";

	/**
	 * The directories are only named here as path strings; nothing in this class creates them.
	 */
	private static final String STORAGE_ROOT = Environment.getExternalStorageDirectory() + File.separator + "joymainvision";

	/** 接口返回数据的缓存目录 */
	public static final String JSON_CACHE_PATH = STORAGE_ROOT + File.separator + "json";
	/** 封面与海报图片的保存目录 */
	public static final String POSTER_STORAGE_PATH = STORAGE_ROOT + File.separator + "poster";
	/** 下载视频的保存目录 */
	public static final String VIDEO_CACHE_PATH = STORAGE_ROOT + File.separator + "video";
}
