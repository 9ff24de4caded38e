package org.fennolor.other.core.data.collection;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a listing: the items, the total count, the page index and the last page index.
 */
public class ListData<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> list;
	private long total;
	private long page;
	private long totalPage;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getPage() {
		return page;
	}

	public void setPage(long page) {
		this.page = page;
	}

	public long getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(long totalPage) {
		this.totalPage = totalPage;
	}
}
