/*
 * Stand-in for the Umeng share SDK, written for this project: only what the project's code calls.
 */
package com.umeng.socialize.media;

import android.content.Context;

/**
 * The picture of a share card, given by its url. Nothing is downloaded: the url is what would be sent.
 */
public class UMImage {

	private final String imageUrl;

	public UMImage(Context context, String url) {
		this.imageUrl = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
