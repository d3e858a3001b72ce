/*
 * Stand-in for the Unity engine's exported activity (Unity's export puts it in the app's package),
 * written for this project: only what the project's code calls. No engine runs and nothing is
 * rendered: the player's view is a plain TextView saying what it stands for.
 */
package com.welrimex.joymainvision;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Activity hosting the AR engine's player; subclasses place mUnityPlayer.getView() in their layout.
 */
public class UnityPlayerNativeActivity extends Activity {

	private static final String TAG = "UnityPlayerNativeActivity";

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		Log.d(TAG, "onCreate(), engine view created");
	}

	/**
	 * The engine's player: only its view.
	 */
	public static class UnityPlayer {

		private final TextView view;

		public UnityPlayer(Context context) {
			view = new TextView(context);
			view.setText("AR 引擎视图（替身：不渲染）");
			view.setTextColor(Color.WHITE);
			view.setBackgroundColor(Color.BLACK);
			view.setGravity(Gravity.CENTER);
		}

		public View getView() {
			return view;
		}
	}
}
