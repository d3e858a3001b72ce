/*
 * Plain data holder for a list of ProgramEntity items plus a long datetime value, exposed through
 * getters and setters.
 */
package com.welrimex.joymainvision.page.data;

import java.util.List;

public class ProgramsEntity {

	private long datetime;
	private List<ProgramEntity> list;


	public long getDatetime() {
		return datetime;
	}
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}
	public List<ProgramEntity> getList() {
		return list;
	}
	public void setList(List<ProgramEntity> list) {
		this.list = list;
	}
}
