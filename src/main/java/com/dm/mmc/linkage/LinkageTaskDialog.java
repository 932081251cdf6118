/*
 * Runs one linkage request on a background thread behind a progress dialog and reports the outcome
 * through callbacks. The constructor builds a LinkageClient from the cached server id and the
 * current store id. open gives AsyncTaskDialog a task whose doInBackground calls request.
 * onSuccess passes the client's result to the success callback, and onFail shows a prompt chosen
 * by code. A cancel sets userCanceled, which ends request's polling early.
 */
package com.dm.mmc.linkage;

import android.app.Activity;

import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;

/**
 * 用于显示远程交互过程中动态提示框
 */
public class LinkageTaskDialog extends AsyncTaskDialog {
	
	public interface ILinkAgeTaskFailed {
		void onFailed(int resultCode);
	}

	public interface ILinkageTask {
		boolean success(String resultStr);
	}

	/**
	 * CONNECT_FAIL and REQUEST_FAIL are result codes, while REQUEST_FOR_* (1 to 3) are request
	 * kinds. The two sets share numbers, so they must not be mixed up.
	 */
	public static final int CONNECT_FAIL = 1;
	public static final int REQUEST_FAIL = CONNECT_FAIL + 1;
	public static final int REQUEST_FOR_CARDNUMBER = 1;
	public static final int REQUEST_FOR_PASSWORD = REQUEST_FOR_CARDNUMBER + 1;
	public static final int REQUEST_FOR_PRINT = REQUEST_FOR_PASSWORD + 1;

	private final LinkageClient linkageClient;
	private boolean userCanceled = false;
	
	public LinkageTaskDialog(Activity activity, String title, String content) {
		super(activity, title, content);
		
		// The server id is used as the client's bossId.
		int serverId = MemCache.getServerId();
		int storeId = PreferenceCache.getCurrentStoreId(activity);
		
		linkageClient = new LinkageClient(serverId, storeId);
	}

	/**
	 * 向指定的服务器发送联动请求
	 * 
	 * @param requestCode 待请求信息枚举值（REQUEST_FOR_*）
	 * @param requestPara 待请求参数内容
	 * @param iLinkageTask 请求成功后的回调
	 */
	public void open(final int requestCode, final String requestPara, final ILinkageTask iLinkageTask) {
		// Opens with no failure callback, so only the prompt reports a failure.
		open(requestCode, requestPara, iLinkageTask, null);
	}

	public void open(final int requestCode, final String requestPara, final ILinkageTask successTask, final ILinkAgeTaskFailed failedTask) {
		super.open(null, new IAsyncTask() {
			
			@Override
			public boolean onSuccess() {
				String result = linkageClient.getResult();
				// The result is null for successful replies that carry no text, such as command 29
				// or 41.
				return successTask.success(result);
			}
			
			@Override
			public boolean onFail(int resultCode) {
				// Any code other than CONNECT_FAIL gets the general request-failure prompt.
				if (resultCode == LinkageTaskDialog.CONNECT_FAIL) {
					MMCUtil.syncForcePrompt("连接联动服务器失败！");
				}else {
					MMCUtil.syncForcePrompt("联动请求失败，请确保云记账电脑客户端已打开并允许远程联动！");
				}
				
				if (failedTask != null) {
					failedTask.onFailed(resultCode);
				}
				return true;
			}
			
			@Override
			public void onCanceled() {
				userCanceled = true;
			}
			
			@Override
			public Integer doInBackground(AsyncTaskDialog atd) {
				return request(requestCode, requestPara);
			}
		});
	}

	public int request(int requestCode, String requestPara) {
		try {
			// connect can block for up to 10 seconds.
			if (!linkageClient.connect()) return CONNECT_FAIL;
			
			boolean requestSuccess = false;
			if (requestCode == REQUEST_FOR_CARDNUMBER) {
				requestSuccess = linkageClient.sendCardNumberRequestPacket();
			}else if (requestCode == REQUEST_FOR_PASSWORD) {
				requestSuccess = linkageClient.sendPasswordRequestPacket();
			}else if (requestCode == REQUEST_FOR_PRINT) {
				// For print, requestPara is sent as the payload string; the selector passes the
				// fastjson text of its PrintBean here.
				requestSuccess = linkageClient.sendPrintRequestPacket(requestPara);
			}else {
				// An unknown request kind returns -1 without sending anything, though finally
				// still closes the session.
				return -1;
			}
			
			if (!requestSuccess) return REQUEST_FAIL;

			// wait up to 60 * 500ms for the reply
			for (int i = 60; !linkageClient.isFinish() && i > 0 && !userCanceled; i--) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// 200 is returned only for RESPONSE_SUCCESS. A timeout, a cancel, REQUEST_FAIL or
			// RESPONSE_FAIL all return REQUEST_FAIL.
			if (linkageClient.isSuccess()) {
				return 200;
			}else {
				return REQUEST_FAIL;
			}
		} finally {
			// Runs on every path, early returns and exceptions included, so no session outlives
			// the request.
			linkageClient.sessionClose();
		}
	}

}
