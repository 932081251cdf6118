/*
 * Sends SMS items from the device itself, one mission per valid phone number, and shows progress
 * until every mission has reported back. open first tries the system compose screen when the
 * preference asks for it; otherwise it resets state, checks SEND_SMS permission where needed and
 * calls execute. execute registers sentBroadcastReceiver, builds sentMissions, and hands each
 * message to SmsSender with a one-shot PendingIntent carrying the mission id. Each broadcast goes
 * to handleSendResult, which updates the shared mission list and, once every mission is marked
 * sent, reports a SendSmsResult and dismisses, which unregisters the receiver.
 */
package com.dm.mmc.smsclient;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.entity.SentMission;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SmsSendByLocateTaskDialog extends AsyncTaskDialog {

	private static final String SENT_BROADCAST_ACTION = "com.dm.mmc.smsclient.SmsSendByLocateTaskDialog";
	private static final String ID_KEY = "id";
	private static final int CHECK_PERMISSION_CODE = 31;

	/**
	 * This counter is static and is incremented for every PendingIntent, so intents that differ
	 * only in their id extra get distinct request codes. With the same action and request code,
	 * Android would return the existing PendingIntent with its old extras.
	 */
	private static int BROADCAST_REQUESTCODE = 0;

	private boolean doExecuted;

	private List<SentMission> sentMissions = new ArrayList<>();
	private CommonListFragment.RefreshRequestHandler handler;

	private BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is the one the platform attaches to the sent broadcast, and
			// Activity.RESULT_OK means the send succeeded.
			int id = intent.getIntExtra(ID_KEY, -1);
			int resultCode = getResultCode();
			handleSendResult(id, resultCode);
		}
	};

	public SmsSendByLocateTaskDialog(Activity activity, String title, String content) {
		super(activity, title, content);
	}

	/**
	 * Marks the mission with this id, then recounts the whole list. For example, with missions 0,
	 * 1 and 2 and only id 1 reported, sented is 1 and the dialog shows item 2 of 3. Once all three
	 * are sent, successCount is 3 minus the failures, and reason is the code of the last failed
	 * mission in list order.
	 */
	private void handleSendResult(int id, int resultCode) {
		if (Fusion.isEmpty(sentMissions)) {
			return;
		}
		int missionCount = sentMissions.size();
		int sented = 0;
		int failed = 0;
		List<String> lstFailed = new ArrayList<>();
		int reason = 0;
		for (SentMission sm : sentMissions) {
			int missionId = sm.getId();
			if (id == missionId) {
				sm.setSuccess(resultCode == Activity.RESULT_OK);
				sm.setFailreason(resultCode);
				sm.setSented(true);
			}
			if (sm.isSented()) {
				sented++;
			}
			if (!sm.isSuccess()) {
				failed++;
				reason = sm.getFailreason();
				lstFailed.add(sm.getPhoneNumber());
			}
		}
		if (missionCount == sented) {
			SendSmsResult ssResult = new SendSmsResult();
			ssResult.setFailedNumber(lstFailed);
			ssResult.setReason(reason);
			ssResult.setSuccess(failed == 0);
			ssResult.setSuccessCount(missionCount - failed);
			ssResult.setFailCount(failed);
			handler.onRefreshRequest(ssResult);
			safeDismiss();
		} else {
			setContent(MessageFormat.format("发送第{0}条，共{1}条", sented + 1, missionCount));
		}
	}

	/**
	 * Returns true when the system path is taken. It opens one compose screen per valid number and
	 * reports success at once, with successCount counting items rather than numbers and without
	 * learning whether anything was sent.
	 */
	public static boolean checkSendSmsBySystem(Context context, CommonListFragment.RefreshRequestHandler rrh,
			SendSmsItem... sendSmsItems) {
		if (PreferenceCache.sendSmsBySystem(context)) {
			for (SendSmsItem item : sendSmsItems) {
				for (String phone : item.getPhoneNumber()) {
					if (MMCUtil.IsValidCellPhoneNumber(phone)) {
						Uri uri = Uri.parse("smsto:" + phone);
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
						sendIntent.putExtra("sms_body", item.getContent());
						context.startActivity(sendIntent);
					}
				}
			}
			SendSmsResult ssResult = new SendSmsResult();
			ssResult.setSuccess(true);
			ssResult.setSuccessCount(sendSmsItems.length);
			ssResult.setFailCount(0);
			rrh.onRefreshRequest(ssResult);
			return true;
		}
		return false;
	}

	public void open(final int slotId, CommonListFragment.RefreshRequestHandler rrh, final SendSmsItem... sendSmsItems) {
		if (checkSendSmsBySystem(mActivity, rrh, sendSmsItems)) {
			return;
		}

		// Clearing the missions and doExecuted lets the same dialog be opened again for a new
		// batch.
		handler = rrh;
		sentMissions.clear();
		doExecuted = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !(mActivity instanceof DMFragmentActivity)) {
			execute(slotId, sendSmsItems);
			return;
		}

		((DMFragmentActivity) mActivity)
				.addPermissionCallback(new DMFragmentActivity.OnCheckPermissionCallback() {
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
						execute(slotId, sendSmsItems);
					}
				});
		((DMFragmentActivity) mActivity).checkPermission(CHECK_PERMISSION_CODE,
				Manifest.permission.SEND_SMS);
	}

	private void execute(int slotId, SendSmsItem... sendSmsItems) {
		// Stops a second run for the same open, for example if the permission success callback
		// fires again.
		if (doExecuted) {
			return;
		}
		
		show();

		IntentFilter sentFilter = new IntentFilter(SENT_BROADCAST_ACTION);
		// The receiver is registered before any send so that no result broadcast is missed;
		// dismiss unregisters it.
		getContext().registerReceiver(sentBroadcastReceiver, sentFilter);

		SmsManager sm = SmsManager.getDefault();
		SmsSender smsSender = SmsSender.getInstance(getContext());
		int id = 0;
		for (SendSmsItem item : sendSmsItems) {
			if (item == null) {
				continue;
			}
			for (String phone : item.getPhoneNumber()) {
				if (!MMCUtil.IsValidCellPhoneNumber(phone)) {
					continue;
				}
				SentMission sentMission = new SentMission();
				// Ids run from 0 across all items and count valid numbers only, and they are what
				// the broadcasts carry back.
				sentMission.setId(id++);
				sentMission.setPhoneNumber(phone);
				sentMission.setContent(item.getContent());
				sentMissions.add(sentMission);
			}
		}
		// With no valid numbers nothing is sent, so a failed result with zero counts is reported
		// here and the dialog closes.
		if (sentMissions.isEmpty()) {
			SendSmsResult ssResult = new SendSmsResult();
			ssResult.setFailedNumber(new ArrayList<String>());
			ssResult.setSuccess(false);
			ssResult.setSuccessCount(0);
			ssResult.setFailCount(0);
			handler.onRefreshRequest(ssResult);
			doExecuted = true;
			safeDismiss();
			return;
		}
		for (SentMission mission : sentMissions) {
			Intent sentIntent = new Intent(SENT_BROADCAST_ACTION);
			sentIntent.putExtra(ID_KEY, mission.getId());
			ArrayList<String> divideMessages = sm.divideMessage(mission.getContent());
			ArrayList<PendingIntent> sentIntents = new ArrayList<>();
			for (int i = 0; i < divideMessages.size(); i++) {
				// only the last part reports the send result
				if (i == divideMessages.size() - 1) {
					PendingIntent sitent = PendingIntent.getBroadcast(getContext(), BROADCAST_REQUESTCODE++, sentIntent,
							PendingIntent.FLAG_ONE_SHOT);
					sentIntents.add(sitent);
				} else {
					sentIntents.add(null);
				}
			}
			// An empty number is settled at once as a failure with RESULT_ERROR_NULL_PDU, which
			// still counts toward the sent total.
			String phoneNum = mission.getPhoneNumber();
			if (!TextUtils.isEmpty(phoneNum)) {
				smsSender.sendSms(phoneNum, divideMessages, sentIntents, slotId);
			} else {
				handleSendResult(mission.getId(), SmsManager.RESULT_ERROR_NULL_PDU);
			}
		}
		doExecuted = true;
	}

	@Override
	public void dismiss() {
		getContext().unregisterReceiver(sentBroadcastReceiver);
		super.dismiss();
	}
}
