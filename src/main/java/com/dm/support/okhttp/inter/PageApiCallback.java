/*
 * Receives one page of list results with its Pagination, or an error message.
 */
package com.dm.support.okhttp.inter;

import com.dm.bean.Pagination;

import java.util.List;

public interface PageApiCallback<T> {

	void onListData(List<? extends T> items, Pagination page);

	void onError(String msg);
}
