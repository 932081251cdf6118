/*
 * Charges a member card through the server and then runs the follow-up steps in a fixed chain. The
 * caller fills the payment, activity, debt, recommender, term and remark fields through the
 * setters, then calls doAction, which turns them into request headers and posts to one of two
 * charge endpoints. On success handleRechargeSuccess copies the returned balances into the
 * customer, speaks or shows the result and prints a ticket. The print callback then decides
 * whether to send a reminder SMS, offer checkout or just refresh. SMS goes by cloud, remote
 * linkage or a local SIM, and failures open a retry screen created once per action.
 */
package com.dm.mmc.action;

import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.SMSDataResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.SmsSettingsListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageManualSelector;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.query.consume.ConsumeManagerListFragment;
import com.dm.mmc.smsclient.SmsLinkageTaskDialog;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mmc.smsservice.SlotNetworkOperater;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.SMSLog;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.ReChargeType;
import com.dm.support.SpeakerUtil;
import com.dm.support.okhttp.model.NotificationModel;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.fragment.mmc.MultiPaymentSelectFragment;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReChargeAction extends CustomerAction{
	/**
	 * Single payment method; when it is null, multiPaymentData supplies the payment name and
	 * headers instead.
	 */
	private Payment payment;
	private ChargeActivity chargeActivity;
	/**
	 * Sent as the "points" header only for NORMAL cards whose grade is pointable while both points
	 * switches are on.
	 */
	private int points;
	/**
	 * Server log id of this recharge, set in handleRechargeSuccess; the cloud SMS retry and the
	 * linkage print selector read it, so they only carry a real id after a successful charge.
	 */
	private int rechargeId;
	private MultiPaymentSelectFragment.MultiPaymentData multiPaymentData;
	private boolean fromCustomerOperate = false;
	private CustomerTerm termType;
	private long term;
	private List<Employee> recommenders = null;
	/**
	 * When positive, the request carries realpay = charge value minus this debt, e.g. a 500 charge
	 * with 100 owed sends realpay 400.
	 */
	private float owemoney = 0;
	private float commission;
	/**
	 * Created at the first SMS failure and reused afterwards, so repeated failures don't stack
	 * retry screens; later successes close it through onSendResult.
	 */
	private CheckOutSmsListFragment mCheckOutSmsListFragment;
	/**
	 * Recharge SMS policy read in doAction: 0 sends automatically, 2 skips sending, any other
	 * value asks the operator.
	 */
	private int sendSmsOption = 0;
	/**
	 * SMS channel read in doAction: 1 means cloud, 2 means remote linkage, anything else the local
	 * SIM, unless system sending is configured.
	 */
	private int sendMethod = 0;
	private String sqbOrderSn;
	public static boolean isSendConsumeSms = false;
	/**
	 * Activity used for every dialog and navigation step after the charge, separate from the
	 * activity passed to doAction.
	 */
	private final CommonListActivity mActivity;

	public ReChargeAction(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler handler) {
		super(handler);
		this.mActivity = mActivity;
	}

	public void setSqbOrderSn(String sqbOrderSn) {
		this.sqbOrderSn = sqbOrderSn;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public void setChargeActivity(ChargeActivity chargeActivity) {
		this.chargeActivity = chargeActivity;
	}

	public void setPayment(Payment payment){
		this.payment = payment;
	}
	
	public String getCustomerName(){
		return customer.getName();
	}
	
	public void setFromCustomerOperate(boolean from){
		this.fromCustomerOperate = from;
	}
	
	public float getChargeValue(){
		return chargeActivity.getChargeValue();
	}
	
	public float getAddValue(){
		return chargeActivity.getAddValue();
	}
	
	/**
	 * Returns the single payment's name, else a text built from the major payment and, when
	 * present, the secondary one, e.g. major cash 300 and card 200 gives
	 * "主支付方式：cash支付300元，次支付方式：card支付200元" with amounts as MMCUtil.getFloatToStr renders them; null
	 * when neither is set.
	 */
	public String getPaymentName(){
		if(payment!=null){
			return payment.getName();
		}else if(multiPaymentData!=null){
			StringBuilder sb = new StringBuilder();
			// The major and secondary labels and the second part appear only when a secondary id
			// exists and the secondary amount is positive.
			if(multiPaymentData.secondaryPaymentId != 0 && multiPaymentData.secondaryPaymentMoney > 0){
				sb.append("主支付方式：");
			}
			sb.append(multiPaymentData.majorPaymentName);
			sb.append("支付");
			sb.append(MMCUtil.getFloatToStr(multiPaymentData.majorPaymentMoney));
			sb.append("元");
			
			if(multiPaymentData.secondaryPaymentId != 0 && multiPaymentData.secondaryPaymentMoney > 0){
				sb.append("，次支付方式：");
				sb.append(multiPaymentData.secondaryPaymentName);
				sb.append("支付");
				sb.append(MMCUtil.getFloatToStr(multiPaymentData.secondaryPaymentMoney));
				sb.append("元");
			}
			return sb.toString();
		}else{
			return null;
		}
	}

	public CustomerTerm getTermType() {
		return termType;
	}

	public void setTermType(CustomerTerm termType) {
		this.termType = termType;
	}

	public long getTerm() {
		return term;
	}

	public void setTerm(long term) {
		this.term = term;
	}

	public void setRecommender(List<Employee> recommenders){
		this.recommenders = recommenders;
	}

	public void setOweMoney(float owemoney){
		this.owemoney = owemoney;
	}

	public float getOweMoney(){
		return this.owemoney;
	}

	public void setCommission(float commission){
		this.commission = commission;
	}
	
	private String remark;
	public void setRemark(String remark){
		this.remark = remark;
	}

	public void setMultiPaymentData(MultiPaymentSelectFragment.MultiPaymentData data) {
		this.multiPaymentData = data;
	}
	
	/**
	 * Builds the charge request from the configured fields and posts it; all later steps start
	 * from the success callback.
	 */
	@Override
	public void doAction(CommonListActivity activity) {
		// Both options go through Integer.parseInt, so a non-numeric stored value throws here
		// before any request is built.
		sendSmsOption = Integer.parseInt(PreferenceCache.getStoreOption(Option.RECHARGE_SMS));
		sendMethod = Integer.parseInt(PreferenceCache.getStoreOption(Option.SENDBYCLOUD_SMS));
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(activity, null, "充值");
		dlg.setHeader("id", String.valueOf(customer.getId()));
		// A single payment sends the whole charge value as money; the multi-payment form sends
		// only the major amount, adding the secondary pair under the same condition getPaymentName
		// uses.
		if(payment!=null){
			dlg.setHeader("paymentid", String.valueOf(payment.getId()));
			dlg.setHeader("money", MMCUtil.getFloatToStr(getChargeValue()));
		}else if (multiPaymentData != null) {
			dlg.setHeader("paymentid", String.valueOf(multiPaymentData.majorPaymentId));
			dlg.setHeader("money", String.valueOf(multiPaymentData.majorPaymentMoney));
			if(multiPaymentData.secondaryPaymentId != 0 && multiPaymentData.secondaryPaymentMoney > 0){
				dlg.setHeader("secondarypaymentid", String.valueOf(multiPaymentData.secondaryPaymentId));
				dlg.setHeader("secondarymoney", MMCUtil.getFloatToStr(multiPaymentData.secondaryPaymentMoney));
			}
		}

		if(owemoney > 0){
			dlg.setHeader("realpay", MMCUtil.getFloatToStr(getChargeValue()- owemoney));
		}

		if(!Fusion.isEmpty(remark)) {
			dlg.setHeader("remark", remark);
		}

		// Recommender ids are sent as a JSON array such as [3,7], and only together with a
		// positive commission.
		if(!Fusion.isEmpty(recommenders) && commission > 0){
			List<Integer> ids = new ArrayList<Integer>();
			for(Employee employee : recommenders){
				ids.add(employee.getId());
			}
			dlg.setHeader("referid", JSON.toJSONString(ids));
			dlg.setHeader("commission", MMCUtil.getFloatToStr(commission));
		}

		// Counted-service gifts are attached for both card types when the charge activity carries
		// them.
		if(chargeActivity != null && !Fusion.isEmpty(chargeActivity.getGiveCountsData())){
			dlg.setHeader("addOnceCardInfos", chargeActivity.getGiveCountsData());
		}

		String url;
		// Once cards go to chargeoncecard and get no bonus, points or cdate headers.
		if(customer.getGrade().getCardType() == CardType.ONCE_CARD){
			// 计次卡充值：
			url = MMCUtil.getUrl("api/customer/chargeoncecard.do");
		}else{
			// 储值卡充值：
			url = MMCUtil.getUrl("api/customer/charge.do");
			dlg.setHeader("bonus", MMCUtil.getFloatToStr(getAddValue()));
			// The points header needs all four conditions: a NORMAL card, both points switches on,
			// and a grade marked pointable (1).
			if(customer.getGrade().getCardType() == CardType.NORMAL 
					&& MemCache.getVip_points_turn_on()
					&& MemCache.getVip_storedcard_chargepoints_turn_on()
					&& 1 == PreferenceCache.getGradePointable(customer.getGrade().getId()))
				dlg.setHeader("points", String.valueOf(getPoints()));

			// A client-side date is sent only in debug builds.
			if(MMCUtil.isDebug)
				dlg.setHeader("cdate", MMCUtil.dateFormat());
		}

		// Term fields are sent only for a real term type; the enum constant's name goes in "field"
		// and the raw long in "term".
		if(termType != null && termType != CustomerTerm.NONE){
			dlg.setHeader("field", termType.name());
			dlg.setHeader("term", String.valueOf(term));
		}
		if (!TextUtils.isEmpty(sqbOrderSn)) {
			dlg.setHeader("sqbOrderSn", sqbOrderSn);
		}
		// The sms header is set only when the recharge policy is automatic (0), the local send
		// method is 1 and the customer's smsPolicy equals 0xff.
		int sendSmsType = Integer.parseInt(PreferenceCache.getStoreOption(Option.RECHARGE_SMS));
		int sendmethodloca = SmsSettingsListFragment.getInstance(activity).getSmsSendMethod();
		if (sendSmsType == 0 && sendmethodloca == 1 && customer.getSmsPolicy() == 0xff){
			dlg.setHeader("sms", String.valueOf(1));
		}
		dlg.setHeader("sendWx", "false");

		// handleResponse parses the reply into the shared response field that onSuccess and onFail
		// read; a parse error returns HANDLE_EXCEPTION and leaves it null.
		dlg.request(url, new AsyncPostDialog.IAsyncPostTask() {
			private SMSDataResponse<Customer> response = null;
			
			@Override
			public boolean onSuccess() {
				// 处理充值成功后，同步返回的最新数据
				handleRechargeSuccess(response, sendSmsOption, sendMethod);
				return true;
			}
			
			@Override
			public boolean onFail() {
				// 充值失败，提示
				if(response == null||response.getResult()==null) return false;
				MMCUtil.syncForcePrompt(response.getResult());
				return true;
			}
			
			@Override
			public int handleResponse(String content) {
				try{
					Log.d("DM_DEBUG", "response: "+content);
					response = JSON.parseObject(content, new TypeReference<SMSDataResponse<Customer>>(){});
					if(response!=null) return response.getCode();
				}catch(Exception e){
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	/**
	 * Runs in this order: leave the charge screen, sync balances from the reply, speak or prompt,
	 * print, and only inside the print callback send SMS or offer checkout, so the ticket step
	 * finishes before any SMS work.
	 */
	private void handleRechargeSuccess(final SMSDataResponse<Customer> response, final int sendsmsOption, final int sendmethod) {
		// needBack is cleared before this back() and set to true again only before the final
		// back() that ends the flow.
		if (mActivity instanceof DMFragmentActivity) {
			((DMFragmentActivity) mActivity).needBack = false;
		}
		mActivity.back();
		// 处理充值成功返回后，同步余额等属性
		Customer updatevalue = response.getObject();
		// Only these fields are copied; with no object in the reply the prompts and SMS show the
		// pre-charge values.
		if (customer != null && updatevalue != null) {
			customer.setMoney(updatevalue.getMoney());
			customer.setBonus(updatevalue.getBonus());
			customer.setVdate(updatevalue.getVdate());
			customer.setExpired(updatevalue.isExpired());
			customer.setOwCharge(updatevalue.getOwCharge());
			customer.setOwConsume(updatevalue.getOwConsume());
			customer.setPoints(updatevalue.getPoints());
			customer.setOnceCardInfos(updatevalue.getOnceCardInfos());
		}
		rechargeId = response.getLogId();

		// 使用音箱，语音提示充值结果：
		int dmSpeakerType = PreferenceCache.getDMSpeakerType(mActivity);
		List<String> preftype = new ArrayList<String>();
		// Speech is used only when the speaker is enabled, its type is 1 or 2 and the speaker
		// reports it is initialized.
		boolean useDmSpeaker = PreferenceCache.getDMSpeakerEnable(mActivity) 
				&& (dmSpeakerType == 1 || dmSpeakerType == 2)
				&& MMCUtil.getSpeakerUtil().isIsInitSpeak();
		if(useDmSpeaker){
			SpeakerUtil.parseSayHello(preftype);
			SpeakerUtil.parseRechargeMoney(preftype, getChargeValue(), true);
			if (getAddValue() != 0) {
				SpeakerUtil.parseGiveMoney(preftype, getAddValue(), true);
			}
			if (PreferenceCache.getDMSpeakerBalanceEnable(mActivity)) {  // 是否播报余额和欠款
				SpeakerUtil.parseRemainMoney(preftype, customer.getBalance(), true);
				// Total debt is charge debt plus consume debt, e.g. 50 + 20 speaks 70; zero or
				// less is not spoken.
				float owe = customer.getOwCharge()+customer.getOwConsume();
				if(owe > 0){
					SpeakerUtil.parseTotalDebt(preftype, owe, true);
				}
			}
			if(PreferenceCache.getDMSpeakerValidEnable() && customer.getVdate() != null) {
				SpeakerUtil.parseExpiredDate(preftype, customer.getVdate());
			}
		}

		// 显示可用余额：
		String prompt;
		if(MemCache.getVip_points_turn_on()
				&& MemCache.getVip_storedcard_chargepoints_turn_on()){
    		prompt = MessageFormat.format("充值成功,卡上余额{0}元,会员积分{1}",MMCUtil.getFloatToStr(customer.getBalance()),MMCUtil.getFloatToStr(customer.getPoints()));
			if(useDmSpeaker){
				SpeakerUtil.parseRemainPoint(preftype, customer.getPoints(), true);
			}
		}else{
    		prompt = MessageFormat.format("充值成功,卡上余额{0}元",MMCUtil.getFloatToStr(customer.getBalance()));
		}
		// Speech replaces the text prompt only for non-counts cards; counts cards get a text
		// prompt listing what is left on the card instead.
		if (useDmSpeaker && !customer.isCountsCard()) {
			SpeakerUtil.parseSayGoodbye(preftype);
			MMCUtil.getSpeakerUtil().speakAsync(preftype);
		}else{
			if(customer.isCountsCard()){
				prompt = "购买次数成功！卡内剩余："+customer.getOnceContent();
			}
    		MMCUtil.syncForcePrompt(prompt);
		}
		// Captured now because printRechargeTicket resets the static flag before this callback
		// runs, so checkout receives the value from before printing.
		final boolean finalIsLinkage = querycustomer_linkage;
		// 打印充值小票：
		printRechargeTicket(object -> {
			// Three endings: type OTHER sends SMS then asks about checkout, any other type sends
			// SMS then ends, and a null type ends without SMS.
			if (customer.getReChargeType() != null) {
				// 充值立即结账流程：
				if (customer.getReChargeType() == ReChargeType.OTHER) {
					// Declining checkout ends the flow with a back only when the activity is a
					// DMFragmentActivity.
					sendSMS(sendsmsOption, sendmethod, response, smsResult -> ConfirmDialog.open(mActivity, "是否立即结账", result -> {
						if (result) {
							// 进入结账流程。
							mActivity.enter(new ConsumeManagerListFragment(mActivity, customer, finalIsLinkage));
						}else {
							// 充值流程结束。
							if (mActivity instanceof DMFragmentActivity) {
								((DMFragmentActivity) mActivity).needBack = true;
								mActivity.back();
							}
						}
					}));
				} else {
					// 发送充值提醒流程
					sendSMS(sendsmsOption, sendmethod, response, smsResult -> {

						// 充值流程结束。
						if (handler != null) {
							// With a refresh handler from the constructor it is asked to refresh;
							// otherwise the activity goes back with needBack restored.
							handler.onRefreshRequest(true);
						} else {
							if (mActivity instanceof DMFragmentActivity) {
								((DMFragmentActivity) mActivity).needBack = true;
								mActivity.back();
							}
						}
					});
				}
			} else {
				// 充值流程结束。
				if (handler != null) {
					handler.onRefreshRequest(true);
				} else {
					if (mActivity instanceof DMFragmentActivity) {
						((DMFragmentActivity) mActivity).needBack = true;
						mActivity.back();
					}
				}
			}
		});
	}

	/**
	 * Wraps the callback so every path, sent, skipped or declined, ends with the WeChat recharge
	 * notification and only then calls the caller's callback.
	 */
	public void sendSMS(int sendSmsPolicy, final int sendSmsChannel, final SMSDataResponse<Customer> response, final CommonListFragment.RefreshRequestHandler callback){
		CommonListFragment.RefreshRequestHandler packagCb = new CommonListFragment.RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object object) {
				// Reads the log id from response, so a null response fails here on any path.
				NotificationModel.rechargeWechatNotify(mActivity, customer, response.getLogId(), 0, notifyResult -> callback.onRefreshRequest(object));
			}
		};

		//客户选择,不接受短信按不发送处理
		if(!customer.isReceiveSms() || sendSmsPolicy == 2){
			// A customer who refuses SMS, or policy 2, skips straight to the notification.
			packagCb.onRefreshRequest(null);
			return;
		}
		// When system sending is on, both channels 1 and 2 fall through to the local SIM path.
		boolean useSmsByCloud = PreferenceCache.sendSmsBySystem(mActivity);
		if (sendSmsPolicy == 0) {
			// 自动发送提醒短信
			if (!useSmsByCloud && sendSmsChannel == 1) {
				// In automatic mode cloud sending only inspects the SMS result already in the
				// charge reply, while the operator-confirmed path below posts a separate
				// chargesmsv2 request.
				handleSendbyCloudResponse(response, packagCb);
			}else if (!useSmsByCloud && sendSmsChannel == 2) {
				sendSmsByRemote(packagCb);
			} else {
				sendSmsByLocate(packagCb);
			}
		} else {
			// 让用户选择是否发送短信
			ConfirmDialog.open(mActivity, "是否要给用户发送充值提醒短信？", result -> {
				if (result) {
					// 发送充值消费提醒短信：
					if (!useSmsByCloud && sendSmsChannel == 1) {
						sendSmsByCloud(packagCb);
					}else if (!useSmsByCloud && sendSmsChannel == 2) {
						sendSmsByRemote(packagCb);
					} else {
						sendSmsByLocate(packagCb);
					}
				} else {
					packagCb.onRefreshRequest(null);
				}
			});
		}
	}

	/**
	 * Joins the reminder text in order: greeting, charge, bonus, counted gifts, card state, expiry
	 * date, store name and optional store remark. E.g. charge 500, bonus 50, balance 800, no debt,
	 * points off, no expiry gives "尊敬的会员，您本次充值500元，赠送50元，卡内余额800元，" followed by the store name.
	 */
	private String getReChargeSmsContent() {
		StringBuilder contentBuilder = new StringBuilder();
		contentBuilder.append("尊敬的会员，");
		contentBuilder.append("您本次充值").append(MMCUtil.getFloatToStr(getChargeValue())).append("元，");
		if (getAddValue() > 0) {
			contentBuilder.append("赠送").append(MMCUtil.getFloatToStr(getAddValue())).append("元，");
		}
		if (chargeActivity != null && chargeActivity.hasGiveCounts()) {
			// For counts cards the counted items are what was bought; for other cards they are a
			// gift.
			if (customer.isCountsCard()) {
				contentBuilder.append("购买");
			} else {
				contentBuilder.append("赠送");
			}
			contentBuilder.append(chargeActivity.getGiveCountsDisplay());
		}

		if(customer.isCountsCard()){
			// The grade's service list is added only when no charge activity was set.
			if(customer.getGrade().hasServiceCounts() && chargeActivity == null){
				contentBuilder.append("，获得服务：").append(customer.getGrade().getOnceContent());
			}
			if (customer.getOwCharge() + customer.getOwConsume() > 0) {
				contentBuilder.append("，共计欠款")
						.append(MMCUtil.getFloatToStr(customer.getOwCharge() + customer.getOwConsume()))
						.append("元");
			}
			// The counts-card branch ends with "，" after the remaining content, matching the other
			// branch's trailing separator before the store name.
			contentBuilder.append("，剩余：").append(customer.getOnceContent()).append("，");
		}else {
			contentBuilder.append("卡内余额")
					.append(MMCUtil.getFloatToStr(customer.getBalance()))
					.append("元，");
			if (customer.getOwCharge() + customer.getOwConsume() > 0) {
				contentBuilder.append("共计欠款")
						.append(MMCUtil.getFloatToStr(customer.getOwCharge() + customer.getOwConsume()))
						.append("元，");
			}
			if (MemCache.getVip_points_turn_on() && MemCache.getVip_storedcard_chargepoints_turn_on()) {
				contentBuilder.append("会员积分").append(MMCUtil.getFloatToStr(customer.getPoints())).append("，");
			}
		}

		if(customer.getVdate() != null) {
			SimpleDateFormat vdateFormat = new SimpleDateFormat("yyyy-MM-dd");
			contentBuilder.append("会员有效期到")
					.append(vdateFormat.format(customer.getVdate()))
					.append("，");
		}

		String shopname = PreferenceCache.getCurrentStoreName(mActivity);
		// 门店信息：
		contentBuilder.append(shopname);
		// Boolean.parseBoolean accepts only "true" ignoring case, so any other stored value leaves
		// out the store remark.
		if(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.SMS_EXTRA_ADS))){
			Store current = PreferenceCache.getCurrentStore(mActivity);
			if (current != null) {
				String remark = current.getRemark();
				if (remark != null && remark.length() > 0) {
					contentBuilder.append("，").append(remark);
				}
			}
		}
		return contentBuilder.toString();
	}

	/**
	 * Slot -2 with system sending off means no usable local slot; sending is skipped and the flow
	 * continues through the handler.
	 */
	private void sendSmsByLocate(final CommonListFragment.RefreshRequestHandler handler) {
		boolean useSmsByCloud = PreferenceCache.sendSmsBySystem(mActivity);
		final int slot = SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot();
		if(!useSmsByCloud && slot == -2){
			if(handler != null)
				handler.onRefreshRequest(null);
			return ;
		}
		sendSmsByLocate(slot, handler);
	}

	/**
	 * Sends one item to the customer's single phone number; the slot value is passed straight to
	 * the dialog, with -1 used elsewhere for the default SIM.
	 */
	private void sendSmsByLocate(final int slot, final CommonListFragment.RefreshRequestHandler handler) {
		SendSmsItem smsItem = new SendSmsItem();
		List<String> phoneNums = new ArrayList<String>();
		phoneNums.add(customer.getTel());
		smsItem.setPhoneNumber(phoneNums);
		smsItem.setContent(getReChargeSmsContent());
		SmsSendByLocateTaskDialog dlg = new SmsSendByLocateTaskDialog(mActivity, null, "发送充值提醒短信");
		dlg.open(slot ,object -> handleSendbyLocateResponce((SendSmsResult) object, handler), new SendSmsItem[]{smsItem});
	}

	/**
	 * Builds the same single-recipient item as the local path but sends it through the linkage
	 * dialog, sharing the local result handler.
	 */
	private void sendSmsByRemote(final CommonListFragment.RefreshRequestHandler handler) {
		SendSmsItem smsItem = new SendSmsItem();
		List<String> phoneNums = new ArrayList<String>();
		phoneNums.add(customer.getTel());
		smsItem.setPhoneNumber(phoneNums);
		smsItem.setContent(getReChargeSmsContent());
		SmsLinkageTaskDialog dlg = new SmsLinkageTaskDialog(mActivity, null, "发送充值提醒短信");

		dlg.open(object -> handleSendbyLocateResponce((SendSmsResult) object, handler), new SendSmsItem[]{smsItem});
	}

	/**
	 * Failure shows the reason and opens the retry screen once; success closes an open retry
	 * screen through onSendResult, or else lets the handler continue.
	 */
	private void handleSendbyLocateResponce(SendSmsResult mSendSmsResult, CommonListFragment.RefreshRequestHandler handler) {
		if (!mSendSmsResult.isSuccess()) {
			MMCUtil.syncForcePrompt(MessageFormat.format("发送充值提醒短信失败，失败原因:{0}!", SmsSender.getFailDes(mSendSmsResult.getReason())));
			if (mCheckOutSmsListFragment == null) {
				mCheckOutSmsListFragment = new CheckOutSmsListFragment(mActivity, handler);
				mActivity.enter(mCheckOutSmsListFragment);
			}
		} else {
			MMCUtil.syncForcePrompt("提醒短信发送成功");
			if (mCheckOutSmsListFragment != null) {
				mCheckOutSmsListFragment.onSendResult(customer);
			} else {
				if (handler != null) {
					handler.onRefreshRequest(null);
				}
			}
		}
	}

	/**
	 * Sends by the stored rechargeId, so it can be repeated from the retry screen after the charge
	 * succeeded.
	 */
	private void sendSmsByCloud(final CommonListFragment.RefreshRequestHandler hanlder) {
		// 发送充值提醒短信v2接口，充值成功后可以继续重试此接口发送短信
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "发送充值提醒短信");
		dlg.setHeader("logid", String.valueOf(rechargeId));
		dlg.request(MMCUtil.getUrl("api/customer/chargesmsv2.do"), new AsyncPostDialog.IAsyncPostTask() {
			private SMSDataResponse<Consume> response = null;

			@Override
			public boolean onSuccess() {
				handleSendbyCloudResponse(response, hanlder);
				return true;
			}

			@Override
			public boolean onFail() {
				handleSendbyCloudResponse(response, hanlder);
				// Any failure also routes through the response handler, which opens the retry
				// screen when needed; the return value reports only whether a reply was parsed.
				return response != null;
			}

			@Override
			public int handleResponse(String result) {
				try {
					response = JSON.parseObject(result, new TypeReference<SMSDataResponse<Consume>>() {
					});
					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	private void handleSendbyCloudResponse(SMSDataResponse<?> response, CommonListFragment.RefreshRequestHandler handler) {
		// A reply without sms1 is treated like a failed send.
		if (response == null || response.getSms1() == null) {
			if (mCheckOutSmsListFragment == null) {
				mCheckOutSmsListFragment = new CheckOutSmsListFragment(mActivity, handler);
				mActivity.enter(mCheckOutSmsListFragment);
			}
		} else {
			SMSLog sms = response.getSms1();
			// A response without sms1 opens the retry screen above. Codes 0 and 200 both count
			// as sent.
			int retcode = sms.getCode();

			if (retcode == 0 || retcode == 200) {
				MMCUtil.syncForcePrompt("发送充值提醒短信成功");
				if (mCheckOutSmsListFragment != null) {
					mCheckOutSmsListFragment.onSendResult(customer);
				} else {
					if (handler != null) {
						handler.onRefreshRequest(null);
					}
				}
			} else {
				MMCUtil.syncForcePrompt(sms.getRemark());
				if (mCheckOutSmsListFragment == null) {
					mCheckOutSmsListFragment = new CheckOutSmsListFragment(mActivity, handler);
					mActivity.enter(mCheckOutSmsListFragment);
				}
			}
		}
	}
	
	/**
	 * Retry screen listing the customer; tapping it opens a chooser of send methods, and each
	 * choice resends with the same handler so a later success reaches onSendResult.
	 */
	private class CheckOutSmsListFragment extends CommonListFragment {
		private RefreshRequestHandler handler;

		public CheckOutSmsListFragment(CommonListActivity activity) {
			super(activity);
		}

		public CheckOutSmsListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
			super(activity);
			this.handler = handler;
		}

		@Override
		public void fillListView(List<ListItem> listItems) {
			listItems.add(customer);
		}

		@Override
		public void onDataItemClicked(ListItem listItem) {
			if (listItem instanceof Customer) {
				enterOperateFragment();
			}
		}

		private void enterOperateFragment() {
			mActivity.enter(new CommonListFragment(mActivity) {
				@Override
				public void fillListView(List<ListItem> listItems) {
					listItems.add(new MmcListItem(R.string.smssendbycloud_retry, mActivity.getString(R.string.smssendbycloud_retry)));
					// 短信重试发送：遥控/本地
					listItems.add(new MmcListItem(R.string.smssendbyremote_retry, mActivity.getString(R.string.smssendbyremote_retry)));
					// Per-slot options appear only when both checks report a multi-SIM device,
					// each only if its SIM is ready; otherwise one default-slot (-1) option
					// appears when that SIM is ready.
					if (SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {
						if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, 0)) {
							listItems.add(new MmcListItem(R.string.smssendbyslot0_retry,
									SlotNetworkOperater.getNetworkOperateName(mActivity, 0) + mActivity.getString(R.string.smssendbyslot0_retry)));
						}
						if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, 1)) {
							listItems.add(new MmcListItem(R.string.smssendbyslot1_retry,
									SlotNetworkOperater.getNetworkOperateName(mActivity, 1) + mActivity.getString(R.string.smssendbyslot1_retry)));
						}
					} else if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, -1)) {
						listItems.add(new MmcListItem(R.string.smssendbylocate_retry,
								SlotNetworkOperater.getNetworkOperateName(mActivity, -1) + mActivity.getString(R.string.smssendbylocate_retry)));
					}
				}
				
				@Override
				public void onCmdItemClicked(CmdListItem cmdItem) {
					// Leaves the chooser first so the resend runs over the retry screen that
					// onSendResult closes.
					mActivity.back();
					switch (cmdItem.cmdStrId) {
					case R.string.smssendbylocate_retry:
						sendSmsByLocate(-1, handler);
						break;
					case R.string.smssendbyremote_retry:
						sendSmsByRemote(handler);
						break;
					case R.string.smssendbycloud_retry:
						sendSmsByCloud(handler);
						break;
					case R.string.smssendbyslot0_retry:
						sendSmsByLocate(0, handler);
						break;
					case R.string.smssendbyslot1_retry:
						sendSmsByLocate(1, handler);
						break;
					}
				}

				@Override
				public String getPromptText() {
					return "短信重发方式选择界面";
				}
			});
		}

		/**
		 * Acts only with at least one customer: refreshes the handler with true, then leaves the
		 * retry screen.
		 */
		private void onSendResult(Customer... customers) {
			if (customers != null && customers.length > 0) {
				if (handler != null) {
					handler.onRefreshRequest(true);
				}
				mActivity.back();
			}
		}

		@Override
		public boolean isBackConfirm() {
			String promt = getBackConfirmPromt();
			ConfirmDialog dlg = new ConfirmDialog(mActivity, promt);
			dlg.setOnResultListener(result -> {
				if(result){
					if (handler != null) {
						handler.onRefreshRequest(null);
					} else {
						mActivity.back();
					}
				}
			});
			dlg.show();
			return false;
		}

		@Override
		public String getBackConfirmPromt() {
			return "确定对发送失败的充值提醒不做处理吗？";
		}

		@Override
		public String getPromptText() {
			return "充值提醒重发界面";
		}
	}

	/**
	 * Static linkage flag shared by all instances; printRechargeTicket consumes it and resets it
	 * to false.
	 */
	public static boolean querycustomer_linkage = false;
	private void printRechargeTicket(final CommonListFragment.RefreshRequestHandler printhandler) {
		final XPrinterHelper xPrinterHelper = XPrinterHelper.getInstance();
		xPrinterHelper.changeActivity(mActivity);
		// Print option 2 skips printing but still continues the chain through printhandler.
		if(xPrinterHelper.getRechargePrintOption() == 2){
			printhandler.onRefreshRequest(null);
			return;
		}

		// Without linkage the helper prints directly and calls printhandler itself.
		if(querycustomer_linkage == false){
			xPrinterHelper.doPrintRecharge(customer, getChargeValue(), getAddValue(), 
					getOweMoney(), customer.getBalance(), null, printhandler);
			return;
		}

		// The selector either reports linkage printing or prints locally, then continues the
		// chain; backing out of it also continues through isBackConfirm.
		LinkageManualSelector selector = new LinkageManualSelector(mActivity, LinkageTaskDialog.REQUEST_FOR_PRINT, result -> {
			mActivity.back();
			if(((LinkageManualSelector.LinkageManualResult) result).getSelectMode() == LinkageManualSelector.SELECTMODE_LINKAGE){
				MMCUtil.syncForcePrompt("联动打印成功");
			}else{
				xPrinterHelper.printRecharge(customer, getChargeValue(), getAddValue(), 
						getOweMoney(), customer.getBalance(), null, true);
			}
			printhandler.onRefreshRequest(null);
		}){
			@Override
			public boolean isBackConfirm() {
				printhandler.onRefreshRequest(null);
				return super.isBackConfirm();
			}
		};
		selector.setRechargeId(rechargeId , customer);
		mActivity.enter(selector);
		// Reset right after entering the selector, before the operator picks, so the next recharge
		// starts without linkage unless the flag is set again.
		querycustomer_linkage = false;
	}
}
