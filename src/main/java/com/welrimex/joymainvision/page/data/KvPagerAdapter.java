package com.welrimex.joymainvision.page.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrimex.joymainvision.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pages of the KV banner: one picture per kv entry. Each page is tagged with its position in the
 * list, so the click listener can look the entry up again.
 */
public class KvPagerAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<KvVideoEntity> list;
	private View.OnClickListener listener;


	public KvPagerAdapter(Context context, ArrayList<KvVideoEntity> list, View.OnClickListener listener) {
		this.context = context;
		this.list = list;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// The adapter reads the caller's list directly, so that list must not be null.
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView ivImage = new ImageView(context);
		ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The listener reads this tag as an Integer index into the kv list.
		ivImage.setTag(position);
		ivImage.setOnClickListener(listener);
		ImageLoader.getInstance().displayImage(list.get(position).getPicture(), ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);
		container.addView(ivImage);

		return ivImage;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// The kv list is replaced as a whole by each response, so every page is rebuilt on
		// notifyDataSetChanged; otherwise old pictures and tags would stay on the kept pages.
		return POSITION_NONE;
	}
}
