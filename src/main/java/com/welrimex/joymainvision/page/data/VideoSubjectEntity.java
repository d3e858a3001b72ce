package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One video of a video subject.
 */
public class VideoSubjectEntity {

	private int id;
	private String title;
	private String picture;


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
}
