package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * Plain holder with no checks. One page of a video subject's videos; list stays null until set.
 */
public class VideoSubjectListsEntity {

	private int pageCount;
	private int pageSize;
	private List<VideoSubjectEntity> list;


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
	public List<VideoSubjectEntity> getList() {
		return list;
	}
	public void setList(List<VideoSubjectEntity> list) {
		this.list = list;
	}
}
