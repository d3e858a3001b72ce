/*
 * The id getter and setter are named getH5Subject_Id and setH5Subject_Id, not after the field
 * h5SubjectId, so anything that binds by accessor name sees the underscored spelling.
 */
package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One H5 subject.
 */
public class CoolH5Entity {

	private int h5SubjectId;
	private String title;
	private String picture;
	private String url;


	public int getH5Subject_Id() {
		return h5SubjectId;
	}
	public void setH5Subject_Id(int h5SubjectId) {
		this.h5SubjectId = h5SubjectId;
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
