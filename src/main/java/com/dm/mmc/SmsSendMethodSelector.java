/*
 * Shows a list of the SMS send methods this device and user can use, and then sends the chosen
 * text to the selected customers. Which methods appear depends on the role, the SMS-sender
 * preference and the SIM card state. A click closes the list. For cloud sending, it checks the
 * text and builds a prompt in cloudyPromptStr, which sendSmsConfirm then reads. sendSmsConfirm
 * checks the cloud quota and asks for confirmation before calling MMCUtil.sendSms. smsSendHandler
 * reports the outcome and passes it on to the handler given to the constructor.
 */
package com.dm.mmc;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.smsservice.PreferenceListFragment;
import com.dm.mmc.smsservice.SlotNetworkOperater;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.enumerate.Role;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SmsSendMethodSelector extends CommonListFragment {
	/**
	 * These IDs become the list item command IDs. The slot values 0, 1 and -1 are also passed to
	 * SlotNetworkOperater.getSimState as slot arguments.
	 */
	public final static int SEND_BY_SLOT0 = 0;
	public final static int SEND_BY_SLOT1 = 1;
	public final static int SEND_BY_LOCATE = -1;
	public final static int SEND_BY_REMOTE = 2;
	public final static int SEND_BY_CLOUD = 3;
	private final String promptStr;
	private final String text;
	private final List<Customer> customersSelected;
	/**
	 * Set only in the cloud branch of onCmdItemClicked, just before sendSmsConfirm reads it for
	 * the dialog.
	 */
	private String cloudyPromptStr;
	/**
	 * Receives the SendSmsResult from MMCUtil.sendSms. On success it shows a dialog and leaves the
	 * screen. On failure the total is fail plus success, so 3 sent and 2 failed is reported as 5
	 * in all.
	 */
	private final RefreshRequestHandler smsSendHandler = new RefreshRequestHandler() {
		@Override
		public void onRefreshRequest(Object object) {
			SendSmsResult result = (SendSmsResult) object;
			if (result.isSuccess()) {
				ConfirmDialog.open(mActivity, "短信发送成功！", "", (v) -> {
				});
				mActivity.back();
			} else {
				String s = MessageFormat.format("总共发送{0}条，成功{1}条，失败{2}条，失败原因:{3}!",
						result.getFailCount() + result.getSuccessCount(), result.getSuccessCount(),
						result.getFailCount(), SmsSender.getFailDes(result.getReason()));
				ConfirmDialog.open(mActivity, s, (v) -> {
				});
			}
			// The outer handler gets the result whether the send succeeded or failed.
			if (handler != null) {
				handler.onRefreshRequest(result);
			}
		}
	};

	public SmsSendMethodSelector(CommonListActivity activity, String promptStr, String text,
			List<Customer> customersSelected, RefreshRequestHandler handler) {
		super(activity, handler);
		this.promptStr = promptStr;
		this.text = text;
		this.customersSelected = customersSelected;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		PreferenceListFragment preference = PreferenceListFragment.getInstance(mActivity);
		// Cloud sending is hidden only for an employee while the SMS sender is enabled.
		if (MemCache.getRole() != Role.EMPLOYEE || !preference.isSmsSenderEnable()) {
			listModel.add(new MmcListItem(SEND_BY_CLOUD, mActivity.getString(R.string.smssendbycloud)));
		}
		// Remote sending is hidden only for a boss while the SMS sender is enabled, so with the
		// sender disabled both cloud and remote show.
		if (MemCache.getRole() != Role.BOSS || !preference.isSmsSenderEnable()) {
			listModel.add(new MmcListItem(SEND_BY_REMOTE, mActivity.getString(R.string.smssendbyremote)));
		}
		// Both checks must report a multi-SIM device before each ready slot is listed. Otherwise
		// the single SIM is checked with slot -1.
		if (SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {
			if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, SEND_BY_SLOT0)) {
				listModel.add(new MmcListItem(SEND_BY_SLOT0, SlotNetworkOperater.getNetworkOperateName(mActivity, SEND_BY_SLOT0)
						+ mActivity.getString(R.string.smssendbyslot0)));
			}
			if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, SEND_BY_SLOT1)) {
				listModel.add(new MmcListItem(SEND_BY_SLOT1, SlotNetworkOperater.getNetworkOperateName(mActivity, SEND_BY_SLOT1)
						+ mActivity.getString(R.string.smssendbyslot1)));
			}
		} else if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, SEND_BY_LOCATE)) {
			listModel.add(new MmcListItem(SEND_BY_LOCATE, mActivity.getString(R.string.smssendbylocate)));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// The list closes before any validation, so a rejected cloud message still leaves the
		// selector closed.
		mActivity.back();

		if (item.cmdStrId == SEND_BY_CLOUD) {
			int length = this.text.length();
			// Text of 15 characters or fewer is refused, so exactly 15 fails and 16 passes.
			if (length <= 15) {
				ConfirmDialog.open(mActivity, "按照相关规定，云服务短信内容必须大于15个字符！", "", (v) -> {
				});
				return;
			}
			if (this.text.contains("测试") || this.text.contains("调试") || this.text.contains("按摩")) {
				ConfirmDialog.open(mActivity, "按照相关规定，云服务短信内容中不能带测试、调试或按摩字样！", "", (v) -> {
				});
				return;
			}
			length += 12;// 加上签名和退订描述的长度
			int smsNumber = MMCUtil.GetSmsNmber(length);
			// With one recipient the prompt leaves out the member count.
			if (this.customersSelected.size() == 1) {
				this.cloudyPromptStr = MessageFormat.format(
						"按照相关规定，云服务短信会自动加上签名和退订描述，短信字数小于等于70字，按照1条短信计算，短信字数大于70字，视为长短信，按照67字每条计算，本次短信会分成{0}条短信发送，您确定要发送吗?",
						smsNumber);
			} else {
				this.cloudyPromptStr = MessageFormat.format(
						"按照相关规定，云服务短信会自动加上签名和退订描述，短信字数小于等于70字，按照1条短信计算，短信字数大于70字，视为长短信，按照67字每条计算，本次短信会分成{0}条短信发送，您确定要给{1}个会员发送短信吗？",
						smsNumber, this.customersSelected.size());
			}
			sendSmsConfirm(this.text, item.cmdStrId);
		} else {
			sendSmsConfirm(this.text, item.cmdStrId);
		}
	}

	private void sendSmsConfirm(final String text, final int sendmethod) {
		if (sendmethod == SmsSendMethodSelector.SEND_BY_CLOUD) {
			// The quota counts only distinct, non-empty, valid cell numbers, so duplicate
			// customers are not charged twice.
			Set<String> telSet = new HashSet<>();
			for (Customer customer : this.customersSelected) {
				if (!TextUtils.isEmpty(customer.getTel()) && MMCUtil.IsValidCellPhoneNumber(customer.getTel())) {
					telSet.add(customer.getTel());
				}
			}
			// Per-message count times recipients: for example, 2 parts to 3 numbers needs 6.
			int smsNumber = MMCUtil.GetSmsNmber(text.length() + 12) * telSet.size();
			int leftSms = MemCache.getLoginResponse().getLeftSms();
			// A quota exactly equal to the need is allowed through.
			if (leftSms < smsNumber) {
				MMCUtil.syncForcePrompt(String.format(Locale.CHINA, "云短信剩余%d条，此次发送需要%d条，配额不足无法发送！", leftSms, smsNumber));
				return;
			}
		}
		ConfirmDialog.open(mActivity, sendmethod == SEND_BY_CLOUD ? this.cloudyPromptStr : this.promptStr,
				(v) -> {
					if (v) {
						// The send list takes every selected customer's number as stored, without
						// the filtering used for the quota.
						List<String> telList = new ArrayList<>();
						for (Customer customer : this.customersSelected) {
							telList.add(customer.getTel());
						}
						SendSmsItem item = new SendSmsItem();
						item.setContent(text);
						item.setPhoneNumber(telList);
						MMCUtil.sendSms(mActivity, sendmethod, smsSendHandler, item);
					}
				});
	}

	@Override
	public String getPromptText() {
		return "短信发送方式选择界面";
	}
}
