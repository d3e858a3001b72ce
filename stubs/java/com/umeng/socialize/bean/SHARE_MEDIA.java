/*
 * Stand-in for the Umeng share SDK, written for this project: only what the project's code calls.
 * There is no WeChat here; see ShareAction.share().
 */
package com.umeng.socialize.bean;

/**
 * The share targets the project names.
 */
public enum SHARE_MEDIA {
	/** WeChat friend */
	WEIXIN,
	/** WeChat moments */
	WEIXIN_CIRCLE
}
