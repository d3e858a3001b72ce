/*
 * Shows the locally stored play history as a paged list whose rows can be opened, or can be
 * selected and deleted in an edit mode. Records are read page by page from DBHelper into one list
 * that the inner adapter also renders, so every change to that list is followed by
 * notifyDataSetChanged. Each record's isChecked flag holds the selection, and the check-all label
 * is worked out again from those flags after loads and toggles. currentPageState is mirrored into
 * the adapter by switchPageViewState. It decides whether a tap plays a video or toggles a check,
 * and whether the back key leaves edit mode or the screen.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.PrefUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 播放记录
 */
public class PlayRecordActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener {
	
	private static final String TAG = "PlayRecordActivity";
	
	private RelativeLayout rlBack;
	private RelativeLayout rlSwitchToList;
	private RelativeLayout rlEditList;
	private TextView tvEditMode;
	private LinearLayout llBottomContainer;
	private LinearLayout llCheckAll;
	private TextView tvCheckAll;
	private LinearLayout llDelete;
	private PullToRefreshListView lvContent;

	private PlayRecordListAdapter adapter;
	
	/**
	 * The adapter holds this same list. It grows as pages are appended and shrinks on delete, and
	 * its size decides which page is queried next.
	 */
	private ArrayList<VideoDetailEntity> list = new ArrayList<VideoDetailEntity>();
	/**
	 * Read by item clicks and back handling, and changed only through switchPageViewState, so the
	 * header, bottom bar and adapter stay in step.
	 */
	private int currentPageState = PAGE_NORMAL_STATE;
	
