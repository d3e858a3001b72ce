/*
 * Runs the search screen: saved search keywords are listed with a clear header, and a tapped
 * keyword is copied into the input box. The keyboard's search action stores a new keyword, hides
 * the history list and fetches paged results from the server into a grid. Reaching the grid's last
 * item asks for the next page. The size of the result list decides which page is next,
 * isLoadingMore stops overlapping requests, and searchContent ties each answer to the keyword it
 * was asked for. Tapping a result opens a detail screen chosen by the result's type.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.SearchResultEntity;
import com.welrimex.joymainvision.page.data.SearchResultListAdapter;
import com.welrimex.joymainvision.page.data.SearchResultsEntity;
import com.welrimex.joymainvision.page.data.SearchTipAdapter;
import com.welrimex.joymainvision.page.data.SearchTipEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.HttpUtil;
import com.welrimex.joymainvision.util.TT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 搜索页面，默认显示搜索记录
 * 
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, PullToRefreshBase.OnLastItemVisibleListener {
	private final static String TAG = "SearchActivity";

	private RelativeLayout rlBack;
	private EditText etInput;
	private ListView lvContent;
	private PullToRefreshGridView gvContent;

	private SearchTipAdapter tipAdapter;
	private SearchResultListAdapter adapter;
	/**
	 * Backs the history list and mirrors the stored search records: new keywords go in at index 0
	 * here and into the database, and removals and the clear header change both.
	 */
	private ArrayList<SearchTipEntity> listTip = new ArrayList<SearchTipEntity>();
	/**
	 * Holds the loaded result rows and the last response's page size and page count; its list size
	 * decides the next page to ask for.
	 */
	private SearchResultsEntity searchResultsEntity;

	/**
	 * Keyword of the current search; set only when a non-empty keyword is submitted, and read both
	 * by requests and by their answers.
	 */
	private String searchContent;
	// Set while a page request is pending, so the last item seen again asks for no page twice.
	private boolean isLoadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// init must run first, because loadTipData notifies tipAdapter, which init creates.
		init();
		loadTipData();
	}

	private void init() {
		DD.d(TAG, "init()");
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		etInput = (EditText) findViewById(R.id.et_input);
		lvContent = (ListView) findViewById(R.id.lv_content);
		gvContent = (PullToRefreshGridView) findViewById(R.id.gv_content);

		rlBack.setOnClickListener(this);
		etInput.setOnEditorActionListener(this);
		lvContent.setOnItemClickListener(this);

		tipAdapter = new SearchTipAdapter(getLayoutInflater(), listTip, this);
		// 增加头部选项
		View vClearHeader = getLayoutInflater().inflate(R.layout.view_search_tip_clear_header, null);
		// Clearing empties both the stored records and listTip, so the history on screen stays in
		// step with the database.
		vClearHeader.findViewById(R.id.rl_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBHelper.getInstance(SearchActivity.this).clearSearchRecord();
				listTip.clear();
				tipAdapter.notifyDataSetChanged();
			}
		});
		// Added before setAdapter; the header then takes list position 0, which onItemClick allows
		// for.
		lvContent.addHeaderView(vClearHeader);
		lvContent.setAdapter(tipAdapter);

		gvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DD.d(TAG, "onItemClick(), position: " + position);
				// The position is used as an index into the result list as it is.
				SearchResultEntity entity = searchResultsEntity.getList().get(position);
				Intent intent = new Intent();
				if ("video".equals(entity.getType())) {
					intent.setClass(SearchActivity.this, VideoPlayActivity.class);
					intent.putExtra("videoId", entity.getTarget_Id());
				} else if ("videosubject".equals(entity.getType())) {
					intent.setClass(SearchActivity.this, VideoSubjectActivity.class);
					intent.putExtra("subjectId", entity.getTarget_Id());
					intent.putExtra("title", entity.getTitle());
				} else if ("h5subject".equals(entity.getType())) {
					intent.setClass(SearchActivity.this, CoolH5DetailActivity.class);
					intent.putExtra("h5SubjectId", entity.getTarget_Id());
					intent.putExtra("picture", entity.getPicture());
					intent.putExtra("title", entity.getTitle());
					intent.putExtra("url", entity.getUrl());
				} else if ("postsubject".equals(entity.getType())) {
					intent.setClass(SearchActivity.this, CoolPosterDetailActivity.class);
					intent.putExtra("title", entity.getTitle());
					intent.putExtra("postSubjectId", entity.getTarget_Id());
				} else {
					// Returning before gotoActivity means an unknown type starts nothing.
					return;
				}
				gotoActivity(intent);
			}
		});
		gvContent.setOnLastItemVisibleListener(this);

		ArrayList<SearchResultEntity> list = new ArrayList<SearchResultEntity>();
		searchResultsEntity = new SearchResultsEntity();
		// The same list instance goes to the adapter, so rows added through getList() show once
		// the adapter is notified.
		searchResultsEntity.setList(list);
		adapter = new SearchResultListAdapter(getLayoutInflater(), list);
		gvContent.setAdapter(adapter);
	}

	private void loadTipData() {
		DD.d(TAG, "loadTipData()");
		ArrayList<SearchTipEntity> list = loadDataFromLocal();
		notifyNewData(list);
	}

	private ArrayList<SearchTipEntity> loadDataFromLocal() {
		DD.d(TAG, "loadDataFromLocal()");
		return DBHelper.getInstance(this).loadAllSearchContent();
	}

	private void notifyNewData(ArrayList<SearchTipEntity> list) {
		DD.d(TAG, "notifyNewData(), list.size: " + list.size());
		if (list == null || list.size() == 0) {
			return;
		}
		// Appends to whatever listTip holds; it is only called from onCreate, while listTip is
		// still empty.
		listTip.addAll(list);
		tipAdapter.notifyDataSetChanged();
	}

	private void onSearchClick() {
		DD.d(TAG, "onSearchClick()");

		// This local shadows the field, which is set only after the empty check and after saving.
		String searchContent = etInput.getText().toString();
		if (TextUtils.isEmpty(searchContent)) {
			return;
		}

		saveSearchContent(searchContent);
		this.searchContent = searchContent;

		// Hides the history list so the result grid shows.
		lvContent.setVisibility(View.GONE);

		loadData();
	}

	private void loadData() {
		DD.d(TAG, "loadData()");
		// Clearing first makes getPageIndex return 1, so a new keyword starts at page one even
		// though the old page size and page count are still stored.
		searchResultsEntity.getList().clear();
		adapter.notifyDataSetChanged();
		loadDataFromServer(getPageIndex());
	}

	private void loadMoreData() {
		DD.d(TAG, "loadMoreData()");
		// Skips while any request is pending, because the list size, and so the page index, only
		// changes once that answer is parsed.
		if (isLoadingMore) {
			return;
		}
		loadDataFromServer(getPageIndex());
	}

	/**
	 * Works out the next page from the rows held: with 25 rows and a page size of 10 it returns 25
	 * / 10 + 1 = 3; an empty list or missing paging data gives 1.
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
		final String keyword = searchContent;

		// Set for first pages too, so a last-item event during a fresh search sends no second
		// request.
		isLoadingMore = true;
		HttpUtil.get(url, param, new EncSpecAsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// Failure only clears the flag and leaves the list as it was, so the next
				// last-item event asks for the same page again.
				isLoadingMore = false;
				DD.d(TAG, "onFailure()");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				isLoadingMore = false;
				DD.d(TAG, "onSuccess()");
				// A late answer for an earlier keyword is not mixed into the new results.
				if (!keyword.equals(searchContent)) {
					return;
				}
				SearchActivity.this.parseResultData(responseBody);
			}
		});
	}

	private void parseResultData(String response) {
		DD.d(TAG, "parseResultData(), data: " + response);
		if (TextUtils.isEmpty(response)) {
			return;
		}

		final List<SearchResultEntity> listAll = searchResultsEntity.getList();
		int allCount = listAll.size();
		int pageSize = searchResultsEntity.getPageSize();
		// A partial last page is dropped before appending: with 25 rows and a page size of 10,
		// rest is 5, the last 5 rows go, and the answer for page 3 puts them back without repeats.
		if (allCount > 0 && pageSize > 0) {
			int rest = allCount % pageSize;
			if (rest > 0) {
				for (int i = 0; i < rest; i++) {
					listAll.remove(listAll.size() - 1);
				}
			}
		}

		SearchResultsEntity data = JSON.parseObject(response, SearchResultsEntity.class);

		// The response's paging values replace the stored ones, so the next getPageIndex call uses
		// them.
		searchResultsEntity.setPageCount(data.getPageCount());
		searchResultsEntity.setPageSize(data.getPageSize());
		searchResultsEntity.getList().addAll(data.getList());

		adapter.notifyDataSetChanged();

		// 搜索结果为空时提示
		if (searchResultsEntity.getList().size() == 0) {
			TT.show(this, Gravity.CENTER, 0, "非常抱歉，你搜索的“" + searchContent + "“视频不存在，请重新搜索");
		}
	}

	private void saveSearchContent(String searchContent) {
		DD.d(TAG, "saveSearchContent(), searchContent: " + searchContent);
		if (TextUtils.isEmpty(searchContent)) {
			return;
		}

		// A keyword already in the history is neither stored again nor moved to the top.
		for (SearchTipEntity entity : listTip) {
			// 检测是否已经添加到数据库并显示到界面
			if (searchContent.equals(entity.getSearchContent())) {
				return;
			}
		}

		SearchTipEntity entity = new SearchTipEntity();
		entity.setSearchContent(searchContent);
		// Index 0 puts the newest keyword first in the history.
		listTip.add(0, entity);
		DBHelper.getInstance(this).saveSearchContent(entity);
	}

	private void removeSearchContent(int position) {
		DD.d(TAG, "removeSearchContent(), position: " + position);
		// Takes position as an index into listTip directly, with no header offset.
		SearchTipEntity entity = listTip.remove(position);
		DBHelper.getInstance(this).deleteSearchContent(entity);
		tipAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick()");
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_del:
			// The clicked view's tag is read as an Integer index into listTip.
			int position = (Integer) v.getTag();
			removeSearchContent(position);
			break;
		}
	}

	@Override
	public void onLastItemVisible() {
		loadMoreData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DD.d(TAG, "onItemClick(), position: " + position);
		// The clear header at position 0 has no tip; a tip row subtracts 1 for it.
		if (position == 0) {
			return;
		}
		String searchContent = listTip.get(position - 1).getSearchContent();
		etInput.setText(searchContent);
		etInput.setSelection(searchContent.length());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		DD.d(TAG, "onEditorAction()");
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			onSearchClick();
		}
		// Returning true for every action marks the key as handled, whether or not it was the
		// search action.
		return true;
	}
}
