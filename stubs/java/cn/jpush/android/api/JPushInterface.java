/*
 * Stand-in for the JPush client SDK, written for this project: only what the project's code calls.
 * There is no push server here: the broadcasts' names are defined, and onResume/onPause only log.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * The broadcast actions and extra keys MyJPushReceiver reads, and the activity lifecycle calls.
 */
public class JPushInterface {

	private static final String TAG = "JPushInterface";

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	/** String: the registration id. */
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	/** String: a custom message. */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	/** int: the notification id. */
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	/** String: the notification text. */
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	/** String: JSON object text of the custom fields. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** boolean: connected or not. */
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private JPushInterface() {
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume(): " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause(): " + context.getClass().getSimpleName());
	}
}
