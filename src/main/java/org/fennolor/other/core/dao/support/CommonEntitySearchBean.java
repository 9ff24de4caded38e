/*
 * Holds the criteria a DAO query reads. Each setter stores its value as given, except that a null
 * sort type falls back to descending.
 */
package org.fennolor.other.core.dao.support;

import java.io.Serializable;

/**
 * What a search asks for: a keyword, the sort key and direction, and the page.
 */
public class CommonEntitySearchBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keyword;
	private String sortKey;
	/**
	 * Descending is the direction used when no sort type is set.
	 */
	private CommonEntitySearchSortType sortType = CommonEntitySearchSortType.DESC;
	/**
	 * start and limit are 0 until they are set, and no range check is made here.
	 */
	private int start;
	private int limit;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public CommonEntitySearchSortType getSortType() {
		return sortType;
	}

	public void setSortType(CommonEntitySearchSortType sortType) {
		// A null argument resets the direction to DESC, so getSortType never returns null.
		this.sortType = sortType == null ? CommonEntitySearchSortType.DESC : sortType;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
