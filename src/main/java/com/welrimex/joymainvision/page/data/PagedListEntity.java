package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * One page of a paged list as the server answers it (page count, page size and the rows); list
 * stays null until set.
 */
public class PagedListEntity<T> {

	private int pageCount;
	private int pageSize;
	private List<T> list;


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
	public List<T> getList() {
		return list;
	}
	public void setList(List<T> list) {
		this.list = list;
	}

	/**
	 * Drops the rows held from the given page on, so that the page's answer takes their place.
	 */
	public void clearFromPage(int page) {
		int kept = (page - 1) * pageSize;
		if (list.size() > kept) {
			list.subList(kept, list.size()).clear();
		}
	}
}
