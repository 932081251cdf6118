/*
 * Runs one HTTP POST or GET on a worker thread behind a non-cancelable progress dialog and passes
 * the response body to an IAsyncPostTask. The headers map is shared state: it is sent as form
 * fields for POST, as URL query parameters for GET, and logged by doRequst. request() and
 * requestGet() store the task, build the request, start WebRequestTask and show the dialog.
 * onPostExecute turns the result into a spoken and toast message. Subclasses reuse headers,
 * doRequst, getPostError and the 100x result codes.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncPostDialog extends AsyncTaskDialog {
	
	/**
	 * Only controls the in-progress prompt spoken at start; the result messages are not affected
	 * by it.
	 */
	private boolean prompt = true;
	public AsyncPostDialog(Activity activity, String title, String content) {
		super(activity, title, content);
		// Overrides the parent's setCancelable(true), so the back key does not cancel the dialog
		// or reach onCancel.
		this.setCancelable(false);
	}
	
	/**
	 * Filled through setHeader, where a repeated key replaces the earlier value; it is read only
	 * when a request is sent.
	 */
	final Map<String,String> headers = new HashMap<String,String>();
	
	public void setHeader(String key,String value) {
		this.headers.put(key, value);
	}

	
	public void request(String url, IAsyncPostTask task) {
		this.task = task;
		// The headers are not attached here; doInBackground adds them as form fields.
		HttpRequest request = HttpRequest.post(url);
		WebRequestTask action = new WebRequestTask(request);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			action.executeOnExecutor(Executors.newCachedThreadPool(), new String[] { url });
		} else {
			action.execute(new String[] { url });
		}
		show();
		if (!Fusion.isEmpty(content) && prompt) {
			Fusion.syncTTS("正在"+content);
		}
	}
	
	/**
	 * Same flow as request(), but the headers map is sent as URL query parameters.
	 */
	public void requestGet(String url,IAsyncPostTask task) {
		this.task = task;
		// The headers are encoded into the URL at this call, so setHeader calls made afterwards do
		// not reach this request.
		HttpRequest request = HttpRequest.get(url, headers, true);
		WebRequestTask action = new WebRequestTask(request);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			action.executeOnExecutor(Executors.newCachedThreadPool(), new String[] { url });
		} else {
			action.execute(new String[] { url });
		}
		show();
		if (!Fusion.isEmpty(content) && prompt) {
			Fusion.syncTTS("正在"+content);
		}
	}

	/**
	 * These codes are all above the HTTP status range, so a single result integer can carry either
	 * a status from doRequst or one of these.
	 */
	public final static int HANDLE_EXCEPTION = 1000;
	public final static int NETWORK_EXCEPTION = 1001;
	public final static int RESPONSE_EXCEPTION = 1002;
	public final static int RESPONSE_NO_TASK = 1003;
	public final static int RESPONSE_USER_CANCEL = 1004;
	
	
	/**
	 * For example, 1001 gives the connect/timeout text. RESPONSE_NO_TASK, any HTTP status such as
	 * 404, and any other value fall through to the generic message.
	 */
	protected String getPostError(int result) {
		switch (result) {
		case HANDLE_EXCEPTION:
			return "和服务器通讯时发生异常";
		case NETWORK_EXCEPTION:
			return "无法连接服务器,或者服务器返回超时";
		case RESPONSE_EXCEPTION:
			return "服务器返回数据格式错误";
		case RESPONSE_USER_CANCEL:
			return "用户取消";
		}
		return "网络请求失败";
	}

	private IAsyncPostTask task;
	/**
	 * Used for both the connect and the read timeout in WebRequestTask; it is protected so that
	 * subclasses can change it.
	 */
	protected int requestTimeOut = 10000;
	public static final int REQUEST_TIMTOUT = 10000;
	public static final int READ_TIMTOUT = 15000;
	
	public class WebRequestTask extends AsyncTask<String, Integer, Integer> {

		private final HttpRequest request;
		
		public WebRequestTask(HttpRequest request) {
			this.request = request;
		}
		
		@Override
		protected Integer doInBackground(String... parmas) {
	    	try {
				request.connectTimeout(requestTimeOut);
				request.readTimeout(requestTimeOut);
				// A GET already carries the headers in its URL, so they are added as a form only
				// for other methods.
				if (!HttpRequest.METHOD_GET.equals(request.method())) {
					request.form(headers);
				}
				int code = doRequst(request);
				if (code == 200) {
					String response = request.body();
			        if (response == null) {
			            return RESPONSE_EXCEPTION;
			        }
					// The handler's return value becomes the result; if it throws, the catch
					// reports NETWORK_EXCEPTION.
					return task.handleResponse(response);
				} else {
					return code;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return NETWORK_EXCEPTION;
			} 
		}

		@Override
		protected void onPostExecute(Integer result) {
			// When the user has cancelled, the method returns before safeDismiss and before any
			// callback.
			if (userCanceled) {
				return ;
			}
			safeDismiss();
			if (task == null) {
				return ;
			}
			if (result == 200) {
				if(!task.onSuccess()) {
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

	/**
	 * Calling request.ok() sends the request and reads the status; a non-OK status is returned as
	 * is, and OK is normalised to 200. Response headers are logged only on success.
	 */
	protected int doRequst(HttpRequest request) throws HttpRequest.HttpRequestException {
		Log.d("[网络]请求URL  "+request.getConnection().getURL().toString());
		printHeaders(headers);
		if (!request.ok()) {
			return request.code();
		}
		printResponseHeader(request);
		return 200;
	}

	
	void printHeaders(final Map<String, String> headers) {
		for(Map.Entry<String, String> entry:headers.entrySet()){
			Log.d("[网络]HEAD  "+entry.getKey()+":"+entry.getValue());
		}
	}

	void printResponseHeader(HttpRequest request) {
		Map<String, List<String>> headers = request.headers();
		for(Map.Entry<String, List<String>> e:headers.entrySet()){
			String key = e.getKey();
			for(String value:e.getValue()){
				Log.d("[网络]HEAD  "+key+":"+value);
			}
		}
	}
	// 当返回消息为FINSHED时不在播报
	public static interface IAsyncPostTask {
		/**
		 * These name the values that onSuccess and onFail return: FINSHED is true and CONTINUE is
		 * false.
		 */
		public static final boolean FINSHED = true;
		public static final boolean CONTINUE = false;

		public int handleResponse(String response) throws Exception;

		public boolean onSuccess();
		
		public boolean onFail();
	}
	
	/**
	 * Accepts any body as success and leaves both announcements to the dialog.
	 */
	public static class DefaultAsyncPostTask implements IAsyncPostTask {

		@Override
		public int handleResponse(String response) throws Exception {
			return 200;
		}

		@Override
		public boolean onSuccess() {
			return false;
		}

		@Override
		public boolean onFail() {
			return false;
		}
	}

	public boolean isPrompt() {
		return prompt;
	}

	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}

}
