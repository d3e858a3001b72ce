package com.welrimex.joymainvision.page.data;

/**
 * Plain holder with no checks. One program (a main screen tab); tabs are ordered by sort, then by id.
 */
public class ProgramEntity implements Comparable<ProgramEntity> {

	private int id;
	private String title;
	private int sort;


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
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Smaller sort first; equal sort values keep the smaller id first.
	 */
	@Override
	public int compareTo(ProgramEntity another) {
		if (sort != another.sort) {
			return sort < another.sort ? -1 : 1;
		}
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
