package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * Plain holder with no checks. One page of search results; list stays null until set.
 */
public class SearchResultsEntity {

	private int pageCount;
	private int pageSize;
	private List<SearchResultEntity> list;


	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public List<SearchResultEntity> getList() {
		return list;
	}
	public void setList(List<SearchResultEntity> list) {
		this.list = list;
	}
}
