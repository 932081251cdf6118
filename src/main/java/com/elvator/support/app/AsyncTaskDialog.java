/*
 * A ProgressDialog that runs a caller's IAsyncTask on a worker thread, shows and speaks its
 * progress, and announces the result. open() stores the task, starts ProgressTask and shows the
 * dialog. The task receives the dialog itself, so it can call setPercent or setContent; both post
 * uiTask to refresh the message. Any touch or key release speaks the current status aloud.
 * Cancelling sets userCanceled, cancels the AsyncTask and calls onCanceled, and ProgressTask then
 * skips result reporting. Subclasses share content, mActivity, userCanceled, setPercent and
 * safeDismiss.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.SessionManager;
import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.net.IRC;

import java.util.concurrent.Executors;

public class AsyncTaskDialog extends ProgressDialog implements IRC,
		DialogInterface.OnCancelListener {

	public final Activity mActivity;
	
	private ProgressTask progressTask;

	private IAsyncTask task;

	protected String content;

	public AsyncTaskDialog(Activity activity, String title, String content) {
		super(activity);
		this.mActivity =activity;
		this.content = content;
		setTitle(title);
		setMessage(content);
		setCanceledOnTouchOutside(false);
		// Cancelable, so the back key reaches onCancel through the listener registered on the next
		// line.
		setCancelable(true);
		setOnCancelListener(this);
	}

	/**
	 * A value of 0 hides the progress part of the message and of the speech.
	 */
	private int percent = 0;

	/**
	 * Set by onCancel and read by the result handlers of this class and its subclasses.
	 */
	boolean userCanceled = false;

	/**
	 * Bound to the thread that constructs the dialog, so uiTask's setMessage runs there even when
	 * setPercent is called from a worker thread.
	 */
	private Handler handler = new Handler();
	/**
	 * For content "X" and percent 40, the message becomes "正在X,进度:40%".
	 */
	private Runnable uiTask = new Runnable() {
		@Override
		public void run() {
			if (content != null) {
				if (percent > 0) {
					setMessage("正在"+content + ",进度:" + percent + "%");
				} else {
					setMessage("正在"+content);
				}
			}
		}
	};

	public static void open(Activity context, String title, String content,
			IAsyncTask task) {
		AsyncTaskDialog dialog = new AsyncTaskDialog(context, title, content);
		dialog.open("",task);
	}

	private void speakContent() {
		if (content != null) {
			if (percent > 0) {
				SessionManager.getInstance().speakNow("正在"+content + ",进度:" + percent + "%");
			} else {
				SessionManager.getInstance().speakNow("正在"+content);
			}
		}
	}

	/**
	 * Every key release and every touch repeats the current status aloud before normal handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		speakContent();
		return super.onKeyUp(keyCode, event);
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		speakContent();
		return super.dispatchTouchEvent(ev);
	}

	public void open(String parameters, IAsyncTask task) {
		progressTask = new ProgressTask();
		this.task = task;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			progressTask.executeOnExecutor(
					Executors.newCachedThreadPool(), new String[] { parameters });
		} else {
			progressTask.execute(new String[] { parameters });
		}
		show();
		Fusion.syncTTS("正在"+content);
	}

	public class ProgressTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if (task != null) {
				// The task receives this dialog so it can report progress and change content while
				// it runs.
				return task.doInBackground(AsyncTaskDialog.this);
			}
			// Without a task, -1 is returned, and onPostExecute then reports nothing.
			return -1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] != null) {
				setPercent(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (userCanceled) {
				return;
			}
			if (task != null) {
				if (result == 200) {
					if (!task.onSuccess()) {
						final String message = content + "成功"; 
						Fusion.syncForceTTS(message);
						SingtonSettings.toastShow(mActivity, message);
					}
				} else {
					// Unlike the subclasses' onFail(), this callback receives the result code.
					if (!task.onFail(result)) {
						final String message = content+"失败";
						Fusion.syncForceTTS(message);
						SingtonSettings.toastShow(mActivity,message);
					}
				}
			}
			// This dialog dismisses after reporting, whereas the post, download and upload tasks
			// dismiss before their callbacks.
			safeDismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		userCanceled = true;
		if (progressTask != null && !progressTask.isCancelled()) {
			// Passing true also interrupts the worker thread running doInBackground.
			progressTask.cancel(true);
		}
		if (task != null) {
			task.onCanceled();
		}
	}

	/**
	 * Callable from any thread; the screen update is posted through the handler.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
		handler.post(uiTask);
	}

	public void setContent(String message) {
		this.content = message;
		handler.post(uiTask);
	}
	
	/**
	 * Goes through runOnUiThread so worker threads can call it; an exception from dismiss, such as
	 * one thrown when the window is already gone, is only printed.
	 */
	public void safeDismiss() {
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
