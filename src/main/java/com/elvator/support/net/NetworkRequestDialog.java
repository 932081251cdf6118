/*
 * Shows a non-cancellable progress dialog while a POST request or a file upload runs on an
 * AsyncTask, speaking progress and results through text-to-speech. request() or upload() stores
 * the callback, starts the task and shows the dialog; the task first asks the callback's prepare
 * and replace, where any value other than -200 skips the network and becomes the result. Both
 * tasks read the shared headers map as request fields, so setHeader must be called before
 * starting. onPostExecute dismisses the dialog and treats only 200 as success, letting the
 * callback return true to suppress the spoken message.
 */
package com.elvator.support.net;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * 网络请求进度对话框，再对话框提示期间用户无法进行操作
 * 
 *
 */
public class NetworkRequestDialog extends ProgressDialog implements DialogInterface.OnCancelListener {

	/** 对话框的标题，默认为请稍候 */
	public final static String TITLE = "请稍候";
	/** 网络请求连接超时 */
	public final static int REQUEST_TIMTOUT = 10000;		
	/** 读取结果超时 */
	public final static int READ_TIMTOUT = 15000;
	
	
	private final String mOnPromptText;
	

	
	
	
	/**
	 * When true, result messages go through syncForceTTS instead of syncTTS.
	 */
	private boolean reportResult = false;

	public boolean isReportResult() {
		return reportResult;
	}

	public void setReportResult(boolean reportResult) {
		this.reportResult = reportResult;
	}

	/**
	 * Despite the name, these pairs are sent as multipart parts on upload and as form fields on
	 * request, not as HTTP headers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}
	
	/**
	 * Without a callback every body is accepted; returning false makes WebRequestTask report 1000
	 * instead of the HTTP code.
	 */
	public boolean handleResponse(String body) throws Exception {
		if (callback != null) {
			return callback.handleResponse(body);
		}
		return true;
	}
	
	public boolean handleDownload (File file) {
		if (callback != null) {
			return callback.handleDownload(file);
		}
		return true;
	}

	
	
	public class WebUploadTask extends AsyncTask<String, Integer, Integer> implements HttpRequest.UploadProgress {

		File mUploadFile;
		
