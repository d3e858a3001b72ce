/*
 * Stand-in for the Sina video player SDK, written for this project: only what the project's code calls.
 * It decodes nothing: it keeps the list, index, url, position, play, lock and full-screen state,
 * and calls the listeners the project registers.
 */
package com.sina.sinavideo.sdk.widgets;

/**
 * A control placed inside a VDVideoView. VDVideoView.open() calls reset() on each one among its
 * descendants, VDVideoView.release() calls hide().
 */
public interface VDBaseWidget {

	void reset();

	void hide();
}
