/*
 * Default callback for NetworkRequestDialog: prepare and replace return -200, so the request
 * proceeds; onSuccess and onFail return false, so the dialog speaks its own result message; both
 * handlers accept any response.
 */
package com.elvator.support.net;

import java.io.File;

public class NetworkRequestDefaultListener implements INetworkRequestListener {

	@Override
	public boolean onSuccess() {
		return false;
	}

	@Override
	public boolean onFail() {
		return false;
	}
	
	@Override
	public int replace() {
		return -200;
		// TODO 如果有缓存，可以判断时间是否在一定范围内，防止重复发出网络请求
	}

	@Override
	public int prepare(NetworkRequestDialog d) {
		return -200;
		// TODO 设置请求头，设置请求参数
		// 如果不需要防止用户重复发出请求，则无需操作
	}

	@Override
	public boolean handleResponse(String body) {
		return true;
		// TODO 处理请求返回信息
	}
	
	@Override
	public boolean handleDownload(File file) {
		return true;
		// TODO 处理下载信息
	}
}
