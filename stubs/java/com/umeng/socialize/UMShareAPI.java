/*
 * Stand-in for the Umeng share SDK, written for this project: only what the project's code calls.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Entry point that activities hand their results to. No share goes out through another app here,
 * so a result has nothing to complete: it is logged.
 */
public class UMShareAPI {

	private static final String TAG = "UMShareAPI";

	private static UMShareAPI instance;

	private UMShareAPI() {
	}

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode
				+ ", data: " + data);
	}
}