	public static final int PAGE_NORMAL_STATE = 1;
	public static final int PAGE_EDIT_STATE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_record);
		
		// init must run first, because loadData notifies the adapter and sets the check-all label,
		// both of which are set up there.
		init();
		loadData();
		setGuide();
	}
	
	private void init() {
		DD.d(TAG, "init()");
		
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlSwitchToList = (RelativeLayout) findViewById(R.id.rl_switch_to_list);
		rlEditList = (RelativeLayout) findViewById(R.id.rl_edit_list);
		tvEditMode = (TextView) findViewById(R.id.tv_edit_mode);
		llBottomContainer = (LinearLayout) findViewById(R.id.ll_bottom_container);
		llCheckAll = (LinearLayout) findViewById(R.id.ll_check_all);
		tvCheckAll = (TextView) findViewById(R.id.tv_check_all);
		llDelete = (LinearLayout) findViewById(R.id.ll_delete);
		lvContent = (PullToRefreshListView) findViewById(R.id.lv_content);
		
		rlBack.setOnClickListener(this);
		rlSwitchToList.setOnClickListener(this);
		rlEditList.setOnClickListener(this);
		llCheckAll.setOnClickListener(this);
		llDelete.setOnClickListener(this);
		
		// The adapter gets this same list object, so loads and deletes on the field show up after
		// a notify without passing the data again.
		adapter = new PlayRecordListAdapter(getLayoutInflater(), list, this);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnLastItemVisibleListener(this);
		lvContent.setAdapter(adapter);
		
		// Needs the adapter created above, since switchPageViewState pushes the state into it.
		switchPageViewState(PAGE_NORMAL_STATE);
	}
	
	private void switchPageViewState(int state) {
		DD.d(TAG, "switchPageViewState(), state: " + state);
		
		currentPageState = state;
		// Normal mode shows the back and edit buttons. Edit mode swaps them for the return-to-list
		// button, the edit title and the check-all/delete bar.
		switch (currentPageState) {
		case PAGE_NORMAL_STATE:
			rlBack.setVisibility(View.VISIBLE);
			rlEditList.setVisibility(View.VISIBLE);
			rlSwitchToList.setVisibility(View.GONE);
			llBottomContainer.setVisibility(View.GONE);
			tvEditMode.setVisibility(View.GONE);
			break;

		case PAGE_EDIT_STATE:
			rlBack.setVisibility(View.GONE);
			rlEditList.setVisibility(View.GONE);
			rlSwitchToList.setVisibility(View.VISIBLE);
			llBottomContainer.setVisibility(View.VISIBLE);
			tvEditMode.setVisibility(View.VISIBLE);
			break;
		}
		// Rows read the state in getView, so this notify is what shows or hides the check icons on
		// visible rows.
		adapter.setPageState(state);
		adapter.notifyDataSetChanged();
	}
	
	private void loadData() {
		DD.d(TAG, "loadData()");
		this.loadDataFromLocal();
	}
	
	/**
	 * Reaching the end queries the page after the last complete one. An empty result leaves the
	 * list untouched.
	 */
	private void loadMoreData() {
		DD.d(TAG, "loadMoreData()");
		this.loadDataFromLocal();
	}
	
	private void loadDataFromLocal() {
		DD.d(TAG, "loadDataFromLocal()");

		ArrayList <VideoDetailEntity>list = DBHelper.getInstance(this).queryPlayRecord(getPageIndex());
		// Redraws and relabels only when rows were actually merged.
		if (this.mergeNewData(list)) {
			adapter.notifyDataSetChanged();
			updateCheckUncheckAllText();
		}
	}
	
	private int getPageIndex() {
		DD.d(TAG, "getPageIndex()");
		// Page numbers start at 1. With a page size of 10, for example, 25 loaded records give
		// 25/10+1 = 3, so page 3 is fetched and mergeNewData replaces the 5 rows of it already
		// shown.
		return list.size() / DBHelper.DEFAULT_PAGE_SIZE + 1;
	}
	
	// Drops a trailing partial page so the reloaded page replaces it, keeping its check states
	private boolean mergeNewData(ArrayList<VideoDetailEntity> newList) {
		DD.d(TAG, "mergeNewData()");
		if (newList == null || newList.isEmpty()) {
			return false;
		}
		// Computed before trimming. If every row was selected, the new rows are selected too, so
		// check-all still holds.
		boolean isCheckedAll = !list.isEmpty() && (list.size() == getCheckedList().size());
		
		ArrayList<VideoDetailEntity> listRemoved = new ArrayList<VideoDetailEntity>();
		// Number of rows in the trailing partial page. It is zero when the list ends on a page
		// boundary, and then nothing is removed.
		int mod = list.size() % DBHelper.DEFAULT_PAGE_SIZE;
		// Removes from the end backwards, so earlier indexes stay valid. With 25 rows and a page
		// size of 10 it removes indexes 24 down to 20.
		for (int i = 0, j = list.size() - 1; i < mod; i++) {
			listRemoved.add(list.remove(j - i));
		}
		if (isCheckedAll) {
			for (VideoDetailEntity entity : newList) {
				entity.isChecked = true;
			}
		} else {
			for (VideoDetailEntity entity : newList) {
				for (VideoDetailEntity e : listRemoved) {
					// Rows are matched by video id because the query returns new objects. Rows
					// with no match keep the isChecked value the query gave them.
					if (entity.getVideoId() == e.getVideoId()) {
						entity.isChecked = e.isChecked;
						break;
					}
				}
			}
		}
		list.addAll(newList);
		return true;
	}
	
	private ArrayList<VideoDetailEntity> getCheckedList() {
		ArrayList<VideoDetailEntity> listChecked = new ArrayList<VideoDetailEntity>();
		for (VideoDetailEntity entity : list) {
			if (entity.isChecked) {
				listChecked.add(entity);
			}
		}
		return listChecked;
	}
	
	private void checkUncheckAll() {
		DD.d(TAG, "checkUncheckAll()");
		
		// An empty list counts as all checked, so the label switches to the check-all text.
		boolean isCheckedAll = true;
		for (VideoDetailEntity entity : list) {
			if (! entity.isChecked) {
				isCheckedAll = false;
				break ;
			}
		}
		if (isCheckedAll) {
			for (VideoDetailEntity entity : list) {
				entity.isChecked = false;
			}
			tvCheckAll.setText(getString(R.string.play_record_check_all));
		} else {
			for (VideoDetailEntity entity : list) {
				entity.isChecked = true;
			}
			tvCheckAll.setText(getString(R.string.play_record_uncheck_all));
		}
		adapter.notifyDataSetChanged();
	}
	
	private void delete() {
		DD.d(TAG, "delete()");
		
		// With nothing selected it returns early and edit mode stays open.
		ArrayList<VideoDetailEntity> listToDelete = this.getCheckedList();
		if (listToDelete.size() == 0) {
			return ;
		}
		// Drops the selected entries from the shared list, deletes each record by video id in the
		// database, and then returns to normal mode.
		list.removeAll(listToDelete);
		for (VideoDetailEntity entity : listToDelete) {
			DBHelper.getInstance(this).deletePlayRecord(entity.getVideoId());
		}
		adapter.notifyDataSetChanged();
		switchPageViewState(PAGE_NORMAL_STATE);
	}
	
	private void check(Integer position) {
		DD.d(TAG, "check(), position: " + position);
		
		// change model state
		VideoDetailEntity entity = list.get(position);
		if (entity.isChecked) {
			entity.isChecked = false;
		} else {
			entity.isChecked = true;
		}
		adapter.notifyDataSetChanged();
		
		// Toggling one row can complete or break a full selection, so the label is checked again.
		updateCheckUncheckAllText();
	}
	
	private void updateCheckUncheckAllText() {
		DD.d(TAG, "updateCheckUncheckAllText");
		
		// Compares counts: when everything is checked the label offers uncheck-all, otherwise
		// check-all. An empty list has two counts of zero and gets the uncheck-all text.
		if (list.size() == getCheckedList().size()) {
			tvCheckAll.setText(getString(R.string.play_record_uncheck_all));
		} else {
			tvCheckAll.setText(getString(R.string.play_record_check_all));
		}
	}
	
	private void setGuide() {
		DD.d(TAG, "setGuide()");
		
		// The flag is set only when the layer at index 0 is dismissed, so the guide keeps showing
		// on each visit until then.
		boolean hasGuided = PrefUtil.getBooleanValue("pref_play_record");
		final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_guide);
		if (hasGuided) {
			rlContainer.setVisibility(View.GONE);
		} else {
			rlContainer.setVisibility(View.VISIBLE);
			ArrayList <View> listGuide = new ArrayList<View>();
			int count = rlContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = rlContainer.getChildAt(i);
				// The index tag tells the click handler which layer was tapped.
				view.setTag(i);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.setVisibility(View.GONE);
						int position = (Integer) v.getTag();
						// Each tap hides the tapped layer. Later children are drawn above earlier
						// ones, so layers come off from the top, and index 0 is the last one;
						// tapping it closes the overlay and stores the flag.
						if (position == 0) {
							rlContainer.setVisibility(View.GONE);
							PrefUtil.setBooleanValue("pref_play_record", true);
						}
					}
				});
				listGuide.add(rlContainer.getChildAt(i));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		DD.d(TAG, "onBackPressed()");
		
		// In edit mode, back only leaves edit mode and keeps the screen open.
		if (currentPageState == PAGE_EDIT_STATE) {
			switchPageViewState(PAGE_NORMAL_STATE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick()");
		
		switch (v.getId()) {
		case R.id.rl_back:
			BaseActivity.sFinishActivity(this);
			break;
			
		case R.id.rl_switch_to_list:
			switchPageViewState(PAGE_NORMAL_STATE);
			break;
			
		case R.id.rl_edit_list:
			switchPageViewState(PAGE_EDIT_STATE);
			break;
			
		case R.id.ll_check_all:
			checkUncheckAll();
			break;
			
		case R.id.ll_delete:
			delete();
			break;
		}
	}
	
	/**
	 * Renders the activity's list. pageState, set by switchPageViewState, chooses whether each row
	 * shows a check icon or a spacer.
	 */
	private class PlayRecordListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ArrayList<VideoDetailEntity> list;
		private View.OnClickListener listener;
		
		private PlayRecordListAdapter(LayoutInflater inflater, ArrayList<VideoDetailEntity> list, View.OnClickListener listener) {
			super();
			this.inflater = inflater;
			this.list = list;
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public VideoDetailEntity getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and its child views cached in a ViewHolder tag only when no
			// recycled view is supplied. Recycled rows reuse the cached views.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_play_record_list, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_category);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
				holder.vPlaceholder = convertView.findViewById(R.id.v_placeholder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			VideoDetailEntity entity = list.get(position);
			holder.tvTitle.setText(entity.getTitle());
			holder.tvCategory.setText(entity.getColumn());
			ImageLoader.getInstance().displayImage(entity.getPicture(), holder.ivImage, DEFAULT_DISPLAY_IMAGE_OPTIONS);
			// Visibility and the check image are both set on every bind, since a recycled view may
			// still carry the state of its previous row.
			if (PlayRecordActivity.PAGE_NORMAL_STATE == getPageState()) {
				holder.ivCheck.setVisibility(View.GONE);
				holder.vPlaceholder.setVisibility(View.VISIBLE);
			} else if (PlayRecordActivity.PAGE_EDIT_STATE == getPageState()) {
				holder.ivCheck.setVisibility(View.VISIBLE);
				holder.vPlaceholder.setVisibility(View.GONE);
			}
			if (entity.isChecked) {
				holder.ivCheck.setImageResource(R.drawable.my_download_check_checked);
			} else {
				holder.ivCheck.setImageResource(R.drawable.my_download_check_normal);
			}
			return convertView;
		}
		
		private int pageState;

		public void setPageState(int pageState) {
			this.pageState = pageState;
		}
		
		private int getPageState() {
			return this.pageState;
		}
		
	}
	
	/**
	 * Caches a row's child views so getView skips repeated findViewById calls.
	 */
	private class ViewHolder {
		
		private TextView tvTitle;
		private TextView tvCategory;
		private ImageView ivImage;
		private ImageView ivCheck;
		private View vPlaceholder;
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DD.d(TAG, "onItemClick(), position: " + position);
		
		// skip the list header
		position = position - 1;
		// Normal mode opens the player with the record's video id. Edit mode toggles the record's
		// selection.
		if (currentPageState == PAGE_NORMAL_STATE) {
			Intent intent = new Intent();
			intent.putExtra("videoId", list.get(position).getVideoId());
			intent.setClass(this, VideoPlayActivity.class);
			gotoActivity(intent);
		} else {
			check(position);
		}
	}

	@Override
	public void onLastItemVisible() {
		DD.d(TAG, "onLastItemVisible()");
		// Called by the pull-to-refresh list when its last row becomes visible; this is what
		// drives paging.
		this.loadMoreData();
	}
	
}
