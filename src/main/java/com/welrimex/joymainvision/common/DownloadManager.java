/*
 * Process-wide entry point for video downloads that forwards requests to DownloadService. The
 * service is reached only through download(), which starts the service, binds once to get its
 * instance, caches it and hands over the job. Until that has happened, or after the service is
 * destroyed, the query returns an empty map and pause, cancel and callback registration do
 * nothing.
 */
package com.welrimex.joymainvision.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.DD;

import java.util.HashMap;

public class DownloadManager {

	private static final String TAG = "DownloadManager";
	
	private static DownloadManager downloadManager = null;
	
	private DownloadService service;
	
    /**
     * Private ctor prevents instantiation
     */
    private DownloadManager() {
    	
    }
    
    /**
     * Return a unique instance of this object.
     */
    public static DownloadManager getInstance() {
    	DD.d(TAG, "getInstance()");
        // Double locking pattern
        if (downloadManager == null) { // Check for the first time
        	synchronized (DownloadManager.class) { // Check for the second time.
				if (downloadManager == null) {
					downloadManager = new DownloadManager();
				}
			}
        }
        return downloadManager;
    }
    
	public void download(final Context context, final VideoDetailEntity entity, DownloadThread.DownloadCallback callback) {
		DD.d(TAG, "download()");
		if (entity == null) return;
		// A cached service whose isStarted is false has been destroyed, so the service is started
		// and bound again rather than reused.
		if (service == null || !service.isStarted()) {
			Intent intent = new Intent();
			intent.setClass(context, DownloadService.class);
			// Started before binding so that the service keeps running after the unbind below;
			// onStartCommand also sets the isStarted flag that the other methods check.
			context.startService(intent);
			context.bindService(intent, new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					DD.d(TAG, "onServiceDisconnected()");
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					DD.d(TAG, "onServiceConnected()");
					DownloadService.MyBinder binder = (DownloadService.MyBinder) service;  
					DownloadManager.this.service = binder.getService();  
					// Unbinding right away is enough because the instance reference is kept and
					// the unbind does not stop a started service; the request is forwarded only
					// after the reference is stored.
					context.unbindService(this);
					DownloadManager.this.service.download(context, entity, callback);
				}
			}, Context.BIND_AUTO_CREATE);
		} else {
			service.download(context, entity, callback);
		}
	}
	
	public HashMap<String, VideoDetailEntity> queryDownloadInfo() {
		DD.d(TAG, "queryDownloadInfo()");
		HashMap<String, VideoDetailEntity> map = new HashMap<String, VideoDetailEntity>();
		if (service != null && service.isStarted()) {
			map = service.queryDownloadInfo();
		}
		return map;
	}
	
	public void pause(VideoDetailEntity entity) {
		DD.d(TAG, "pause()");
		if (entity == null) return;
		if (service != null && service.isStarted()) {
			service.pause(entity);
		}
	}
	
	public void cancel(VideoDetailEntity entity) {
		DD.d(TAG, "cancel()");
		if (entity == null) return;
		if (service != null && service.isStarted()) {
			service.cancel(entity);
		}
	}
	
	public void registerDownloadCallback(VideoDetailEntity entity, DownloadThread.DownloadCallback callback) {
		DD.d(TAG, "registerDownloadCallback()");
		if (entity == null) return;
		if (service != null && service.isStarted()) {
			service.registerDownloadCallback(entity, callback);
		}
	}
	
	public void unregisterDownloadCallback(VideoDetailEntity entity) {
		DD.d(TAG, "unregisterDownloadCallback()");
		// Unlike the other methods, this checks only that a service was obtained, not that it is
		// still started.
		if (service != null) {
			service.unregisterDownloadCallback(entity);
		}
	}
}
