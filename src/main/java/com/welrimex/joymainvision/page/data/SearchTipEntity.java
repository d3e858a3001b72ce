/*
 * Carries one saved search keyword between storage and the search history list, where
 * SearchTipAdapter shows only searchContent; id and the two time strings travel with it unchanged.
 */
package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One saved search keyword, as stored by DBHelper.
 */
public class SearchTipEntity {

	private int id;
	private String createTime;
	private String updateTime;
	private String searchContent;


	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getSearchContent() {
		return searchContent;
	}
	public void setSearchContent(String searchContent) {
		this.searchContent = searchContent;
	}
}
