/*
 * Stand-in for the Sina video player SDK, written for this project: only what the project's code calls.
 * It decodes nothing: it keeps the list, index, url, position, play, lock and full-screen state,
 * and calls the listeners the project registers.
 */
package com.sina.sinavideo.sdk.data;

/**
 * One playable source: its url and the position (ms) reached in it.
 */
public class VDVideoInfo {

	public String mPlayUrl;
	public long mVideoPosition;

	public VDVideoInfo() {
	}

	@Override
	public String toString() {
		return "VDVideoInfo[" + mPlayUrl + " @" + mVideoPosition + "]";
	}
}
