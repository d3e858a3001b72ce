package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Base of the lists whose rows show a picture (iv_image) and a title (tv_title).
 * Rows alternate between two layouts by position: even positions use the left layout, odd
 * positions the right; a list with one layout passes it twice.
 */
abstract class PictureTitleListAdapter<T> extends BaseAdapter {

	private LayoutInflater inflater;
	private List<T> list;
	private int leftLayoutRes;
	private int rightLayoutRes;


	PictureTitleListAdapter(LayoutInflater inflater, List<T> list, int leftLayoutRes, int rightLayoutRes) {
		this.inflater = inflater;
		this.list = list;
		this.leftLayoutRes = leftLayoutRes;
		this.rightLayoutRes = rightLayoutRes;
	}

	abstract String getPicture(T entity);

	abstract String getTitle(T entity);

	@Override
	public int getCount() {
		// The adapter reads the caller's list directly, so that list must not be null.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layoutRes = position % 2 == 0 ? leftLayoutRes : rightLayoutRes;

		ViewHolder holder;
		// A recycled row is reused only if it was inflated from the same layout.
		if(convertView != null && ((ViewHolder)convertView.getTag()).layoutRes == layoutRes){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = inflater.inflate(layoutRes, null);

			holder = new ViewHolder();
			holder.layoutRes = layoutRes;
			holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}

		T entity = list.get(position);
		ImageLoader.getInstance().displayImage(getPicture(entity), holder.ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);
		holder.tvTitle.setText(getTitle(entity));

		return convertView;
	}

	private static class ViewHolder{
		private int layoutRes;
		private ImageView ivImage;
		private TextView tvTitle;
	}
}
