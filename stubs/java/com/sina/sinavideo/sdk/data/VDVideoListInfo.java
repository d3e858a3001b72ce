/*
 * Stand-in for the Sina video player SDK, written for this project: only what the project's code calls.
 * It decodes nothing: it keeps the list, index, url, position, play, lock and full-screen state,
 * and calls the listeners the project registers.
 */
package com.sina.sinavideo.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The sources of a VDVideoView, in the order added, and the index of the current one.
 */
public class VDVideoListInfo {

	public int mIndex = 0;

	private final List<VDVideoInfo> videoList = new ArrayList<VDVideoInfo>();

	public VDVideoListInfo() {
	}

	public void addVideoInfo(VDVideoInfo info) {
		videoList.add(info);
	}

	/** The source at mIndex. */
	public VDVideoInfo getCurrInfo() {
		return videoList.get(mIndex);
	}

	public VDVideoInfo getVideoInfo(int index) {
		return videoList.get(index);
	}

	public int getVideoListSize() {
		return videoList.size();
	}
}
