package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * Plain holder with no checks. One page of H5 subjects; list stays null until set.
 */
public class CoolH5ListsEntity {

	private int pageCount;
	private int pageSize;
	private List<CoolH5Entity> list;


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
	public List<CoolH5Entity> getList() {
		return list;
	}
	public void setList(List<CoolH5Entity> list) {
		this.list = list;
	}
}
