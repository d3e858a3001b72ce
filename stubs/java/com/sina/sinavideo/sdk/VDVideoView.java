/*
 * Stand-in for the Sina video player SDK, written for this project: only what the project's code calls.
 * It decodes nothing: it keeps the list, index, url, position, play, lock and full-screen state,
 * and calls the listeners the project registers.
 */
package com.sina.sinavideo.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sina.sinavideo.sdk.data.VDVideoListInfo;
import com.sina.sinavideo.sdk.widgets.VDBaseWidget;

/**
 * The player view. Its child views are the player's controls; those that are VDBaseWidgets are reset
 * on open() and hidden on release(). Playback state lives in the activity's VDVideoViewController.
 */
public class VDVideoView extends FrameLayout {

	private static final String TAG = "VDVideoView";

	private ViewGroup container;
	private VDVideoListInfo listInfo;

	public VDVideoView(Context context) {
		super(context);
	}

	public VDVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private VDVideoViewController controller() {
		return VDVideoViewController.getInstance(getContext());
	}

	/** The view group holding the player. */
	public void setVDVideoViewContainer(ViewGroup container) {
		this.container = container;
		Log.d(TAG, "setVDVideoViewContainer(): " + container);
	}

	/** Takes the list (stopped, at its mIndex) and resets every VDBaseWidget inside this view. */
	public void open(Context context, VDVideoListInfo info) {
		listInfo = info;
		VDVideoViewController.getInstance(context).open(info);
		resetWidgets(this);
	}

	public VDVideoListInfo getListInfo() {
		return listInfo;
	}

	/** Plays the list's source at index from its start. */
	public void play(int index) {
		controller().playVideo(index);
	}

	/** Plays the list's source at index from position (ms). */
	public void play(int index, long position) {
		VDVideoViewController c = controller();
		c.playVideo(index);
		c.seekTo(position);
	}

	public void stop() {
		controller().stop();
	}

	public void onPause() {
		controller().pause();
	}

	public void onStop() {
		controller().stop();
	}

	/**
	 * Stops, hides every VDBaseWidget inside this view and, unless keepController, drops the
	 * controller with its state and listeners.
	 */
	public void release(boolean keepController) {
		controller().stop();
		hideWidgets(this);
		if (!keepController) {
			VDVideoViewController.drop(getContext());
		}
		Log.d(TAG, "release(" + keepController + ")");
	}

	/** Back while full screen leaves full screen and is consumed; any other key is not. */
	public boolean onVDKeyDown(int keyCode, KeyEvent event) {
		VDVideoViewController c = controller();
		if (keyCode == KeyEvent.KEYCODE_BACK && c.getIsFullScreen()) {
			c.setFullScreen(false, true);
			return true;
		}
		return false;
	}

	/** Records the full-screen state; a change is told to the full-screen listeners. */
	public void setIsFullScreen(boolean isFullScreen) {
		controller().setFullScreen(isFullScreen, false);
	}

	/** A touch on the player (down then up) is reported as a single touch. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			controller().onScreenSingleTouch(ev);
		}
		return true;
	}

	private static void resetWidgets(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof VDBaseWidget) {
				((VDBaseWidget) child).reset();
			}
			if (child instanceof ViewGroup) {
				resetWidgets((ViewGroup) child);
			}
		}
	}

	private static void hideWidgets(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof VDBaseWidget) {
				((VDBaseWidget) child).hide();
			}
			if (child instanceof ViewGroup) {
				hideWidgets((ViewGroup) child);
			}
		}
	}
}
