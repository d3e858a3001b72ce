package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * Plain holder with no checks. One page of a program's video list with its kv banners; kv and list stay null until set.
 */
public class VideoListsEntity {

	private int pageCount;
	private int pageSize;
	private List<KvVideoEntity> kv;
	private List<VideoEntity> list;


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
	public List<KvVideoEntity> getKv() {
		return kv;
	}
	public void setKv(List<KvVideoEntity> kv) {
		this.kv = kv;
	}
	public List<VideoEntity> getList() {
		return list;
	}
	public void setList(List<VideoEntity> list) {
		this.list = list;
	}
}
