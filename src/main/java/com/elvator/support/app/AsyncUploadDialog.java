/*
 * Uploads one file as a multipart POST behind a progress dialog and passes the server's response
 * to an IAsyncUploadTask. upload() stores the file and task, starts WebUploadTask and shows the
 * dialog. The worker adds each header as a form part, then the file part, and reports byte
 * progress through onUpload to setPercent. It then checks the status with doRequst and hands the
 * body to handleResponse. onPostExecute dismisses the dialog, calls onSuccess(file) or onFail, and
 * announces the result unless that callback returns true.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncUploadDialog extends AsyncPostDialog {
	
	
	public static class DefaultAsyncUploadTask implements IAsyncUploadTask {

		@Override
		public int handleResponse(String response) throws Exception {
			return 200;
		}

		@Override
		public boolean onSuccess(File file) {
			return false;
		}

		@Override
		public boolean onFail() {
			return false;
		}
		
	}
	/**
	 * handleResponse runs on the worker thread and its return value is used like a status, with
	 * 200 as success; onSuccess receives the uploaded file.
	 */
	public static interface IAsyncUploadTask {
		
		public int handleResponse(String response) throws Exception;

		public boolean onSuccess(File file);
		
		public boolean onFail();
	}
	
	private File file;
	private IAsyncUploadTask task;

	public AsyncUploadDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}
	
	/**
	 * Note that the argument order differs from the File overload; the path is only wrapped in a
	 * File here.
	 */
	public void upload(String url,IAsyncUploadTask task, String filename){
		File file = new File(filename);
		upload(url, file, task);
	}
	
	public void upload(String url, File file, IAsyncUploadTask task) {
		this.task = task;
		this.file = file;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new WebUploadTask().executeOnExecutor(Executors.newCachedThreadPool(), new String[] { url });
		} else {
			new WebUploadTask().execute(new String[] { url });
		}
		show();
		Fusion.syncTTS("正在"+content);
	}
	
	
	/**
	 * Takes the same steps as the parent's doRequst: it logs the URL and headers, returns the
	 * status when the request is not OK, and otherwise returns 200.
	 */
	@Override
	protected int doRequst(HttpRequest request) throws HttpRequest.HttpRequestException {
		Log.d("[网络]请求URL  "+request.getConnection().getURL().toString());
		printHeaders(headers);
		if (!request.ok()) {
			return request.code();
		}
		printResponseHeader(request);
		return 200;
	}

	

	public class WebUploadTask extends AsyncTask<String, Integer, Integer> implements HttpRequest.UploadProgress {
		
		@Override
		protected Integer doInBackground(String... parmas) {
	    	try {
				Log.d("上传到"+parmas[0]);
				HttpRequest request = HttpRequest.post(parmas[0]);
				request.connectTimeout(REQUEST_TIMTOUT);
				// The read timeout is 45000 ms, longer than the parent's 10000, to leave time for
				// the server to answer after the body is sent.
				request.readTimeout(45000);

				for (Map.Entry<String, String> entry : headers.entrySet()) {
					// Each header becomes its own multipart form part, written ahead of the file
					// part.
					request.part(entry.getKey(), entry.getValue());
				}
				printHeaders(headers);
				// The listener is registered before the file part is written, so the file's bytes
				// are counted by onUpload.
				request.progress(this);
				request.part("file", file.getName(), file);
				request.send("");
				// Reading the status inside doRequst finishes the multipart body and sends it.
				int code = doRequst(request);
				if (code == 200) {
					String response = request.body();
					if (response == null) {
						return RESPONSE_EXCEPTION;
					}
					Log.d("[网络返回]" + response);
					return task.handleResponse(response);
				} else {
					return code;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception here, including one thrown by handleResponse, maps to
				// HANDLE_EXCEPTION (1000) rather than NETWORK_EXCEPTION.
				return HANDLE_EXCEPTION;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			safeDismiss();
			if (task == null) {
				return ;
			}
			if (result == 200) {
				if(!task.onSuccess(file)) {
					final String message = content + "成功"; 
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			} else {
				if(!task.onFail()) {
					final String message = content + "失败 :" + getPostError(result);
					Fusion.syncForceTTS(message);
					SingtonSettings.toastShow(mActivity, message);
				}
			}
		}

		@Override
		public void onUpload(long uploaded, long total) {
			// The multiplication happens in long before the division: for example, 300000 of
			// 1200000 bytes gives 25.
			int uploadPercent = (int) (uploaded * 100 / total);
			setPercent(uploadPercent);
		}
	}

}
