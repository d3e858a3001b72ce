/*
 * Shows paged search results for a keyword passed in the launching intent's "searchContent" extra.
 * onCreate loads page one, and each time the grid's last item comes into view the next page is
 * requested. Both paths go through getPageIndex, which works from the size of the held list, and
 * isLoadingMore keeps requests from overlapping. Tapping a result opens the video player with that
 * result's target id.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.SearchResultEntity;
import com.welrimex.joymainvision.page.data.SearchResultListAdapter;
import com.welrimex.joymainvision.page.data.SearchResultsEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.HttpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.Header;

/**
 * 搜索结果页面
 * 
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnLastItemVisibleListener {
	private final static String TAG = "SearchResultActivity";

	private RelativeLayout rlBack;
	private EditText etSearchContent;
	private PullToRefreshGridView gvContent;

	private SearchResultListAdapter adapter;
	private SearchResultsEntity searchResultsEntity;

	/**
	 * Keyword from the launching intent; it never changes for the life of the screen, so every
	 * answer belongs to it.
	 */
	private String searchContent;
	// Set while a page request is pending, so the last item seen again asks for no page twice.
	private boolean isLoadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		searchContent = getIntent().getStringExtra("searchContent");
		// 传递非法参数直接返回
		if (TextUtils.isEmpty(searchContent)) {
			// Returning here skips init and loading, so the views get no listeners and no request
			// is sent.
			return;
		}

		init();
		loadData();
	}

	private void init() {
		DD.d(TAG, "init()");
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		etSearchContent = (EditText) findViewById(R.id.et_search_content);
		gvContent = (PullToRefreshGridView) findViewById(R.id.gv_content);

		rlBack.setOnClickListener(this);
		etSearchContent.setText(searchContent);
		gvContent.setOnItemClickListener(this);
		gvContent.setOnLastItemVisibleListener(this);

		ArrayList<SearchResultEntity> list = new ArrayList<SearchResultEntity>();
		searchResultsEntity = new SearchResultsEntity();
		searchResultsEntity.setList(list);
		adapter = new SearchResultListAdapter(getLayoutInflater(), list);
		gvContent.setAdapter(adapter);
	}

	private void loadData() {
		DD.d(TAG, "loadData()");
		// The list is still empty here, so getPageIndex gives 1.
		loadDataFromServer(getPageIndex());
	}

	private void loadMoreData() {
		DD.d(TAG, "loadMoreData()");
		// Skips while a request is pending, because the list size that picks the page only changes
		// once that answer is parsed.
		if (isLoadingMore) {
			return;
		}
		loadDataFromServer(getPageIndex());
	}

	/**
	 * With 40 rows and a page size of 20 this returns 40 / 20 + 1 = 3; an empty list or missing
	 * paging data gives 1.
	 */
	private int getPageIndex() {
		int count = searchResultsEntity.getList().size();
		int pageCount = searchResultsEntity.getPageCount();
		int pageSize = searchResultsEntity.getPageSize();
		if (count == 0 || pageCount == 0 || pageSize == 0) {
			return 1;
		}
		return count / pageSize + 1;
	}

	private void loadDataFromServer(int pageIndex) {
		DD.d(TAG, "loadDataFromServer(), pageIndex: " + pageIndex);
		String url = Config.PATH_SEARCH_RESULT_LIST;
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("keyword", searchContent);
		param.put("mobile", 1);
		param.put("page", pageIndex);

		// Set before every request, including the first, so reaching the end of the grid while one
		// is pending sends nothing more.
		isLoadingMore = true;
		HttpUtil.get(url, param, new EncSpecAsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// Only the flag is cleared; the failed page is asked for again on the next
				// last-item event.
				isLoadingMore = false;
				DD.d(TAG, "onFailure()");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				isLoadingMore = false;
				DD.d(TAG, "onSuccess()");
				SearchResultActivity.this.parseResultData(responseBody);
			}
		});
	}

	private void parseResultData(String response) {
		DD.d(TAG, "parseResultData(), data: " + response);
		if (TextUtils.isEmpty(response)) {
			return;
		}
		// The list is as it was when the page was asked for, so getPageIndex gives this answer's
		// page; a partial copy of it is dropped, so asking for that page again repeats no row. The
		// response's paging values replace the stored ones.
		searchResultsEntity.clearFromPage(getPageIndex());
		SearchResultsEntity data = JSON.parseObject(response, SearchResultsEntity.class);
		searchResultsEntity.setPageCount(data.getPageCount());
		searchResultsEntity.setPageSize(data.getPageSize());
		searchResultsEntity.getList().addAll(data.getList());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick()");
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DD.d(TAG, "onItemClick(), position: " + position);
		Intent intent = new Intent();
		// 跳转至播放页面
		intent.putExtra("videoId", searchResultsEntity.getList().get(position).getTarget_Id());
		intent.setClass(this, VideoPlayActivity.class);
		gotoActivity(intent);
	}

	@Override
	public void onLastItemVisible() {
		DD.d(TAG, "onLastItemVisible()");
		loadMoreData();
	}
}
