/*
 * Downloads a URL to a temporary file behind a progress dialog, then hands the file to a
 * caller-supplied IAsyncDownloadTask. download() creates the file, starts WebDownloadTask, shows
 * the dialog and speaks an in-progress prompt. The background task POSTs the shared headers map as
 * a form and appends the response stream to the file, updating the percentage as it goes. Its
 * result code then goes to onPostExecute, which dismisses the dialog and calls onSuccess or
 * onFail. When that callback returns false, a result message is spoken and toasted.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

public class AsyncDownloadDialog extends AsyncPostDialog {
	
	/**
	 * Treats every finished download as a success (200) and returns false from both callbacks, so
	 * the dialog always announces the result itself.
	 */
	public static class DefaultAsyncDownloadTask implements IAsyncDownloadTask {

		@Override
		public int handleDownload(File file) throws Exception {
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
	 * handleDownload runs on the worker thread once the file is written, and its return value is
	 * used like an HTTP status, with 200 as success; returning true from onSuccess or onFail
	 * suppresses the spoken and toast message.
	 */
	public static interface IAsyncDownloadTask {
		
		public int handleDownload(File file) throws Exception;

		public boolean onSuccess(File file);
		
		public boolean onFail();
	}
	
	/**
	 * Separate from the parent's private task field; only this class's WebDownloadTask reads it.
	 */
	private IAsyncDownloadTask task;

	public AsyncDownloadDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}
	
	public void download(String url,String suffix,IAsyncDownloadTask task){
		this.task = task;
		try {
			// For example, suffix "apk" gives a name like download123.apk in the app's files
			// directory; the file starts empty.
			file = File.createTempFile("download",
					"." + suffix, getContext()
							.getFilesDir());
			file.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the dialog is never shown and onFail's return value is ignored, so
			// nothing is announced.
			task.onFail();
			return;
		}
		
		// On API 14 and up the task runs on its own thread pool, so it does not wait behind other
		// AsyncTasks queued on execute()'s default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			new WebDownloadTask().executeOnExecutor(Executors.newCachedThreadPool(), new String[] { url });
		} else {
			new WebDownloadTask().execute(new String[] { url });
		}
		show();
		Fusion.syncTTS("正在"+content);
	}
	
	File file;
	
	public class WebDownloadTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... parmas) {
			FileOutputStream output = null;
			InputStream input = null;
	    	try {
				HttpRequest request = HttpRequest.post(parmas[0]);
				request.connectTimeout(10000);
				request.readTimeout(10000);

				request.form(headers);
				int code = doRequst(request);
				if (code == 200) {
					input = request.stream();
				} else {
					Log.d("[网络]请求Code : " + code);
					return code;
				}
		        byte[] buff = new byte[2048];
		        // Opened in append mode; because the temp file was just created empty, writing
		        // still starts at byte zero.
		        output = new FileOutputStream(file, true);
		        int rd;
				while ((rd = input.read(buff)) != -1) {
					output.write(buff, 0, rd);
					// Cancellation is checked only after each 2048-byte chunk is written; the
					// partial file is left on disk and the result is RESPONSE_USER_CANCEL.
					if (userCanceled) {
						input.close();
						return RESPONSE_USER_CANCEL;
					} else {
						// The percentage comes from the bytes on disk: for example, 51200 of
						// 204800 gives 25. An unknown length (-1) skips the update.
						int total = request.getConnection().getContentLength();
						if (total > 0) {
							setPercent((int)(file.length()*100 / total));
						}
					}
				}
				// The handler's return value becomes the final result; if it throws, the catch
				// below reports NETWORK_EXCEPTION.
				return task.handleDownload(file);
			} catch (Exception e) {
				e.printStackTrace();
				return NETWORK_EXCEPTION;
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			safeDismiss();
			if (task == null) {
				return ;
			}
			// Any non-200 value, whether an HTTP status or one of the 100x codes, takes the
			// failure path.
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
	}

}
