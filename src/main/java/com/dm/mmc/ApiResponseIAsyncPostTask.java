/*
 * Base task for requests whose reply is a plain ApiResponse: handleResponse parses the JSON into
 * the protected response and returns its code, and onFail shows the server's result text;
 * subclasses supply only onSuccess.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.elvator.support.app.AsyncPostDialog;
import com.dm.bean.response.ApiResponse;

public abstract class ApiResponseIAsyncPostTask implements AsyncPostDialog.IAsyncPostTask {
	protected ApiResponse response = null; 

	@Override
	public boolean onFail() {
		if (response != null && response.getResult() != null) {
			MMCUtil.syncForcePrompt(response.getResult());
			return true;
		}
		return false;
	}

	@Override
	public int handleResponse(String responseStr) throws Exception {
		try {
			response = JSON.parseObject(responseStr, ApiResponse.class);
			if (response != null) {
				return response.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AsyncPostDialog.HANDLE_EXCEPTION;
	}
}
