package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One kv banner; type is "subject" (id is a video subject) or "vod" (id is a video).
 */
public class KvVideoEntity {

	private int id;
	private String type;
	private String title;
	private String picture;


	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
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
}
