/*
 * Stand-in for the Umeng share SDK, written for this project: only what the project's code calls.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The activity WeChat would start with the outcome of a share. It logs the intent it was started
 * with and closes, as there is no WeChat response to hand on.
 */
public class WXCallbackActivity extends Activity {

	private static final String TAG = "WXCallbackActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Log.d(TAG, "callback intent: " + intent + (intent == null ? "" : ", extras: " + intent.getExtras()));
		finish();
	}
}
