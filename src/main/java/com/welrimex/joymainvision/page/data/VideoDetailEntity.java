package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. The server fills the getter/setter fields; the public fields are
 * the local record's (play record, collection and download rows in DBHelper) and are read and
 * written directly. fileDownloadState: 1 initial, 2 downloading, 3 paused, 4 done, 5 cancelled,
 * 6 more bytes than expected. groupName starts empty, which files a new download under the default
 * group (a null one would be stored as the text "null").
 */
public class VideoDetailEntity {

	public int id;
	public String createTime;
	public String updateTime;
	public int fileTotalLength;
	public int fileDownloadLength;
	public int fileDownloadState;
	public String groupName = "";
	public String downloadDefinition;
	public boolean isChecked;

	private int videoId;
	private String title;
	private String picture;
	private String video240;
	private String video360;
	private String video720;
	private String content;
	private String column;


	public int getVideoId() {
		return videoId;
	}
	public void setVideoId(int videoId) {
		this.videoId = videoId;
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
	public String getVideo240() {
		return video240;
	}
	public void setVideo240(String video240) {
		this.video240 = video240;
	}
	public String getVideo360() {
		return video360;
	}
	public void setVideo360(String video360) {
		this.video360 = video360;
	}
	public String getVideo720() {
		return video720;
	}
	public void setVideo720(String video720) {
		this.video720 = video720;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getColumn() {
		return column;
	}
	public void setColumn(String column) {
		this.column = column;
	}
}
