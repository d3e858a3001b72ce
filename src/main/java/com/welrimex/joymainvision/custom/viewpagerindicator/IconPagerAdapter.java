package com.welrimex.joymainvision.custom.viewpagerindicator;

/**
 * Supplies one icon resource id per page index, for indicators that draw icons.
 */
public interface IconPagerAdapter extends com.viewpagerindicator.IconPagerAdapter {

	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);

	// From PagerAdapter
	int getCount();
}
