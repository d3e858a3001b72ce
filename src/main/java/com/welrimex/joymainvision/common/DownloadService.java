/*
 * Keeps one DownloadThread per video, keyed by getVideo360(), and runs new threads on ThreadPool.
 * A thread for a key is reused only while isDownloading() is true; a paused, finished or failed
 * thread is dropped and replaced on the next download call. DownloadManager calls these methods
 * after binding, and onStartCommand and onDestroy toggle the isStarted flag it checks first.
 */
package com.welrimex.joymainvision.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.DD;

import java.util.HashMap;
import java.util.Iterator;

public class DownloadService extends Service {

	private static final String TAG = "DownloadService";

	/**
	 * Entries stay after their threads end; they are removed only when download or
	 * registerDownloadCallback finds them no longer downloading.
	 */
	private HashMap<String, DownloadThread> mapDownloadInfo = new HashMap<String, DownloadThread>();
	
	private MyBinder binder = null;

	private boolean isStarted = false;
	
	public boolean isStarted() {
		DD.d(TAG, "isStarted()");
		return isStarted;
	}
	
	public class MyBinder extends Binder {

		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	public void download(Context context,
			VideoDetailEntity entity, DownloadThread.DownloadCallback callback) {
		DD.d(TAG, "download()");
		if (entity == null) return;
		
		DownloadThread info = mapDownloadInfo.get(entity.getVideo360());
		if (info != null) {
			// A running or still-queued thread only gets the new callback, which replaces the
			// previous one, so a second request never starts a duplicate download.
			if (info.isDownloading()) {
				info.registerDownloadCallback(callback);
				return;
			} else {
				mapDownloadInfo.remove(entity.getVideo360());
			}
		}
		DownloadThread thread = new DownloadThread(context, entity);
		mapDownloadInfo.put(entity.getVideo360(), thread);
		thread.registerDownloadCallback(callback);
		ThreadPool.execute(thread);
	}

	public HashMap<String, VideoDetailEntity> queryDownloadInfo() {
		DD.d(TAG, "queryDownloadInfo()");
		HashMap<String, VideoDetailEntity> map = new HashMap<String, VideoDetailEntity>();
		Iterator<String> iterator = mapDownloadInfo.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			DownloadThread value = mapDownloadInfo.get(key);
			// Only active threads are reported, so finished or paused entries still in the map are
			// left out.
			if (value != null && value.isDownloading()) {
				map.put(key, value.getEntity());
			}
		}
		return map;
	}

	public void pause(VideoDetailEntity entity) {
		DD.d(TAG, "pause()");
		if (entity == null) return;
		DownloadThread info = mapDownloadInfo.get(entity.getVideo360());
		if (info != null && info.isDownloading()) {
			info.pause();
		}
	}

	public void cancel(VideoDetailEntity entity) {
		DD.d(TAG, "cancel()");
		if (entity == null) return;
		DownloadThread info = mapDownloadInfo.get(entity.getVideo360());
		// cancel only sets a flag that the thread checks before it starts and after each write, so
		// the thread stops on its own.
		if (info != null && info.isDownloading()) {
			info.cancel();
		}
	}

	public void registerDownloadCallback(VideoDetailEntity entity, DownloadThread.DownloadCallback callback) {
		DD.d(TAG, "registerDownloadCallback()");
		if (entity == null) return;
		DownloadThread info = mapDownloadInfo.get(entity.getVideo360());
		if (info != null) {
			if (info.isDownloading()) {
				info.registerDownloadCallback(callback);
			} else {
				mapDownloadInfo.remove(entity.getVideo360());
			}
		}
		
	}

	public void unregisterDownloadCallback(VideoDetailEntity entity) {
		DD.d(TAG, "unregisterDownloadCallback()");
		if (entity == null) return;
		DownloadThread info = mapDownloadInfo.get(entity.getVideo360());
		if (info != null) {
			info.unregisterDownloadCallback();
		}
	}

	@Override
	public void onCreate() {
		DD.d(TAG, "onCreate()");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DD.d(TAG, "onStartCommand()");
		isStarted = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		DD.d(TAG, "onDestroy()");
		isStarted = false;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		DD.d(TAG, "onBind()");
		// binder is never assigned, so each bind returns a new MyBinder, and each of them returns
		// this same service.
		return binder == null ? new MyBinder() : binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		DD.d(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}
}
