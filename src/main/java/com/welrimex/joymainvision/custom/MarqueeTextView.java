/*
 * The three constructors only pass through to TextView; the scrolling behaviour comes from the
 * isFocused override alone.
 */
package com.welrimex.joymainvision.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 始终处于焦点状态的TextView，使跑马灯效果无需获得焦点即可滚动
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Real focus is ignored, so the marquee keeps running even while another view holds focus.
		return true;
	}
}
