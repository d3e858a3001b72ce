package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * Plain holder with no checks. One page of poster subjects; list stays null until set.
 */
public class CoolPosterListsEntity {

	private int pageCount;
	private int pageSize;
	private List<CoolPosterEntity> list;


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
	public List<CoolPosterEntity> getList() {
		return list;
	}
	public void setList(List<CoolPosterEntity> list) {
		this.list = list;
	}
}
