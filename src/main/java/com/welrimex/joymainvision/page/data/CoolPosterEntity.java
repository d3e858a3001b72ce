/*
 * The id is read and written only through getPostSubject_Id and setPostSubject_Id, names that
 * differ from the field postSubjectId, so anything binding by accessor name sees the underscored
 * spelling.
 */
package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One poster subject.
 */
public class CoolPosterEntity {

	private int postSubjectId;
	private String title;
	private String picture;


	public int getPostSubject_Id() {
		return postSubjectId;
	}
	public void setPostSubject_Id(int postSubjectId) {
		this.postSubjectId = postSubjectId;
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
