/*
 * Shows the user's saved videos from the local database in a pull-to-refresh list, paging more
 * rows in as the last item becomes visible, and offers an edit mode for checking rows and deleting
 * them. onCreate wires the views and the adapter, then onStart empties the shared list and reloads
 * from page one. loadDataFromLocal asks DBHelper for the page worked out from the current row
 * count, and mergeNewData folds that page in while keeping check marks. The inner adapter reads
 * the same list instance the activity changes, and switchPageViewState keeps the activity's and
 * the adapter's page state in step.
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
 * 类功能说明：我的收藏界面（收藏所有节目，方便用户后期进行查看）<br>
 */
public class MyCollectionActivity extends BaseActivity implements View.OnClickListener, 
		AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener {
	private static final String TAG = "MyCollectionActivity";
	
	private RelativeLayout rlBack;
	private RelativeLayout rlSwitchToList;
	private RelativeLayout rlEditList;
	private TextView tvEditMode;
	private LinearLayout llBottomContainer; // 底部面板
	private LinearLayout llCheckAll; // 全选
	private TextView tvCheckAll; // 全选文字
	private LinearLayout llDelete; // 删除
	private PullToRefreshListView lvContent; // 收藏列表
	/**
	 * Shared by reference with the adapter, so it must be changed in place (clear, add, remove)
	 * and never reassigned, or the list view would keep showing the old instance.
	 */
	private ArrayList<VideoDetailEntity> list = new ArrayList<VideoDetailEntity>();
	private MyCollectionListAdapter adapter;
	
	public static final int PAGE_NORMAL_STATE = 1; // 页面普通状态
	public static final int PAGE_EDIT_STATE = 2; // 页面编辑状态（可以编辑收藏列表）
	/**
	 * Decides what an item tap and the back key do: open the video in normal state, toggle its
	 * check mark in edit state.
	 */
	private int currentPageState = PAGE_NORMAL_STATE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		init();
		setGuide();
	}
	
	@Override
	protected void onStart() {
		DD.d(TAG, "onStart()");
		super.onStart();
		list.clear();
		adapter.notifyDataSetChanged();
		loadData();
	}
	
	/**
	 * 函数功能说明： 初始化的方法 <br>
	 */
	private void init(){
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
		
		adapter = new MyCollectionListAdapter(getLayoutInflater(), list, this);
		lvContent.setOnItemClickListener(this);
		lvContent.setOnLastItemVisibleListener(this);
		lvContent.setAdapter(adapter);
		
		switchPageViewState(PAGE_NORMAL_STATE);
	}
	
	/**
	 * 函数功能说明： 页面编辑状态切换 <br>
	 * @param state
	 */
	private void switchPageViewState(int state) {
		DD.d(TAG, "switchPageViewState(), state: " + state);
		
		currentPageState = state;
		
		switch(state) {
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
		default:
			break;
		}
		
		// 更新适配器数据，将页面状态通知给适配器
		adapter.setPageState(state);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 函数功能说明： 加载数据 <br>
	 */
	private void loadData() {
		DD.d(TAG, "loadData()");

		loadDataFromLocal();
	}
	
	/**
	 * 函数功能说明： 加载更多数据 <br>
	 */
	private void loadMoreData() {
		DD.d(TAG, "loadMoreData()");

		loadDataFromLocal();
	}
	
	/**
	 * 函数功能说明： 从数据库加载数据 <br>
	 */
	private void loadDataFromLocal() {
		DD.d(TAG, "loadDataFromLocal()");
		
		ArrayList<VideoDetailEntity> list = DBHelper.getInstance(this).queryCollection(getPageIndex());
		
		// 将加载到的新数据更新到展现数据列表中
		if (mergeNewData(list)) {
			adapter.notifyDataSetChanged();
			updateCheckUncheckAllText();
		}
	}
	
	/**
	 * 函数功能说明： 获取页号 <br>
	 * @return
	 */
	private int getPageIndex() {
		DD.d(TAG, "getPageIndex()");
		
		int dataSize = list.size();
		// This must match the page size in mergeNewData, or the trimmed tail won't line up with the
		// reloaded page. 0 rows gives page 1, 9 rows gives page 1 again, and 10 rows gives page 2.
		int pageSize = DBHelper.DEFAULT_PAGE_SIZE;
		return dataSize / pageSize + 1;
	}
	
	/**
	 * 函数功能说明： 合并新数据 <br>
	 * @param newList
	 */
	private boolean mergeNewData(ArrayList<VideoDetailEntity> newList) {
		DD.d(TAG, "mergeNewData()");
		
		boolean merged = true; // 合并是否成功
		
		if (newList != null && !newList.isEmpty()) {
			boolean isCheckedAll = false; // 是否处于全选状态
			// Checked before the trim; the empty test stops a first load, where 0 equals 0, from
			// marking every new row as checked.
			if (!list.isEmpty() && list.size() == getCheckedList().size()) {
				isCheckedAll = true;
			}
			
			ArrayList<VideoDetailEntity> listRemoved = new ArrayList<VideoDetailEntity>();
			// 1、取出List中最新一页的数据，用于和加载更多后的List比较，比较其中视频对象的标记位信息
			// 计算收藏列表总数和每页大小整除之后的余数
			int remainder = list.size() % DBHelper.DEFAULT_PAGE_SIZE;
			// Each pass removes the current last element, so listRemoved ends up in reverse order;
			// with a remainder of 0 nothing is removed and new rows keep the flags they came with.
			int lastIndex = list.size() - 1;
			for (int i = 0; i < remainder; i++) {
				listRemoved.add(list.remove(lastIndex - i));
			}
			// 2、设置新数据的标记位信息
			if (isCheckedAll) { // 如果是全选状态，则新加载出的数据全部都视为选中状态
				for (VideoDetailEntity entity : newList) {
					entity.isChecked = true;
				}
			} else {
				for (VideoDetailEntity entity : newList) {
					for (VideoDetailEntity entityRemoved : listRemoved) {
						// 3、使用ID作为判断新旧数据是同一条数据的依据
						if (entity.getVideoId() == entityRemoved.getVideoId()) {
							entity.isChecked = entityRemoved.isChecked;
							break;
						}
					}
				}
			}
			list.addAll(newList);
		} else {
			merged = false;
		}
		
		return merged;
	}

	/**
	 * 函数功能说明： 获取选中状态的列表 <br>
	 * @return
	 */
	private ArrayList<VideoDetailEntity> getCheckedList() {
		ArrayList<VideoDetailEntity> listChecked = new ArrayList<VideoDetailEntity>();
		for (VideoDetailEntity entity : list) {
			if (entity.isChecked) {
				listChecked.add(entity);
			}
		}
		return listChecked;
	}
	
	/**
	 * 函数功能说明： 全选or取消全选 <br>
	 */
	private void checkUncheckAll() {
		DD.d(TAG, "checkUncheckAll()");
		
		boolean isCheckedAll = true;
		for (VideoDetailEntity entity : list) {
			if (!entity.isChecked) {
				isCheckedAll = false;
				break;
			}
		}
		if (isCheckedAll) {
			for (VideoDetailEntity entity : list) {
				entity.isChecked = false;
			}
			tvCheckAll.setText(getString(R.string.my_collection_check_all));
		} else {
			for (VideoDetailEntity entity : list) {
				entity.isChecked = true;
			}
			tvCheckAll.setText(getString(R.string.my_collection_uncheck_all));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 函数功能说明： 删除选中收藏项 <br>
	 */
	private void delete() {
		DD.d(TAG, "delete()");
		
		ArrayList<VideoDetailEntity> listToDelete = getCheckedList();
		if (listToDelete.size() == 0) {
			return;
		}
		list.removeAll(listToDelete);
		
		for (VideoDetailEntity entity : listToDelete) {
			DBHelper.getInstance(this).deleteCollection(entity.getVideoId());
		}
		
		adapter.notifyDataSetChanged();
		switchPageViewState(PAGE_NORMAL_STATE);
	}
	
	/**
	 * 函数功能说明： 点击了item选中框 <br>
	 * @param position
	 */
	private void check(Integer position) {
		DD.d(TAG, "check(), position: " + position);
		
		VideoDetailEntity entity = list.get(position);
		if (entity.isChecked) {
			entity.isChecked = false;
		} else {
			entity.isChecked = true;
		}
		adapter.notifyDataSetChanged();
		
		updateCheckUncheckAllText();
	}
	
	/**
	 * 函数功能说明： 更新tvCheckAll的显示文字(全选和取消全选) <br>
	 */
	private void updateCheckUncheckAllText() {
		DD.d(TAG, "updateCheckUncheckAllText");
		
		if (list.size() == getCheckedList().size()) {
			tvCheckAll.setText(getString(R.string.my_collection_uncheck_all));
		} else {
			tvCheckAll.setText(getString(R.string.my_collection_check_all));
		}
	}
	
	/**
	 * 函数功能说明： 设置引导界面 <br>
	 */
	private void setGuide() {
		DD.d(TAG, "setGuide()");
		
		boolean hasGuided = PrefUtil.getBooleanValue("pref_my_collection");
	
		final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_guide);
		
		if (hasGuided) {
			rlContainer.setVisibility(View.GONE);
		} else {
			rlContainer.setVisibility(View.VISIBLE);
			final ArrayList<View> listGuide = new ArrayList<View>();
			int count = rlContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = rlContainer.getChildAt(i);
				view.setTag(Integer.valueOf(i));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);
						
						Integer index = (Integer) v.getTag();
						// Child 0 is drawn beneath its siblings in the RelativeLayout, so the user
						// reaches it last; tapping it closes the whole guide and saves the flag so
						// it is not shown again.
						if (index == 0) {
							rlContainer.setVisibility(View.GONE);
							PrefUtil.setBooleanValue("pref_my_collection", true);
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
		if (currentPageState == PAGE_EDIT_STATE) {
			switchPageViewState(PAGE_NORMAL_STATE);
			return;
		}
		super.onBackPressed();
	}
	
	//==================================================
    //                  传递消息
    //==================================================
	@Override
    public void onClick(View v) {
    	DD.d(TAG, "onClick()");
        switch(v.getId()){
	        case R.id.rl_back: 
	        	sFinishActivity(this);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DD.d(TAG, "onItemClick(), position: " + position);
		// The pull-to-refresh list counts its own header as position 0, so one is subtracted to
		// get the index into list.
		position -= 1;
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
		
		loadMoreData();
	}
	
	/**
	 * 内部类： MyCollectionListAdapter <br>
     * 类功能说明：我的收藏列表适配器   <br>
	 */
	private class MyCollectionListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<VideoDetailEntity> list;
		private View.OnClickListener listener;
		private int pageState;
		
		private MyCollectionListAdapter(LayoutInflater inflater, ArrayList<VideoDetailEntity> 
				list, View.OnClickListener listener) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_collection_list, null);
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
			// 加载图片
			ImageLoader.getInstance().displayImage(entity.getPicture(), holder.ivImage, 
					DEFAULT_DISPLAY_IMAGE_OPTIONS);
			
			if (PAGE_NORMAL_STATE == getPageState()) {
				holder.ivCheck.setVisibility(View.GONE);
				holder.vPlaceholder.setVisibility(View.VISIBLE);
			} else if (PAGE_EDIT_STATE == getPageState()) {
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
		
		/**
		 * 函数功能说明： 设置当前页面编辑状态 <br>
		 * @param pageState the pageState to set
		 */
		public void setPageState(int pageState) {
			this.pageState = pageState;
		}

		/**
		 * 函数功能说明： 获取当前页面编辑状态 <br>
		 * @return the pageState
		 */
		private int getPageState() {
			return pageState;
		}
	}
	
	/**
	 * 内部类： ViewHolder <br>
     * 类功能说明：视图集合  <br>
     */
	private class ViewHolder {
		private TextView tvTitle;
		private TextView tvCategory;
		private ImageView ivImage;
		private ImageView ivCheck;
		private View vPlaceholder;
	}
}
