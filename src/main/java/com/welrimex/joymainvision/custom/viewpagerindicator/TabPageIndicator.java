package com.welrimex.joymainvision.custom.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's tab indicator under the project's PageIndicator interface. The project's
 * interfaces extend the library's, so an adapter implementing the project's IconPagerAdapter is
 * also the library's IconPagerAdapter when the tabs are built.
 */
public class TabPageIndicator extends com.viewpagerindicator.TabPageIndicator implements PageIndicator {

	public TabPageIndicator(Context context) {
		super(context);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
