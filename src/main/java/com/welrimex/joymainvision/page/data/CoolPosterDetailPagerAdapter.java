/*
 * Pages poster pictures in a ViewPager: each page is a new ImageView, added to the container in
 * instantiateItem and removed in destroyItem. The page view itself is the key object, which
 * isViewFromObject compares by identity. Pictures load through the shared ImageLoader with the
 * default options, so a missing or failed picture shows the default image.
 */
package com.welrimex.joymainvision.page.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrimex.joymainvision.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Pages of a poster subject: one picture per poster.
 */
public class CoolPosterDetailPagerAdapter extends PagerAdapter {

	private Context context;
	private List<CoolPosterDetailEntity> list;


	public CoolPosterDetailPagerAdapter(Context context, List<CoolPosterDetailEntity> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The caller appends to this same list and then calls notifyDataSetChanged.
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView ivImage = new ImageView(context);
		// FIT_CENTER scales the whole poster into the page without cropping it.
		ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(list.get(position).getPicture(), ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);
		container.addView(ivImage);

		return ivImage;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
