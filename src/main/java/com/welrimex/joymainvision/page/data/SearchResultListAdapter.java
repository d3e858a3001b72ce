/*
 * Adapts search results to the shared picture-and-title grid adapter, which receives the results
 * list, both item layouts and, through the two overrides below, each result's picture and title.
 */
package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;

import com.welrimex.joymainvision.R;

import java.util.ArrayList;

/**
 * Grid of search results (picture and title), alternating left and right items.
 */
public class SearchResultListAdapter extends PictureTitleListAdapter<SearchResultEntity> {

	public SearchResultListAdapter(LayoutInflater inflater, ArrayList<SearchResultEntity> list) {
		super(inflater, list, R.layout.item_left_search_result_list, R.layout.item_right_search_result_list);
	}

	@Override
	String getPicture(SearchResultEntity entity) {
		return entity.getPicture();
	}

	@Override
	String getTitle(SearchResultEntity entity) {
		return entity.getTitle();
	}
}
