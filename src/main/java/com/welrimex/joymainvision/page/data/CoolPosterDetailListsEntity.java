package com.welrimex.joymainvision.page.data;

import java.util.List;

/**
 * Plain holder with no checks. The pictures of one poster subject; list stays null until set.
 */
public class CoolPosterDetailListsEntity {

	private List<CoolPosterDetailEntity> list;


	public List<CoolPosterDetailEntity> getList() {
		return list;
	}
	public void setList(List<CoolPosterDetailEntity> list) {
		this.list = list;
	}
}
