/*
 * Sends a batch of SMS items through the server linkage and shows a progress dialog while the send
 * runs. open stores the handler and items, then either calls execute directly or first asks the
 * activity for SEND_SMS permission and calls it from the success callback. execute starts
 * ProgressTask, which connects, sends the items as JSON and polls the linkage for progress, and
 * its onPostExecute reports a SendSmsResult to the handler. userCanceled is shared between the UI
 * thread and the worker loop, so cancelling the dialog ends polling.
 */
package com.dm.mmc.smsclient;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SmsLinkageTaskDialog extends AsyncTaskDialog {
	/**
	 * These codes are returned by the task and become the failure reason in SendSmsResult; 200 is
	 * the success code.
	 */
	public static final int REQUEST_FAIL = 6;
	public static final int CONNECT_FAIL = 5;
	private CommonListFragment.RefreshRequestHandler handler;
	private static final int CHECK_PERMISSION_CODE = 31;

	private boolean userCanceled = false;

	private final SmsLinkageShort smsLinkageShort;
	private ProgressTask progressTask;
	private SendSmsItem[] sendSmsItems = null;
	
	public SmsLinkageTaskDialog(Activity activity, String title, String content) {
		super(activity, title, content);
		int bossId = MemCache.getBossId();
		int storeId = PreferenceCache.getCurrentStoreId(activity);
		smsLinkageShort = new SmsLinkageShort(bossId, storeId);
	}

	public void open(CommonListFragment.RefreshRequestHandler handler, SendSmsItem... sendSmsItems) {
		this.handler = handler;
		this.sendSmsItems = sendSmsItems;

		// Below API 23, permissions are granted at install time, and only DMFragmentActivity
		// offers the permission check, so in both cases the send starts at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !(mActivity instanceof DMFragmentActivity)) {
			execute();
			return;
		}

		((DMFragmentActivity) mActivity)
				.addPermissionCallback(new DMFragmentActivity.OnCheckPermissionCallback() {

					// Both callbacks ignore other request codes. A denial only shows a toast and
					// never calls the handler.
					@Override
					public void checkFailed(int requestCode) {
						if (requestCode != CHECK_PERMISSION_CODE) {
							return;
						}
						Toast.makeText(mActivity, "无法发送短信！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void checkSuccess(int requestCode) {
						if (requestCode != CHECK_PERMISSION_CODE) {
							return;
						}
						execute();
					}
				});
		((DMFragmentActivity) mActivity).checkPermission(CHECK_PERMISSION_CODE,
				Manifest.permission.SEND_SMS);
	}

	private void execute() {
		progressTask = new ProgressTask();
		progressTask.execute(sendSmsItems);
		show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		userCanceled = true;
		if (progressTask != null && !progressTask.isCancelled()) {
			progressTask.cancel(true);
		}
	}

	public class ProgressTask extends AsyncTask<SendSmsItem, Integer, Integer> {

		@Override
		protected Integer doInBackground(SendSmsItem... params) {
			try {
				if (!smsLinkageShort.connect()) {
					return CONNECT_FAIL;
				}

				String data = JSON.toJSONString(params);
				if (!smsLinkageShort.sendClientSMSSendRequest(data)) {
					return REQUEST_FAIL;
				}

				// Polls every 500 ms until the linkage reports it is finished or the user cancels.
				// An interrupt is only printed and the loop goes on, and progress is published
				// after each sleep.
				while (!smsLinkageShort.isFinish() && !userCanceled) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					publishProgress(smsLinkageShort.getSented(), smsLinkageShort.getCount());
				}
				if (smsLinkageShort.isSuccess()) {
					return 200;
				} else {
					return REQUEST_FAIL;
				}
			} finally {
				// This runs on every return path, including a failed connect, so the session is
				// closed each time.
				smsLinkageShort.sessionClose();
			}
		}

		@Override
		protected void onCancelled() {
			userCanceled = true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int sented = values[0];
			int count = values[1];
			// Shows the item being sent next, so sented 2 of count 5 displays item 3 of 5. The
			// text stays unchanged until the first send is reported.
			if (sented > 0) {
				setContent(MessageFormat.format("发送第{0}条，共{1}条", sented + 1, count));
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 200) {
				SendSmsResult ssResult = JSON.parseObject(smsLinkageShort.getResult(), SendSmsResult.class);
				handler.onRefreshRequest(ssResult);
			} else {
				// On failure, every phone number of every non-null item is listed as failed, with
				// zero successes and the task's code (5 or 6) as the reason.
				SendSmsResult ssResult = new SendSmsResult();
				List<String> failList = new ArrayList<>();
				for (int i = 0; i < sendSmsItems.length; i++) {
					SendSmsItem item = sendSmsItems[i];
					if (item == null) {
						continue;
					}
					failList.addAll(item.getPhoneNumber());
				}
				ssResult.setFailedNumber(failList);
				ssResult.setFailCount(failList.size());
				ssResult.setReason(result);
				ssResult.setSuccess(false);
				ssResult.setSuccessCount(0);
				handler.onRefreshRequest(ssResult);
			}
			safeDismiss();
		}

	}

}
