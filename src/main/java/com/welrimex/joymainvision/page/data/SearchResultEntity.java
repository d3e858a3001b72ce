package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One search result; type is video, videosubject, h5subject or postsubject and target_Id the id of that item.
 */
public class SearchResultEntity {

	private String type;
	private int targetId;
	private String title;
	private String picture;
	private String url;


	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getTarget_Id() {
		return targetId;
	}
	public void setTarget_Id(int targetId) {
		this.targetId = targetId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
