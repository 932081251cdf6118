/*
 * Adapts a paged QueryResponse to a PageApiCallback. Every success or failure ends in exactly one
 * onListData or onError call. The no-argument ApiCallback methods are empty, so nothing else runs.
 */
package com.dm.support.okhttp.inter;

import com.elvator.common.ListItem;
import com.dm.bean.Pagination;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;

import java.util.ArrayList;

public class QueryResponseApiCallback<T extends ListItem>
		implements ApiCallback<QueryResponse<T>> {

	private final PageApiCallback<? super T> callback;

	public QueryResponseApiCallback(PageApiCallback<? super T> callback) {
		this.callback = callback;
	}

	@Override
	public void syncSuccess(QueryResponse<T> response) {
		// Outcomes: null gives "没有查询到结果"; RC_OK passes the items and page through; code 9004 gives
		// an empty list with a new Pagination; any other code passes the server's result text to
		// onError.
		if (response == null) {
			syncFailed("没有查询到结果");
		} else if (response.getCode() == IResponseCode.RC_OK) {
			callback.onListData(response.getItems(), response.getPage());
		} else if(response.getCode() == 9004){
			callback.onListData(new ArrayList<>(), new Pagination());
		} else {
			callback.onError(response.getResult());
		}
	}

	@Override
	public void syncFailed(String info) {
		callback.onError(info);
	}

	@Override
	public void syncError(Throwable error) {
		// The throwable's text is not passed on; the page callback always gets this fixed message.
		syncFailed("网络连接错误");
	}

	@Override
	public void syncFailed() {
	}

	@Override
	public void syncOver() {
	}

	@Override
	public void syncSuccess() {
	}

}
