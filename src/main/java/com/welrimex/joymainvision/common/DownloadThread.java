package com.welrimex.joymainvision.common;

import android.content.Context;
import android.text.TextUtils;

import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one video into the cache, resuming from the byte count stored in the database. States
 * set here: 2 running, 3 stopped short, 4 complete, 5 cancelled, 6 more bytes than expected.
 */
public class DownloadThread implements Runnable {

	private static final String TAG = "DownloadThread";
	
	/**
	 * 8 KiB per read.
	 */
	private static final int BUFFER_SIZE = 1024 * 8;
	
	private Context context;
	
	private VideoDetailEntity entity;
	
	private DownloadCallback callback;
	
	/**
	 * True from creation, so a download still queued in the pool counts as running and can be paused
	 * or cancelled before it starts.
	 */
	private volatile boolean isDownloading = true;
	
	private volatile boolean isCancelled;
	
	public DownloadThread(Context context, VideoDetailEntity entity) {
		this.context = context;
		this.entity = entity;
	}
	
	public void registerDownloadCallback(DownloadCallback callback) {
		DD.d(TAG, "registerDownloadCallback()");
		this.callback = callback;
	}
	
	public void unregisterDownloadCallback() {
		DD.d(TAG, "unregisterDownloadCallback()");
		this.callback = null;
	}
	
	public boolean isDownloading() {
		return this.isDownloading;
	}
	
	public VideoDetailEntity getEntity() {
		return this.entity;
	}
	
	public void pause() {
		this.isDownloading = false;
	}
	
	public void cancel() {
		this.isCancelled = true;
	}

	@Override
	public void run() {
		DD.d(TAG, "run()");
		// Cancelled while still queued: its record is already gone, so nothing is started or saved.
		if (isCancelled || TextUtils.isEmpty(entity.downloadDefinition)) {
			isDownloading = false;
			return;
		}
		URL urlDownloadUrl = null;
		try {
			urlDownloadUrl = new URL(entity.downloadDefinition);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isDownloading = false;
			return;
		}
		
		// The database record replaces the passed entity, so a previous partial download resumes.
		// A record already in state 4 is reset to zero, so downloading a finished video starts
		// over.
		VideoDetailEntity queryEntity = DBHelper.getInstance(context).queryDownloadByVideoId(entity.getVideoId());
		if (queryEntity == null) {
			entity.fileTotalLength = 0;
			entity.fileDownloadLength = 0;
			DBHelper.getInstance(context).addDownload(entity);
		} else {
			entity = queryEntity;
			if (entity.fileDownloadState == 4) {
				DBHelper.getInstance(context).deleteDownload(entity.getVideoId());
				entity.fileTotalLength = 0;
				entity.fileDownloadLength = 0;
				DBHelper.getInstance(context).addDownload(entity);
			}
		}
		
		entity.fileDownloadState = 2;
		DBHelper.getInstance(context).updateDownload(entity);
		
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		RandomAccessFile randomAccessFile = null;
		try {
			httpURLConnection = (HttpURLConnection) urlDownloadUrl.openConnection();
			// 标注下载开始
			String range = "bytes=" + entity.fileDownloadLength + "-";
			// For example, 1048576 saved bytes gives "bytes=1048576-". The header must be set
			// before getInputStream, because that call opens the connection.
			httpURLConnection.setRequestProperty("Range", range);
			// Opened first, so a failed request throws before its length is taken as the total.
			inputStream = httpURLConnection.getInputStream();
			
			if (entity.fileTotalLength == 0) {
				// Total length is 0 only on a fresh or reset start, when the offset is 0, so this
				// is the full size. The total becomes -1 if the server gives no length.
				entity.fileTotalLength = httpURLConnection.getContentLength();
			}
			
			File file = new File(DataCacheUtil.getVideoStorePath(Config.VIDEO_CACHE_PATH, entity.getVideo360()));
		    if (!file.exists()) {
		    	file.getParentFile().mkdirs();
		    }
		    
		    randomAccessFile = new RandomAccessFile(file, "rw");
			// A server that ignores the Range header sends the whole body, which is written from 0.
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				entity.fileDownloadLength = 0;
			}
			byte[] data = new byte[BUFFER_SIZE];
			int length = 0;
			long lastSaveProgressTime = 0;
			long lastCallbackTime = 0;
			// Writing resumes at the saved offset. Opening in "rw" mode keeps bytes from earlier
			// runs.
			randomAccessFile.seek(entity.fileDownloadLength);
			// The chunk read when the pause flag is seen is neither written nor counted, so the
			// length still matches the file.
			while ((length = inputStream.read(data, 0, BUFFER_SIZE)) != -1 && isDownloading) {
				long currentTime = System.currentTimeMillis();
				entity.fileDownloadState = 2;
				// Callbacks fire at most once per second and database saves at most every 3 s.
				// After an interruption, the stored length can trail the file, and those bytes are
				// fetched again over the same offsets.
				// Read once, as the UI thread may unregister it at any time.
				DownloadCallback callback = this.callback;
				if (currentTime - lastCallbackTime > 1000 && callback != null) {
					lastCallbackTime = System.currentTimeMillis();
					callback.onDownloadCallback(entity);
				}
				randomAccessFile.write(data, 0, length);
				entity.fileDownloadLength += length;
				if (currentTime - lastSaveProgressTime > 3000) {
					lastSaveProgressTime = System.currentTimeMillis();
					DBHelper.getInstance(context).updateDownload(entity);
				}
				// With an unknown total of -1, the first chunk already exceeds it and ends in
				// state 6.
				if (entity.fileDownloadLength > entity.fileTotalLength) {
					break;
				}
				if (isCancelled) {
					entity.fileDownloadState = 5;
					break;
				}
			}
			isDownloading = false;
			DownloadCallback callback = this.callback;
			// When a callback is attached, a cancel only reports state 5 and writes nothing to the
			// database.
			if (isCancelled && callback != null) {
				callback.onDownloadCallback(entity);
			} else {
				if (entity.fileDownloadLength == entity.fileTotalLength) {
					// 下载完成，更新下载状态，并记录到数据库
					entity.fileDownloadState = 4;
					
					// 报告下载完成
					if (callback != null) {
						callback.onDownloadCallback(entity);
					}
					DBHelper.getInstance(context).updateDownload(entity);
				} else if (entity.fileDownloadLength > entity.fileTotalLength) {
					entity.fileDownloadState = 6;
					if (callback != null) {
						callback.onDownloadCallback(entity);
					}
					DBHelper.getInstance(context).deleteDownload(entity.getVideoId());
				} else if (entity.fileDownloadLength < entity.fileTotalLength) {
					// 未完成，更新下载状态，并记录到数据库
					entity.fileDownloadState = 3;
					// 报告暂停下载
					if (callback != null) {
						callback.onDownloadCallback(entity);
					}
					DBHelper.getInstance(context).updateDownload(entity);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On I/O failure the download stops short: state 3 is reported and saved, so it can be
			// continued.
			isDownloading = false;
			entity.fileDownloadState = 3;
			DownloadCallback callback = this.callback;
			if (callback != null) {
				callback.onDownloadCallback(entity);
			}
			DBHelper.getInstance(context).updateDownload(entity);
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
	
	public interface DownloadCallback {
		
		public abstract void onDownloadCallback(VideoDetailEntity entity);
	}
}
