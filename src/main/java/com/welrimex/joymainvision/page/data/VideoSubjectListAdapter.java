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
 * Grid of a video subject's videos (picture and title).
 * Rows alternate between two layouts by position: even positions use the left layout, odd
 * positions the right.
 */
public class VideoSubjectListAdapter extends BaseAdapter {

	private static final int LEFT_LAYOUT_RES = R.layout.item_left_video_subject_list;
	private static final int RIGHT_LAYOUT_RES = R.layout.item_right_video_subject_list;

	private LayoutInflater inflater;
	private ArrayList<VideoSubjectEntity> list;


	public VideoSubjectListAdapter(LayoutInflater inflater, ArrayList<VideoSubjectEntity> list) {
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
		int layoutRes = getCorrespondLayoutRes(position);

		ViewHolder holder;
		// A recycled row is reused only if it was inflated for the same parity.
		if(convertView != null && isCorrespond(position, ((ViewHolder)convertView.getTag()).layoutRes)){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = inflater.inflate(layoutRes, null);

			holder = new ViewHolder();
			holder.layoutRes = layoutRes;
			holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}

		VideoSubjectEntity entity = list.get(position);
		ImageLoader.getInstance().displayImage(entity.getPicture(), holder.ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);
		holder.tvTitle.setText(entity.getTitle());

		return convertView;
	}

	private int getCorrespondLayoutRes(int position){
		return position % 2 == 0 ? LEFT_LAYOUT_RES : RIGHT_LAYOUT_RES;
	}
	private boolean isCorrespond(int position, int layoutRes){
		return layoutRes == getCorrespondLayoutRes(position);
	}

	private class ViewHolder{
		private int layoutRes;
		private ImageView ivImage;
		private TextView tvTitle;
	}
}
