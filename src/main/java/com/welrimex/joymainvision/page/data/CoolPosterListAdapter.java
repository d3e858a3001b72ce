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
 * List of poster subjects: each row shows the subject's picture and title.
 */
public class CoolPosterListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<CoolPosterEntity> list;


	public CoolPosterListAdapter(LayoutInflater inflater, ArrayList<CoolPosterEntity> list) {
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
			convertView = inflater.inflate(R.layout.item_cool_poster_subject, null);

			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		CoolPosterEntity entity = list.get(position);
		ImageLoader.getInstance().displayImage(entity.getPicture(), holder.ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);
		holder.tvTitle.setText(entity.getTitle());

		return convertView;
	}

	private class ViewHolder{
		private ImageView ivImage;
		private TextView tvTitle;
	}
}
