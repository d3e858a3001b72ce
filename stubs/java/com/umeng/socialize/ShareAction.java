/*
 * Stand-in for the Umeng share SDK, written for this project: only what the project's code calls.
 * There is no WeChat to reach: share() logs what it would send and reports success to the callback.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * One share, built by chained calls and sent by share().
 */
public class ShareAction {

	private static final String TAG = "ShareAction";

	/** The last ShareAction whose share() ran (for tests to read what was shared). */
	public static volatile ShareAction lastShared;

	private final Activity activity;
	private SHARE_MEDIA platform;
	private String title;
	private String text;
	private String targetUrl;
	private UMImage media;
	private UMShareListener callback;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction setCallback(UMShareListener callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Logs the card that would go to the platform, keeps this action as lastShared and reports success.
	 */
	public void share() {
		Log.d(TAG, "share from " + activity.getClass().getSimpleName() + " to " + platform
				+ ": title=" + title + ", text=" + text + ", url=" + targetUrl + ", picture=" + getMediaUrl());
		lastShared = this;
		if (callback != null) {
			callback.onResult(platform);
		}
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	/** The picture url of the media, or null without media. */
	public String getMediaUrl() {
		return media == null ? null : media.getImageUrl();
	}
}
