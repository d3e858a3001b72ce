/*
 * Fills list rows from a list of VideoEntity items, switching between two row layouts by position.
 * getView picks the layout for the position and reuses a recycled row only when its holder was
 * built for that same layout. It then loads the picture through the shared ImageLoader and sets
 * the new badge and the title.
 */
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

public class VideoListAdapter extends BaseAdapter {

	private static final int LEFT_LAYOUT_RES = R.layout.item_left_video_list;
	private static final int RIGHT_LAYOUT_RES = R.layout.item_right_video_list;

    private LayoutInflater inflater;
    /**
     * The caller's list itself is kept, so getCount and getView follow whatever that list holds at
     * call time.
     */
    private ArrayList<VideoEntity> list;


    public VideoListAdapter(LayoutInflater inflater, ArrayList<VideoEntity> list) {
		this.inflater = inflater;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layoutRes = getCorrespondLayoutRes(position);

		ViewHolder holder;
		// A recycled row may carry the other layout, since both layouts come back as one view
		// type; e.g. position 3 handed the row built for position 2 (left) fails the check and a
		// right row is inflated.
		if(convertView != null && isCorrespond(position, ((ViewHolder)convertView.getTag()).layoutRes)){
			holder = (ViewHolder) convertView.getTag();
		}else{
			convertView = inflater.inflate(layoutRes, null);

			holder = new ViewHolder();
			holder.layoutRes = layoutRes;
			holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tvNew = (TextView) convertView.findViewById(R.id.tv_new);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		}

		VideoEntity entity = list.get(position);
		ImageLoader.getInstance().displayImage(entity.getPicture(), holder.ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);

		// Only the exact string "1" shows the badge; null or any other value hides it.
		if("1".equals(entity.getNew())){
			holder.tvNew.setVisibility(View.VISIBLE);
		}else{
			holder.tvNew.setVisibility(View.GONE);
		}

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
		private TextView tvNew;
		private TextView tvTitle;
	}
}
