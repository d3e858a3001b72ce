package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrimex.joymainvision.R;

import java.util.ArrayList;

/**
 * Search history rows: the keyword and a delete button. The delete button is tagged with the
 * row's index in the list and handed to the caller's click listener.
 */
public class SearchTipAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<SearchTipEntity> list;
	private View.OnClickListener listener;


	public SearchTipAdapter(LayoutInflater inflater, ArrayList<SearchTipEntity> list, View.OnClickListener listener) {
		this.inflater = inflater;
		this.list = list;
		this.listener = listener;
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
			convertView = inflater.inflate(R.layout.item_search, parent, false);

			holder = new ViewHolder();
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.rlDel = convertView.findViewById(R.id.rl_del);
			holder.rlDel.setOnClickListener(listener);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvContent.setText(list.get(position).getSearchContent());
		// The index in the list, without the list view's header offset; it is set on every bind
		// because recycled rows move to other positions.
		holder.rlDel.setTag(position);

		return convertView;
	}

	private class ViewHolder{
		private TextView tvContent;
		private View rlDel;
	}
}
