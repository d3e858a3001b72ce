/*
 * Shows a pull-to-refresh list of H5 subjects fetched page by page, showing cached pages first and
 * the server's answer after. loadData reads page 1 from cache and then asks the server. Pulling
 * down reloads page 1, and reaching the last row fetches the next page from server and cache at
 * once. Every answer goes through parseNewData into the one shared list that the adapter also
 * holds, and tapping a row opens CoolH5DetailActivity with that item's fields.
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
import com.welrimex.joymainvision.page.data.CoolH5Entity;
import com.welrimex.joymainvision.page.data.CoolH5ListAdapter;
import com.welrimex.joymainvision.page.data.CoolH5ListsEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

public class CoolH5SubjectFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener {

	private static final String TAG = "CoolH5SubjectFragment";


	private LayoutInflater inflater;
	private View view;

	private PullToRefreshListView lvContent;


	private CoolH5ListsEntity coolH5ListsEntity;
	private CoolH5ListAdapter adapter;
	private boolean isLoadingMore; // a next-page request is on its way, so the end asks for nothing more


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.frag_cool_h5_subject, null);

		// init must come first: loadData may call notifyNewData, which needs the adapter and list
		// view.
		init();
		loadData();

		return view;
	}

	private void init(){
		DD.d(TAG, "init()");

		lvContent = (PullToRefreshListView) view.findViewById(R.id.lv_content);
		lvContent.setOnItemClickListener(this);

        // The entity is kept if the view is rebuilt on the same fragment, so items already loaded
        // stay.
        if(coolH5ListsEntity == null){
            ArrayList<CoolH5Entity> listCoolH5 = new ArrayList<CoolH5Entity>();
            coolH5ListsEntity = new CoolH5ListsEntity();
            coolH5ListsEntity.setList(listCoolH5);
        }

		// parseNewData changes this list in place instead of replacing it, so the adapter, holding
		// the same list, sees each change once notifyDataSetChanged runs.
		adapter = new CoolH5ListAdapter(inflater, (ArrayList<CoolH5Entity>) coolH5ListsEntity.getList());
		lvContent.setAdapter(adapter);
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
		// This replaces the listener set in init; both lead to loadMoreData.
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

		if(loadDataFromLocal(true)){
			notifyNewData();
		}
		loadDataFromServer(true);
	}

	private void loadMoreData(){
		DD.d(TAG, "loadMoreData()");
		// A second trigger before the pending request answers is dropped; the flag is cleared on
		// both success and failure of any server request.
		if(isLoadingMore){
			return;
		}
		isLoadingMore = true;

		// The server is asked for the next page first; the cached copy of that page shows at once
		// and the answer replaces it.
		loadDataFromServer(false);
		if(loadDataFromLocal(false)){
			notifyNewData();
		}
	}

	private boolean loadDataFromLocal(boolean isRefresh){
		DD.d(TAG, "loadDataFromLocal(), isRefresh: " + isRefresh);

        boolean result = false;

        String path = Config.PATH_COOL_H5_LIST;

        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("page", getPageIndex());

        // The key is built from the path and page number, so each page is cached under its own
        // entry; onSuccess stores answers under the same key.
        String sResult = DataCacheUtil.getStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(path, param));
        if(!TextUtils.isEmpty(sResult)){
            parseNewData(sResult, false);// If load from cache, don't clear data
            result = true;
        }

        return result;
	}

	private void loadDataFromServer(final boolean isRefresh){
		DD.d(TAG, "loadDataFromServer(), isRefresh: " + isRefresh);

        final String path = Config.PATH_COOL_H5_LIST;

        final LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        // A refresh always asks for page 1; otherwise the page follows from how many items are
        // held.
        param.put("page", isRefresh ? 1 : getPageIndex());

        HttpUtil.get(path, param, new EncSpecAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String data) {
				DD.d(TAG, "onSuccess(), data: " + data);
				isLoadingMore = false;

				DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(path, param), data);
				// The answer replaces the items the cache added for this page.
				if(!isRefresh){
					coolH5ListsEntity.clearFromPage((Integer) param.get("page"));
				}

				parseNewData(data, isRefresh);
				notifyNewData();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String data, Throwable throwable) {
				DD.d(TAG, "onFailure()");
				isLoadingMore = false;

                // On failure the list is left as it was and only the refresh spinner is stopped.
                lvContent.onRefreshComplete();
			}
		});
	}

	private void parseNewData(String data, boolean isRefresh){
		DD.d(TAG, "parseNewData(), data: " + data + ", isRefresh: " + isRefresh);

        CoolH5ListsEntity coolH5ListsEntity = JSON.parseObject(data, CoolH5ListsEntity.class);
        // An empty page changes nothing, so a refresh that returns no items keeps the old list.
        if(coolH5ListsEntity.getList().size() == 0){
            return;
        }

        if(isRefresh){
            this.coolH5ListsEntity.getList().clear();
        }else{
        	// When adding a further page to a non-empty list with known page size and count, a
        	// trailing partial page is dropped so those items are not added twice; e.g. pageSize
        	// 10 and 23 items give mod 3, the last 3 go, leaving 20, and the new page is appended.
        	if(this.coolH5ListsEntity.getPageCount() > 0 && this.coolH5ListsEntity.getPageSize() > 0 && this.coolH5ListsEntity.getList().size() > 0){
	        	List<CoolH5Entity> listH5 = this.coolH5ListsEntity.getList();
	        	
	        	int mod = listH5.size() % this.coolH5ListsEntity.getPageSize();
	        	int index = listH5.size() - 1;
	        	for(int i = 0; i < mod; i ++){
	        		listH5.remove(index - i);
	        	}
        	}
        }

        this.coolH5ListsEntity.getList().addAll(coolH5ListsEntity.getList());
        // Page count and size come from the latest answer and drive the next getPageIndex and
        // trim.
        this.coolH5ListsEntity.setPageCount(coolH5ListsEntity.getPageCount());
        this.coolH5ListsEntity.setPageSize(coolH5ListsEntity.getPageSize());
	}

	private void notifyNewData(){
		DD.d(TAG, "notifyNewData()");

		adapter.notifyDataSetChanged();
        lvContent.onRefreshComplete();
	}

	private int getPageIndex(){
		DD.d(TAG, "getPageIndex()");

        int dataSize = coolH5ListsEntity.getList().size();
        int pageSize = coolH5ListsEntity.getPageSize();

        // Until a page size is known it asks for page 1; e.g. 23 items with pageSize 10 give 23 /
        // 10 + 1 = 3, the page the partial tail belongs to.
        return pageSize == 0 ? 1 : dataSize / pageSize + 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DD.d(TAG, "onItemClick(), position: " + position);

        Intent intent = new Intent();
        // The list view puts one header row ahead of the items, so item i is clicked at position i
        // + 1.
        CoolH5Entity entity = coolH5ListsEntity.getList().get(position - 1);// index minus One
        intent.putExtra("h5SubjectId", entity.getH5Subject_Id());
        intent.putExtra("picture", entity.getPicture());
        intent.putExtra("title", entity.getTitle());
        intent.putExtra("url", entity.getUrl());
        intent.setClass(getActivity(), CoolH5DetailActivity.class);
        BaseActivity.sGotoActivity(getActivity(), intent);
    }

	@Override
	public void onLastItemVisible() {
    	DD.d(TAG, "onLastItemVisible()");
		loadMoreData();
	}
}
