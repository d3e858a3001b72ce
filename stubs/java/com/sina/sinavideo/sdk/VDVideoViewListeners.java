/*
 * Stand-in for the Sina video player SDK, written for this project: only what the project's code calls.
 * It decodes nothing: it keeps the list, index, url, position, play, lock and full-screen state,
 * and calls the listeners the project registers.
 */
package com.sina.sinavideo.sdk;

import android.view.MotionEvent;

/**
 * The listener interfaces a VDVideoViewController calls.
 */
public class VDVideoViewListeners {

	/** Told when the player enters or leaves full screen. */
	public interface OnFullScreenListener {
		void onFullScreen(boolean isFullScreen, boolean isFromHand);
	}

	/** Told when the control bar shows or hides (a single touch toggles it while unlocked). */
	public interface OnShowHideControllerListener {
		void showControllerBar(boolean isNeedHideCtrlBar);

		void hideControllerBar(long interval);

		void doNotHideControllerBar();

		void onPreShow();

		void onPostShow();

		void onPreHide();

		void onPostHide();
	}

	/** Told of a single touch on the player. */
	public interface OnScreenTouchListener {
		void onSingleTouch(MotionEvent ev);
	}
}
