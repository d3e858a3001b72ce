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

import java.util.ArrayList;

/**
 * List of H5 subjects: each row shows the subject's picture and title.
 */
public class CoolH5ListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<CoolH5Entity> list;


	public CoolH5ListAdapter(LayoutInflater inflater, ArrayList<CoolH5Entity> list) {
		this.inflater = inflater;
		this.list = list;
	}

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
		ViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_cool_h5_subject, null);

			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		CoolH5Entity entity = list.get(position);
		ImageLoader.getInstance().displayImage(entity.getPicture(), holder.ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);
		holder.tvTitle.setText(entity.getTitle());

		return convertView;
	}

	private class ViewHolder{
		private ImageView ivImage;
		private TextView tvTitle;
	}
}
