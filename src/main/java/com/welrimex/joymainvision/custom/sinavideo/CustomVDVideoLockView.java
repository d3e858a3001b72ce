/*
 * Shows a lock button over the full-screen player that, when tapped, toggles a screen lock in the
 * shared controller and shows or hides the hosting VideoPlayActivity's mask. reset subscribes it
 * to single touches on the video and hide unsubscribes it. Each single touch toggles the button's
 * visibility, and after a show or a lock change hideRun hides it again after three seconds.
 */
package com.welrimex.joymainvision.custom.sinavideo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.view.VideoPlayActivity;
import com.sina.sinavideo.sdk.VDVideoViewController;
import com.sina.sinavideo.sdk.VDVideoViewListeners;
import com.sina.sinavideo.sdk.widgets.VDBaseWidget;

public class CustomVDVideoLockView extends ImageView implements VDBaseWidget, VDVideoViewListeners.OnScreenTouchListener {

	private boolean isLocked = false;
	private boolean isVisible = false;

	public CustomVDVideoLockView(Context context) {
		super(context);
		registerListeners();
	}

	public CustomVDVideoLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.background });
		if (a != null) {
			a.getResourceId(0, -1);
			a.recycle();
		}
		registerListeners();
	}

	@Override
	public void reset() {
		VDVideoViewController controller = VDVideoViewController
				.getInstance(getContext());
		if (controller != null) {
			controller.addOnScreenTouchListener(this);
		}
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);
		VDVideoViewController controller = VDVideoViewController
				.getInstance(getContext());
		if (controller != null) {
			controller.removeOnScreenTouchListener(this);
		}
	}

	/**
	 * 注册监听事件
	 */
	private void registerListeners() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				VDVideoViewController controller = VDVideoViewController
						.getInstance(getContext());
				if (controller != null) {
					// Each branch flips isLocked, swaps the icon, sets the mask visibility and
					// tells the controller, so all three stay in step; the context must be a
					// VideoPlayActivity for the mask cast.
					if (isLocked) {
						isLocked = false;
						setImageResource(R.drawable.full_screen_unlock);
						((VideoPlayActivity) getContext()).vMask
								.setVisibility(View.GONE);
						controller.setIsLockScreen(isLocked);
						// Removing any pending hideRun before posting restarts the three-second
						// countdown instead of stacking several hides.
						removeCallbacks(hideRun);
						postDelayed(hideRun, 3000);
					} else {
						isLocked = true;
						setImageResource(R.drawable.full_screen_lock);
						((VideoPlayActivity) getContext()).vMask
								.setVisibility(View.VISIBLE);
						controller.setIsLockScreen(isLocked);
						removeCallbacks(hideRun);
						postDelayed(hideRun, 3000);
					}
				}
			}
		});
	}

	private Runnable hideRun = new Runnable() {

		@Override
		public void run() {
			// isVisible is cleared together with the visibility so the next single touch shows the
			// button again rather than hiding it.
			isVisible = false;
			setVisibility(View.GONE);
		}
	};

	@Override
	public void onSingleTouch(MotionEvent ev) {
		if (isVisible) {
			isVisible = false;
			setVisibility(View.GONE);
		} else {
			isVisible = true;
			setVisibility(View.VISIBLE);
			removeCallbacks(hideRun);
			postDelayed(hideRun, 3000);
		}
	}
}