		public WebUploadTask(File uploadFile) {
			this.mUploadFile = uploadFile;
		}

		
		@Override
		protected void onPreExecute() {
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("[网络]请求返回 " + result);
			dismiss();
			// With no callback the upload result is only logged; nothing is spoken.
			if (callback != null) {
				if (result == 200) {
					if (!callback.onSuccess()) {
						Fusion.syncTTS(mOnPromptText+ "成功");
					}
				} else {
					if (!callback.onFail()) {
						Fusion.syncTTS(mOnPromptText + "失败,服务暂时不可用,请检查网络连接,或者稍候再试");
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {

			if (callback != null) {
				int result = callback.prepare(NetworkRequestDialog.this);
				// -200 is the sentinel for "continue"; any other value skips the upload and is
				// passed straight to onPostExecute.
				if (result != -200) {
					return result;
				}
				result = callback.replace();
				if (result != -200) {
					return result;
				}
			}

			try {
				HttpRequest r = HttpRequest.post(params[0]);
				r.connectTimeout(REQUEST_TIMTOUT);
				r.readTimeout(READ_TIMTOUT);
				for (Map.Entry<String, String> header : headers.entrySet()) {
					r.part(header.getKey(), header.getValue());
				}
				printHeaders(headers);
				
				// Sends the file length as a SIZE part ahead of the file part.
				r.part("SIZE", mUploadFile.length());
				
				// Registered before the file part is added so onUpload is called while the file
				// streams.
				r.progress(this);
				r.part("file", mUploadFile.getName(), mUploadFile);
				
				Log.d("[网络上传]");
				
				// 返回结果
				return r.code();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after an exception; 1000 is not 200, so the callback's onFail path
			// runs.
			return 1000;
		}

		@Override
		public void onUpload(long uploaded, long total) {
			// Percent is computed in long before the int cast, e.g. 512 of 2048 bytes gives
			// 51200/2048 = 25.
			int percent = (int)(uploaded*100/total);
			SessionManager.getInstance().speakNow("上传进度 ：百分之" + percent);
		}
	}
	
	
	public class WebRequestTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("[网络]请求返回 " + result);
			dismiss();
			if (callback != null) {
				if (result == 200) {
					if (!callback.onSuccess()) {
						if (reportResult) {
							Fusion.syncForceTTS(mOnPromptText+ "成功");
						} else {
							Fusion.syncTTS(mOnPromptText+ "成功");
						}
					}
				} else {
					if (!callback.onFail()) {
						String prompt = mOnPromptText + "失败";
						// A negative network type adds the check-connection hint to the failure
						// message; with a working network only the bare failure is spoken.
						if (Fusion.getNetworkType(getContext()) < 0) {
							prompt += ",请检查网络连接,或者稍候再试";
						}
						if (reportResult) {
							Fusion.syncForceTTS(prompt);
						} else {
							Fusion.syncTTS(prompt);
						}
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (callback != null) {
				int result = callback.prepare(NetworkRequestDialog.this);
				if (result != -200) {
					return result;
				}
				result = callback.replace();
				if (result != -200) {
					return result;
				}
			}
			
			try {
				// 填写参数
				HttpRequest r = HttpRequest.post(params[0]);
				r.connectTimeout(REQUEST_TIMTOUT);
				r.readTimeout(READ_TIMTOUT);
				
				// 以表单形式提交参数
				r.form(headers);
				
				
				Log.d("[网络]请求URL  " + params[0]);
				printHeaders(headers);
				
				// 请求成功
				if (r.ok()) {
					Map<String, List<String>> headerMap = r.headers();
					printReponseHeader(headerMap);

					
					// 获取响应
					String body = r.body();
					if (body == null) {
						// 1002 marks a missing body, 1000 a body the callback rejected, and 1001
						// an exception; none equals 200, so all take the failure path.
						return 1002;
					} else {
						Log.d("[网络]POST BODY " + body);
						if (!NetworkRequestDialog.this.handleResponse(body)) {
							return 1000;
						}
					}
				} else {
					Log.d("[网络]  " + r + "  " + r.code());
				}
				
				// 返回结果
				return r.code();
				
			} catch (HttpRequest.HttpRequestException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return 1001;
		}
		
	}

	
	

	protected INetworkRequestListener callback = null;

	public NetworkRequestDialog(Context context, String prompt, String onPromptText, String onPostText) {
		super(context);
		setTitle(TITLE);
		setMessage(prompt);
		setCanceledOnTouchOutside(false);
		// Together with setCanceledOnTouchOutside(false), the user cannot close the dialog; only
		// dismiss() from onPostExecute removes it.
		setCancelable(false);
		// The spoken "in progress" and result text reuse prompt, so the dialog message and speech
		// stay the same.
		this.mOnPromptText = prompt;
		setOnCancelListener(this);
	}

	public NetworkRequestDialog(Context context, int prompt, int onPromptText, int onPostText) {
		this(context, context.getString(prompt), context.getString(onPromptText), context.getString(onPostText));
	}

	public NetworkRequestDialog(Context context, int prompt) {
		this(context, context.getString(prompt), context.getString(prompt), context.getString(prompt));
	}

	public NetworkRequestDialog(Context context, String prompt) {
		this(context, prompt, prompt, prompt);
	}

	
	
	/**
	 * Each touch or key release while the dialog is up repeats the in-progress announcement
	 * instead of acting on the screen below.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mOnPromptText != null) {
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mOnPromptText != null) {
			SessionManager.getInstance().speakNow("正在" + mOnPromptText);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void dismiss() {
		// The exception from the window teardown is logged instead of escaping onPostExecute.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@SuppressLint("NewApi")
	public void request(String url, final INetworkRequestListener callback) { 
		// Stored on the dialog, so a second request on the same dialog replaces the callback the
		// first task will read.
		this.callback = callback;
		
		// From API 14 the task runs on its own cached thread pool, so it is not queued behind
		// other AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new WebRequestTask().executeOnExecutor(Executors.newCachedThreadPool(), url);
		} else {
			new WebRequestTask().execute(url);
		}
		
		show();
	}
	
	public void upload(String url, File uploadFile, final INetworkRequestListener callback) { 
		this.callback = callback;
		// Uses plain execute(), which on API 11 and later runs serially with other AsyncTasks.
		new WebUploadTask(uploadFile).execute(url);
		show();
	}



	private void printHeaders(Map<String, String> headers) {
		Iterator<Map.Entry<String, String>> itr = headers.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
		}
	}

	/**
	 * Logs every value of a repeated response header on its own line.
	 */
	private void printReponseHeader(Map<String, List<String>> headerMap) {
		Set<Map.Entry<String, List<String>>> entrySet = headerMap.entrySet();
		for (Map.Entry<String, List<String>> entry : entrySet) {
			String headerName = entry.getKey();
			List<String> headerValues = entry.getValue();
			for (String curVal : headerValues) {
				Log.d("[网络]HEAD  " + headerName + ":" + curVal);
			}
		}
	}
}
