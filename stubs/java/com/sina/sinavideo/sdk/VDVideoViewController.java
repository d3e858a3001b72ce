/*
 * Stand-in for the Sina video player SDK, written for this project: only what the project's code calls.
 * It decodes nothing: it keeps the list, index, url, position, play, lock and full-screen state,
 * and calls the listeners the project registers.
 */
package com.sina.sinavideo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.MotionEvent;

import com.sina.sinavideo.sdk.data.VDVideoInfo;
import com.sina.sinavideo.sdk.data.VDVideoListInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The player state behind the VDVideoView of one activity: the opened list, the current source and
 * its position, playing, lock and full-screen state, and the registered listeners. There is one
 * controller per activity (getInstance unwraps the context to its activity); VDVideoView.release(false)
 * drops it, so the next getInstance starts clean.
 */
public class VDVideoViewController {

	private static final String TAG = "VDVideoViewController";

	private static final Map<Context, VDVideoViewController> CONTROLLERS = new WeakHashMap<Context, VDVideoViewController>();

	private VDVideoListInfo listInfo;
	private boolean playing = false;
	private boolean lockScreen = false;
	private boolean fullScreen = false;
	private boolean controllerBarShown = false;

	private final List<VDVideoViewListeners.OnFullScreenListener> fullScreenListeners = new ArrayList<VDVideoViewListeners.OnFullScreenListener>();
	private final List<VDVideoViewListeners.OnShowHideControllerListener> showHideListeners = new ArrayList<VDVideoViewListeners.OnShowHideControllerListener>();
	private final List<VDVideoViewListeners.OnScreenTouchListener> screenTouchListeners = new ArrayList<VDVideoViewListeners.OnScreenTouchListener>();

	private VDVideoViewController() {
	}

	/** The controller of the activity the context belongs to, created on first use. */
	public static VDVideoViewController getInstance(Context context) {
		Context owner = ownerOf(context);
		synchronized (CONTROLLERS) {
			VDVideoViewController controller = CONTROLLERS.get(owner);
			if (controller == null) {
				controller = new VDVideoViewController();
				CONTROLLERS.put(owner, controller);
			}
			return controller;
		}
	}

	/** Forgets the controller of the context's activity (VDVideoView.release). */
	static void drop(Context context) {
		synchronized (CONTROLLERS) {
			CONTROLLERS.remove(ownerOf(context));
		}
	}

	private static Context ownerOf(Context context) {
		Context c = context;
		while (!(c instanceof Activity) && c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != null) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? c : context;
	}

	/** VDVideoView.open: takes the new list, stopped, at its current index. */
	void open(VDVideoListInfo info) {
		listInfo = info;
		playing = false;
		Log.d(TAG, "open(), " + (info == null ? 0 : info.getVideoListSize()) + " videos");
	}

	/** Plays the list's source at index from its start. */
	public void playVideo(int index) {
		if (listInfo == null) {
			Log.w(TAG, "playVideo(" + index + "): no list opened");
			return;
		}
		listInfo.mIndex = index;
		VDVideoInfo info = listInfo.getCurrInfo();
		info.mVideoPosition = 0;
		playing = true;
		Log.d(TAG, "playVideo(" + index + "), url: " + info.mPlayUrl);
	}

	/** Moves the current source to position (ms). */
	public void seekTo(long position) {
		VDVideoInfo info = getCurrentVideo();
		if (info != null) {
			info.mVideoPosition = position;
			Log.d(TAG, "seekTo(" + position + ")");
		}
	}

	/** Position (ms) in the current source, 0 without one. */
	public long getCurrentPosition() {
		VDVideoInfo info = getCurrentVideo();
		return info == null ? 0 : info.mVideoPosition;
	}

	/** The source being played (the list's current one), null before open. */
	public VDVideoInfo getCurrentVideo() {
		return listInfo == null ? null : listInfo.getCurrInfo();
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Pauses; the position stays on the current source. */
	public void pause() {
		playing = false;
		Log.d(TAG, "pause(), position: " + getCurrentPosition());
	}

	/** VDVideoView.stop/onStop/release: stops; the position stays on the current source for a later play. */
	void stop() {
		playing = false;
		Log.d(TAG, "stop(), position: " + getCurrentPosition());
	}

	public void setIsLockScreen(boolean isLockScreen) {
		lockScreen = isLockScreen;
		Log.d(TAG, "setIsLockScreen(" + isLockScreen + ")");
	}

	public boolean getIsLockScreen() {
		return lockScreen;
	}

	public boolean getIsFullScreen() {
		return fullScreen;
	}

	/** Records the full-screen state and, when it changes, tells the full-screen listeners. */
	void setFullScreen(boolean isFullScreen, boolean isFromHand) {
		if (fullScreen == isFullScreen) {
			return;
		}
		fullScreen = isFullScreen;
		Log.d(TAG, "full screen: " + isFullScreen);
		for (VDVideoViewListeners.OnFullScreenListener l : new ArrayList<VDVideoViewListeners.OnFullScreenListener>(fullScreenListeners)) {
			l.onFullScreen(isFullScreen, isFromHand);
		}
	}

	/**
	 * A single touch on the player: the screen-touch listeners hear of it, and while the screen is not
	 * locked the control bar toggles (the show/hide listeners hear pre and post of it).
	 */
	void onScreenSingleTouch(MotionEvent ev) {
		for (VDVideoViewListeners.OnScreenTouchListener l : new ArrayList<VDVideoViewListeners.OnScreenTouchListener>(screenTouchListeners)) {
			l.onSingleTouch(ev);
		}
		if (lockScreen) {
			return;
		}
		List<VDVideoViewListeners.OnShowHideControllerListener> listeners = new ArrayList<VDVideoViewListeners.OnShowHideControllerListener>(showHideListeners);
		if (controllerBarShown) {
			for (VDVideoViewListeners.OnShowHideControllerListener l : listeners) {
				l.onPreHide();
			}
			controllerBarShown = false;
			for (VDVideoViewListeners.OnShowHideControllerListener l : listeners) {
				l.onPostHide();
			}
		} else {
			for (VDVideoViewListeners.OnShowHideControllerListener l : listeners) {
				l.onPreShow();
			}
			controllerBarShown = true;
			for (VDVideoViewListeners.OnShowHideControllerListener l : listeners) {
				l.onPostShow();
			}
		}
	}

	public void addOnFullScreenListener(VDVideoViewListeners.OnFullScreenListener l) {
		if (!fullScreenListeners.contains(l)) {
			fullScreenListeners.add(l);
		}
	}

	public void addOnShowHideControllerListener(VDVideoViewListeners.OnShowHideControllerListener l) {
		if (!showHideListeners.contains(l)) {
			showHideListeners.add(l);
		}
	}

	public void addOnScreenTouchListener(VDVideoViewListeners.OnScreenTouchListener l) {
		if (!screenTouchListeners.contains(l)) {
			screenTouchListeners.add(l);
		}
	}

	public void removeOnScreenTouchListener(VDVideoViewListeners.OnScreenTouchListener l) {
		screenTouchListeners.remove(l);
	}
}
