/*
 * Adapts a list of play library names to rows of one text view each, and keeps a separate divider
 * view visible only while the list is non-empty. The divider is updated at construction and in
 * notifyDataSetChanged, so callers call that after changing the list.
 */
package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrimex.joymainvision.R;

import java.util.ArrayList;

/**
 * Play library names on the "add to" board. The divider under the list is shown only while
 * there is at least one library.
 */
public class PlayLibraryListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> list;
	private View vLine;


	public PlayLibraryListAdapter(LayoutInflater inflater, ArrayList<String> list, View vLine) {
		this.inflater = inflater;
		this.list = list;
		this.vLine = vLine;

		// An empty list hides the divider with GONE, so it takes no space.
		updateLine();
	}

	@Override
	public int getCount() {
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
		TextView tvPlayLibraryName;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_my_download_play_library_list, null);
			tvPlayLibraryName = (TextView) convertView.findViewById(R.id.tv_play_library_name);
			// The text view is kept as the row's tag, so a recycled row skips the lookup.
			convertView.setTag(tvPlayLibraryName);
		}else{
			tvPlayLibraryName = (TextView) convertView.getTag();
		}

		tvPlayLibraryName.setText(list.get(position));

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Updates the divider before observers hear of the change, so it matches the rows being
		// redrawn.
		updateLine();
		super.notifyDataSetChanged();
	}

	private void updateLine(){
		vLine.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
