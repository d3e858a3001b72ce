package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One video of a program's grid; "new" is the string "1" for a new video.
 */
public class VideoEntity {

	private int id;
	private String title;
	private String picture;
	private String newFlag;


	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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
	public String getNew() {
		return newFlag;
	}
	public void setNew(String newFlag) {
		this.newFlag = newFlag;
	}
}
