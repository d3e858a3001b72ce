/*
 * Lists poster subjects in a pull-to-refresh list that loads more pages as its end is reached, and
 * opens CoolPosterDetailActivity for a tapped row. One CoolPosterListsEntity holds the collected
 * items, the page size and the page count, and its list is the one the adapter displays. Each page
 * is shown first from the JSON cache when present and then from the server, whose answer is
 * written back to the cache under a key built from the path and the page. The next page number
 * comes from how many items are held, so the order in which pages are appended matters.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.CoolPosterEntity;
import com.welrimex.joymainvision.page.data.CoolPosterListAdapter;
import com.welrimex.joymainvision.page.data.CoolPosterListsEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

public class CoolPosterSubjectFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener {

	private static final String TAG = "CoolPosterSubjectFragment";
	private View view;
	private PullToRefreshListView lvContent;
	
	private LayoutInflater inflater;

	private CoolPosterListAdapter adapter;
	/**
	 * init creates this only when it is null, so a recreated view shows the items already loaded.
	 */
	private CoolPosterListsEntity coolPosterListsEntity;
	private boolean isLoadingMore; // a next-page request is on its way, so the end asks for nothing more

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.frag_cool_poster_subject, null);
		init();
		loadData();
		return view;
	}
	
	private void init(){
		DD.d(TAG, "init()");
		lvContent = (PullToRefreshListView)view.findViewById(R.id.lv_content);
		lvContent.setOnItemClickListener(this);
		
		if (coolPosterListsEntity == null) {
			ArrayList<CoolPosterEntity> listCoolPoster = new ArrayList<CoolPosterEntity>();
			coolPosterListsEntity = new CoolPosterListsEntity();
			coolPosterListsEntity.setList(listCoolPoster);
		}
		// The adapter gets the entity's own list, so the edits in parseNewData appear after
		// notifyNewData.
		adapter = new CoolPosterListAdapter(inflater, (ArrayList<CoolPosterEntity>) coolPosterListsEntity.getList());
		lvContent.setAdapter(adapter);
		// setPullToRefresh sets a last-item listener again right after this one, and both call
		// loadMoreData.
		lvContent.setOnLastItemVisibleListener(this);
		setPullToRefresh();
	}

	private void setPullToRefresh(){
		DD.d(TAG, "setPullToRefresh()");
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				DD.d(TAG, "onRefresh()");
				refreshData();
			}
		});
		
		lvContent.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				DD.d(TAG, "onLastItemVisible()");
				loadMoreData();
			}
		});
	}
	
	private void refreshData(){
		DD.d(TAG, "refreshData()");
		loadDataFromServer(true);
	}
	
	private void loadData(){
		DD.d(TAG, "loadData()");
		// On first open the page size is 0, so the cache for page 1 is shown. The server request
		// then refreshes page 1, which clears the list before its items are added.
		if (loadDataFromLocal(true)) {
			notifyNewData();
		}
		loadDataFromServer(true);
	}
	
	/**
	 * Asks the server for the next page before the cache adds its copy of that page, which is shown
	 * at once and then replaced by the server's answer.
	 */
	private void loadMoreData(){
		DD.d(TAG, "loadMoreData()");
		if (isLoadingMore) {
			return;
		}
		isLoadingMore = true;
		loadDataFromServer(false);
		if (loadDataFromLocal(false)) {
			notifyNewData();
		}
	}
	
	private boolean loadDataFromLocal(boolean isRefresh){
		DD.d(TAG, "loadDataFromLocal(), isRefresh: " + isRefresh);
		boolean isSuccess = false;
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		// The cached page is the next one by item count. The isRefresh argument is only logged,
		// because cached items are always appended.
		param.put("page", getPageIndex());
		String sResult = DataCacheUtil.getStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(Config.PATH_COOL_POSTER_LIST, param));
		if(!TextUtils.isEmpty(sResult)){
			isSuccess = true;
			parseNewData(sResult, false);
		}
		return isSuccess;
	}
	
	private void loadDataFromServer(boolean isRefresh){
		DD.d(TAG, "loadDataFromServer(), isRefresh: " + isRefresh);
		final String path = Config.PATH_COOL_POSTER_LIST;
		final LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		// A refresh always asks for page 1. Otherwise the page comes from the item count at the
		// time of the call; for example, 20 items with a page size of 10 ask for page 3.
		param.put("page", isRefresh ? 1 : getPageIndex());
		HttpUtil.get(path, param, new EncSpecAsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				DD.d(TAG, "onFailure()");
				// Both outcomes clear the loading flag and stop the refresh indicator, so a failed
				// page can be requested again the next time the end is reached.
				isLoadingMore = false;
				lvContent.onRefreshComplete();
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				DD.d(TAG, "onSuccess(), data: " + arg2);
				isLoadingMore = false;
				// Every answer, even an empty list, is cached under the same path-and-page key
				// that loadDataFromLocal reads.
				DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(path, param), arg2);
				// The answer replaces the items the cache added for this page.
				if (!isRefresh) {
					coolPosterListsEntity.clearFromPage((Integer) param.get("page"));
				}
				parseNewData(arg2, isRefresh);
				notifyNewData();
			}
		});
	}
	
	private void parseNewData(String data, boolean isRefresh){
		DD.d(TAG, "parseNewData(), data: " + data + ", isRefresh: " + isRefresh);
		CoolPosterListsEntity cplEntity = JSON.parseObject(data,
				CoolPosterListsEntity.class);
		// An empty page leaves the list, page size and page count unchanged, so a refresh that
		// returns nothing keeps the old items.
		if (cplEntity.getList().size() != 0) {
			if (isRefresh){
				coolPosterListsEntity.getList().clear();
			}
			// drop the items of an incomplete last page before appending the new page
			if (coolPosterListsEntity.getPageCount() > 0 && coolPosterListsEntity.getPageSize() > 0 && coolPosterListsEntity.getList().size() > 0) {
				List<CoolPosterEntity> listPoster = coolPosterListsEntity.getList();
				int size = listPoster.size();
				int pageSize = coolPosterListsEntity.getPageSize();
				// This uses the page size from before this response. For example, 25 items with a
				// page size of 10 give a count of 5, which removes items 24 down to 20 and leaves
				// 20.
				int count = size % pageSize;
				int index = listPoster.size() - 1;
				for (int i = 0; i < count; i++) {
					listPoster.remove(index - i);
				}
			}
			coolPosterListsEntity.getList().addAll(cplEntity.getList());
			// The page size and count come from the latest response, and they drive getPageIndex
			// and the next trim.
			coolPosterListsEntity.setPageCount(cplEntity.getPageCount());
			coolPosterListsEntity.setPageSize(cplEntity.getPageSize());
		}
	}
	
	private void notifyNewData(){
		DD.d(TAG, "notifyNewData()");
		adapter.notifyDataSetChanged();
		lvContent.onRefreshComplete();
	}

	private int getPageIndex(){
		DD.d(TAG, "getPageIndex()");
		int page = 1;
		int dataSize = coolPosterListsEntity.getList().size();
		int pageSize = coolPosterListsEntity.getPageSize();
		// Before any page is parsed the page size is 0, and page 1 is returned instead of dividing
		// by zero.
		if (pageSize == 0) {
			return page;
		}
		// Integer division: 20 items of 10 give page 3, and 25 items also give page 3, so a
		// partial last page is fetched again.
		page = dataSize / pageSize + 1;
		return page;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DD.d(TAG, "onItemClick(), position: " + position);
		// The list position is one ahead of the item index, so position 1 opens item 0.
		int index = position - 1;
		Intent intent = new Intent();
		intent.putExtra("title", coolPosterListsEntity.getList().get(index).getTitle());
		intent.putExtra("postSubjectId", coolPosterListsEntity.getList().get(index).getPostSubject_Id());
		intent.setClass(getActivity(), CoolPosterDetailActivity.class);
		BaseActivity.sGotoActivity(getActivity(), intent);
	}
	
	@Override
	public void onLastItemVisible() {
		DD.d(TAG, "onLastItemVisible()");
		loadMoreData();
	}
}
