/*
 * Plain data holder pairing an integer sub-id with a picture string, read and written only through
 * its getters and setters.
 */
package com.welrimex.joymainvision.page.data;

public class CoolPosterDetailEntity {

	private int postSubjectSubId;
	private String picture;


	public int getPostSubject_Sub_Id() {
		return postSubjectSubId;
	}
	public void setPostSubject_Sub_Id(int postSubjectSubId) {
		this.postSubjectSubId = postSubjectSubId;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
}
