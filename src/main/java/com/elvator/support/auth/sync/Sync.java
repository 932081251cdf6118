/*
 * Sends and fetches sync archives over HTTP through upload and download dialogs. Both methods
 * attach the same headers: the auth token, the DeviceFeature description as JSON, and the SyncType
 * ordinal, with restore also adding the backup id. upload treats a reply as success only when it
 * parses to an ApiResponse with code 200. restore passes the downloaded file to the caller's
 * IRestoreHandler.
 */
package com.elvator.support.auth.sync;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncDownloadDialog;
import com.elvator.support.app.AsyncUploadDialog;
import com.elvator.support.auth.ApiResponse;
import com.elvator.support.auth.DeviceFeature;

import java.io.File;

public class Sync {

	public static final String BackupUrl = "apisync/backup.do";
	public static final String RecoverUrl = "apisync/restore.do";
	
	public interface IRestoreHandler {
		/**
		 * 下载完成后处理文件
		 * @param targetFile
		 */
		public boolean onDownload(File targetFile);
	}
	
	public static void upload(final Activity activity, final String authToken, final SyncType type, File zip) {
		DeviceFeature df = new DeviceFeature();
		df.init(activity);
		AsyncUploadDialog aud = new AsyncUploadDialog(activity, type.getName(), 
				type.getName() + "云备份");
		aud.setHeader("token", authToken);
		aud.setHeader("device", JSON.toJSONString(df));
		// The ordinal is the type code sent to the server, so reordering SyncType constants
		// changes what is sent.
		aud.setHeader("type", String.valueOf(type.ordinal()));

		Log.d(zip.getAbsolutePath() +"  文件大小 " + zip.length());
		aud.upload(Fusion.getURL("account.example/account/", BackupUrl), zip, new AsyncUploadDialog.DefaultAsyncUploadTask() {
			ApiResponse ar = null;
			
			@Override
			public int handleResponse(String response) throws Exception {
				ar = JSON.parseObject(response, ApiResponse.class);
				if (ar == null) {
					return 1000;
				}
				
				if (ar.getCode() == 200) {
					return 200;
				}
				
				return 1000;
			}
			
			@Override
			public boolean onFail() {
				// Speaks the server's result text when there is some and returns true; otherwise
				// it returns false.
				if (ar != null && !Fusion.isEmpty(ar.getResult())) {
					Fusion.syncForceTTS(ar.getResult());
					return true;
				}
				return false;
			}});

		
	}
	
	public static void restore(final Activity activity, final String authToken, 
			final SyncType type, int id, final IRestoreHandler handler) {
		DeviceFeature df = new DeviceFeature();
		df.init(activity);
		AsyncDownloadDialog add = new AsyncDownloadDialog(activity, type.getName(),
				"恢复" + type.getName());
		add.setHeader("token", authToken);
		add.setHeader("device", JSON.toJSONString(df));
		add.setHeader("type", String.valueOf(type.ordinal()));
		add.setHeader("id", String.valueOf(id));
		add.download(Fusion.getURL("account.example/account/", RecoverUrl), "sync", new AsyncDownloadDialog.DefaultAsyncDownloadTask() {
			@Override
			public boolean onSuccess(File targetFile) {
				// With no handler, the download counts as handled; otherwise the handler's return
				// value is passed back to the dialog.
				if (handler == null) {
					return true;
				}
				
				return handler.onDownload(targetFile);
			}
			
			@Override
			public boolean onFail() {
				Fusion.syncForceTTS("恢复数据失败,没有可供恢复的数据,或者无法连接服务器");
				return true;
			}
		});
	}
}
