package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * One page of a program's video list with its kv banners; kv stays null until set.
 */
public class VideoListsEntity extends PagedListEntity<VideoEntity> {

	private List<KvVideoEntity> kv;


	public List<KvVideoEntity> getKv() {
		return kv;
	}
	public void setKv(List<KvVideoEntity> kv) {
		this.kv = kv;
	}
}
