package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. Cover page from the server; datetime 0 means there is no newer cover page.
 */
public class CoverPageEntity {

	private long datetime;
	private String picture;


	public long getDatetime() {
		return datetime;
	}
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
}
