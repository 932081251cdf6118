/*
 * Lists the store's payment methods for a fixed amount and carries a quick checkout from the
 * chosen method through confirmation, posting to the server, spoken or on-screen feedback, receipt
 * printing, SMS and a notification call. Picking an item builds a TempConsume and passes it to
 * fastPay, which writes a summary, asks for confirmation or a debt password, and then calls
 * doPostFastCheckOut. An SQB payment takes a detour: doPostFastCheckOut opens a QR scanner,
 * onActivityResult hands the code to sqb_pay, and only a paid order re-enters doPostFastCheckOut
 * with the check turned off. Static fields carry state between these static steps; the constructor
 * resets four of them. After a successful post, printing, SMS and notification run as nested
 * callbacks, and each path ends by calling back() on the activity.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Sms;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageClient;
import com.dm.mmc.linkage.LinkageManualSelector;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.TempConsume;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.SmsType;
import com.dm.support.SpeakerUtil;
import com.dm.support.okhttp.model.NotificationModel;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FastCheckOutListFragment extends CommonListFragment {

	/**
	 * SQB charge in cents, set by doPostFastCheckOut and read later by sqb_pay and
	 * check_sqb_response; it is static so the static checkout code and the instance callbacks see
	 * the same value.
	 */
	private static int amount;
	/**
	 * Order serial from a paid SQB query; it is sent as the sqbOrderSn header only when non-empty
	 * and the major payment is SQB.
	 */
	private static String sqb_consume_sn;
	/**
	 * Filled by fastPay from a NORMAL-card customer and read afterwards by speakConsumeContent to
	 * announce the card's expiry.
	 */
	private static Date expireDate;
	/**
	 * Sum of existing debts plus this consume's shortfall, computed in fastPay and announced by
	 * speakConsumeContent when positive.
	 */
	private static float totalDept;
	/**
	 * Word list reused for every announcement; it is cleared at the start of each call.
	 */
	private static List<String> words;
	
	/**
	 * Links the scanner launch in doPostFastCheckOut to the check in onActivityResult.
	 */
	private static final int SQB_QR_CODE_SCAN_REQUEST_CODE = 141;

	/**
	 * The amount as text; every pay method parses it with Float.parseFloat, so a non-numeric value
	 * throws NumberFormatException there.
	 */
	private final String pay;
	/**
	 * Kept in a field so check_sqb_response can post the same consume after the asynchronous scan
	 * and payment.
	 */
	private TempConsume sqbConsume;
	/**
	 * Null means not loaded yet; syncData fills it once and keeps it for later refreshes.
	 */
	private List<Payment> fullPayments = null;

	/**
	 * The static fields outlive any one fragment, so the SQB serial, expiry, debt and amount from
	 * an earlier checkout are cleared here.
	 */
	public FastCheckOutListFragment(CommonListActivity activity, final String pay) {
		
		super(activity);
		this.pay = pay;
		
		sqb_consume_sn = "";
		expireDate = null;
		totalDept = 0;
		amount = 0;
	}
	
	/**
	 * Returns true only when the payment list must first be fetched from the server. fillListView
	 * then leaves the list empty, and the fetch callback calls refreshListView. That call runs
	 * fillListView again, and because fullPayments is no longer null, this method returns false
	 * and the items get added.
	 */
	private boolean syncData() {
		
		if(null==fullPayments) {
			fullPayments = new ArrayList<>();
			// Builds the list from the cache. When the associate option is on, it adds the linkage
			// payment right after the first entry with id -2. For example, ids [-1, -2, 5] become
			// [-1, -2, linkage, 5].
			final Runnable run = () -> {
				fullPayments.addAll(PreferenceCache.getSafeAllPaymentsList(PaymentType.POINTS, PaymentType.MULTI));
				if(PreferenceCache.isAssociateEnabled(mActivity)) {
					for(int i=0; i<fullPayments.size(); ++i) {
						if(-2==fullPayments.get(i).getId()) {
							fullPayments.add(i+1, Payment.getSystemPayment(PaymentType.VIP_LINKAGE));
							// Returning right after the insert stops the loop before it reaches
							// the item it just added.
							return;
						}
					}
				}
			};
			// Both outcomes refresh the view. After a failure fullPayments stays an empty but
			// non-null list, so later refreshes show nothing and do not fetch again.
			if(null==PreferenceCache.getPaymentList()) {
				MMCUtil.syncPayMentList(mActivity, success -> {
					run.run();
					refreshListView();
				}, fail -> refreshListView());
				return true;
			} else {
				run.run();
			}
		}
		
		return false;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		
		if(syncData()) return;
		
		listModel.addAll(fullPayments);
	}

	@Override
	public void onDataItemClicked(ListItem listItem) {
		if (listItem instanceof Payment) {
			Payment payment = (Payment)listItem;
			// Positive ids are store-defined methods. Ids of zero or below are system payments
			// chosen by category, and categories not listed are ignored.
			if (payment.getId() > 0) {	//其他支付
				otherPay(payment);
			} else {
				switch(payment.getCategory()) {
				case CASH:
					cashPay();
					break;
				case VIP:
					vipPay(false);
					break;
				case VIP_LINKAGE:
					vipPay(true);
					break;				
				case SQB:
					sqbPay();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Cash pays the whole amount as the major payment and has no customer, so fastPay only asks
	 * for confirmation.
	 */
	private void cashPay() {
		PaymentType paymentType = PaymentType.CASH;
		TempConsume tempConsume = new TempConsume();
		tempConsume.setMajorPaymentName("现金");
		tempConsume.setMajorPaymentId(paymentType.getId());
		tempConsume.setMajorPaymentValue(Float.parseFloat(pay));
		tempConsume.setShouldPay(Float.parseFloat(pay));
		fastPay(mActivity, tempConsume, null);
	}
	
	/**
	 * Sets no major payment value and hands the consume to the customer list screen. In linkage
	 * mode it first opens the selector; a select mode of 2 also passes the linkage consume id on.
	 */
	private void vipPay(final boolean isLink) {
		PaymentType paymentType = PaymentType.VIP;
		
		TempConsume tempConsume = new TempConsume();
		tempConsume.setMajorPaymentName("会员卡");
		tempConsume.setMajorPaymentId(paymentType.getId());
		tempConsume.setShouldPay(Float.parseFloat(pay));
		
		if(PreferenceCache.isAssociateEnabled(mActivity) && isLink) {
			mActivity.enter(new LinkageManualSelector(mActivity, 1, object -> {
				mActivity.back();
				LinkageManualSelector.LinkageManualResult result = (LinkageManualSelector.LinkageManualResult)object;
				
				tempConsume.setLinkageMode(true);
				
				if(result.getSelectMode() == 2) {
					String consumeId = result.getLinkageResult();
							
					mActivity.enter(new CustomerManagerListFragment(mActivity, tempConsume, true, consumeId));
				} else {
					mActivity.enter(new CustomerManagerListFragment(mActivity, tempConsume, true));
				}	
			}));
		} else {
			mActivity.enter(new CustomerManagerListFragment(mActivity, tempConsume, true));
		}
		return;
	}
	
	/**
	 * The consume is stored in sqbConsume because the scan and payment finish in later callbacks
	 * that need it.
	 */
	private void sqbPay() {
		PaymentType paymentType = PaymentType.SQB;
		sqbConsume = new TempConsume();
		sqbConsume.setMajorPaymentName("收钱吧收款");
		sqbConsume.setMajorPaymentId(paymentType.getId());
		sqbConsume.setMajorPaymentValue(Float.parseFloat(pay));
		sqbConsume.setShouldPay(Float.parseFloat(pay));
		fastPay(mActivity, sqbConsume, null);
		return;
	}
	
	private void otherPay(Payment payment) {
		TempConsume tempConsume = new TempConsume();
		tempConsume.setMajorPaymentName(payment.getName());
		tempConsume.setMajorPaymentId(payment.getId());
		tempConsume.setMajorPaymentValue(Float.parseFloat(pay));
		tempConsume.setShouldPay(Float.parseFloat(pay));
		fastPay(mActivity, tempConsume, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to this screen's scan request and the scanner's scan result code; an empty
		// code shows a retry prompt and nothing is charged.
		if(requestCode == SQB_QR_CODE_SCAN_REQUEST_CODE) {
			if(resultCode == SQBScanQrCodeActivity.RESULT_CODE_SCAN) {
				String dynamic_id = data.getStringExtra("qr_scan_result");
				if(TextUtils.isEmpty(dynamic_id)) {
					MMCUtil.syncPrompt("二维码无效！请重试！");
				} else {
					sqb_pay(dynamic_id);
				}
			}
		}
	}	
	
	/**
	 * Static so it can also be called with a customer. Example: NORMAL card, charge debt 20,
	 * should pay 50, money 30 plus bonus 5, major value 50. The summary lists the debt, the 35
	 * paid by card and a 15 shortfall, and totalDept becomes 35.
	 */
	public static void fastPay(final CommonListActivity activity, final TempConsume tempConsume, Customer customer) {
		if(activity instanceof DMFragmentActivity) {
			((DMFragmentActivity)activity).needBack = false;
		}
		totalDept = 0;
		expireDate = null;
		// hasDebt counts only debts the customer already owes, not the shortfall of this consume.
		boolean hasDebt = false;
		StringBuilder sb = new StringBuilder();
		// Existing debts and the expiry date are read only for NORMAL cards.
		if(customer != null && customer.getGrade().getCardType() == CardType.NORMAL) {
			hasDebt = customer.getOwCharge() > 0 || customer.getOwConsume() > 0;
			if (hasDebt) {
				sb.append("此会员存在");
				if (customer.getOwCharge() > 0) {
					sb.append("充值欠款");
					sb.append(MMCUtil.getFloatToStr(customer.getOwCharge()));
					sb.append("元");
					totalDept += customer.getOwCharge();
				}
				if (customer.getOwConsume() > 0) {
					sb.append("消费欠款");
					sb.append(MMCUtil.getFloatToStr(customer.getOwConsume()));
					sb.append("元");
					totalDept += customer.getOwConsume();
				}
				sb.append("，");
			}
			
			expireDate = customer.getVdate();
		}
		sb.append("本次消费");
		sb.append("应收金额");
		sb.append(MMCUtil.getFloatToStr(tempConsume.getShouldPay()));
		sb.append("元，");
		
		if (customer != null) {
			float money = customer.getMoney() + customer.getBonus();
			
			// With a secondary payment, a NORMAL card shows the major value as the card amount
			// plus the secondary line. Other cards show the full amount due.
			if(!Fusion.isEmpty(tempConsume.getSecondaryPaymentName())) {
				float secondaryPayValue = tempConsume.getMajorPaymentValue();
				float payValue = customer.getGrade().getCardType() == CardType.NORMAL ? secondaryPayValue : tempConsume.getShouldPay();
				sb.append("刷卡金额 ");
				sb.append(MMCUtil.getFloatToStr(payValue));
				sb.append("元，");
				if(customer.getGrade().getCardType() == CardType.NORMAL) {
					sb.append(tempConsume.getSecondaryPaymentName());
					sb.append(MMCUtil.getFloatToStr(tempConsume.getSecondaryPaymentValue()));
					sb.append("元，");
				}
			} else if (money >= tempConsume.getMajorPaymentValue()) {
				sb.append("刷卡金额 ");
				sb.append(MMCUtil.getFloatToStr(tempConsume.getMajorPaymentValue()));
				sb.append("元，");
			} else {
				float arrears = tempConsume.getMajorPaymentValue() - money;
				sb.append("刷卡金额 ");
				sb.append(MMCUtil.getFloatToStr(money));
				sb.append("元，");
				sb.append("本次消费欠款");
				sb.append(MMCUtil.getFloatToStr(arrears));
				sb.append("元，");
				totalDept += arrears;
			}
			hasDebt = customer.getOwCharge() > 0 || customer.getOwConsume() > 0;
		} else {
			sb.append("支付方式为 ");
			sb.append(tempConsume.getMajorPaymentName());
		}
		
		String enabledDebt  = PreferenceCache.getStoreOption(Option.ENABLE_DEBT_COMMAND);
		// Boolean.parseBoolean treats any option text other than "true" (ignoring case), including
		// null, as false, so the plain confirmation is used.
		if(hasDebt && Boolean.parseBoolean(enabledDebt)) {
			String encryptValue = PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE);
			// The typed text must equal the stored DEBT_COMMAND_VALUE; a mismatch only shows a
			// prompt, and nothing is posted.
			MmcInputDialog.openInput(activity, sb + "请输入口令", null, null, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, (values) -> {
				if(encryptValue.equals(values)) {
					doPostFastCheckOut(activity, tempConsume);
				} else {
					MMCUtil.syncForcePrompt("口令不正确！");
				}
			});				
		} else {
			ConfirmDialog.open(activity, sb + "确定要结帐吗？", (b) -> {
				if (b)
					doPostFastCheckOut(activity, tempConsume);
			});			
		}
	}
	
	private void sqb_pay(String dynamic_id) {
		// Sends the amount in cents. An in-progress result code starts polling by order serial and
		// checks the final answer; a missing biz response shows the error message or a generic
		// failure.
		SQBProxy.getInstance().pay(mActivity, String.valueOf(amount), "消费", dynamic_id, response -> {
			if(response.getBiz_response() != null) {
				if(SQBProxy.check_query_in_progress(response.getBiz_response().getResult_code())) {
					SQBProxy.getInstance().polling_query_paid(mActivity, response.getBiz_response().getData().getSn(), response1 -> {
						check_sqb_response(response1);
					});
				} else {
					check_sqb_response(response);
				}
			} else {
				if(!TextUtils.isEmpty(response.getError_message())) {
					MMCUtil.syncPrompt(response.getError_message());
				} else {
					MMCUtil.syncPrompt("支付失败！请重试！");
				}
			}
		});
	}
	
	private void check_sqb_response(SQBResponse response) {
		// Both the result check and the paid order status must pass. Posting with check false
		// keeps doPostFastCheckOut from opening the scanner again.
		if(SQBProxy.check_result(response) && SQBProxy.check_paid(response.getBiz_response().getData().getOrder_status())) {
			// Converts cents back to yuan, e.g. 1234 becomes 12.34.
			MMCUtil.syncPrompt(String.format(Locale.CHINA, "收钱吧到账%s元", MMCUtil.getFloatStr(amount/100.0f)));
			sqb_consume_sn = response.getBiz_response().getData().getSn();
			doPostFastCheckOut(mActivity, sqbConsume, false);
		} else {
			if(!TextUtils.isEmpty(response.getError_message())) {
				MMCUtil.syncPrompt(response.getError_message());
			} else {
				MMCUtil.syncPrompt("支付失败！请重试！");
			}
		}
	}	
	
	/**
	 * Points are 0 without a customer, with points off, or with a non-pointable grade. For NORMAL
	 * cards the total is the current money when in arrears, or major plus secondary otherwise. The
	 * total is divided by the exchange value and truncated, e.g. 95 / 10 gives 9.
	 */
	private static int getPoints(final TempConsume tempConsume) {
		Customer customer = tempConsume.getCustomer();
		if(null==customer) {
			return 0;
		}

		if (!MemCache.getVip_points_turn_on() || customer.getGrade().getPointable() != 1) {
			return 0;
		}

		if (customer.getGrade().getCardType() == CardType.NORMAL && MemCache.getVip_storedcard_consumepoints_turn_on()) {
			// Exchange values of 0.01 or less give 0 points, which also avoids dividing by zero.
			if(MemCache.getVip_storedcard_consumepoints_exchangevalue()<=0.01) {
				return 0;
			}
			float total = 0;
			if(tempConsume.isArrears()) {
				total = tempConsume.getCurrentMoney();
			} else {
				total =  tempConsume.getMajorPaymentValue() + tempConsume.getSecondaryPaymentValue();
			}
			return (int) (total/MemCache.getVip_storedcard_consumepoints_exchangevalue());
		}

		if (customer.getGrade().getCardType() == CardType.POINTS && MemCache.getVip_scorecard_consumepoints_turn_on()) {
			if(MemCache.getVip_scorecard_consumepoints_exchangevalue()<=0.01) {
				return 0;
			}
			// Points cards earn on the full amount due, whatever the payment split.
			return (int) (tempConsume.getShouldPay()/MemCache.getVip_scorecard_consumepoints_exchangevalue());
		}
		return 0;
	}
	
	/**
	 * Builds both the spoken word list and a fallback text. The text is shown only when the
	 * speaker is off, not initialised, or of a type other than 1 or 2. Balance, debt, expiry and
	 * points are added only for VIP payments.
	 */
	private static void speakConsumeContent(final TempConsume tempConsume, final float moneyAfter, final float pointAfter) {
		if(null==words) {
			words = new ArrayList<>();
		} else {
			words.clear();
		}
		String successInfo = "快速结账成功";
		SpeakerUtil.parseSayHello(words);
		SpeakerUtil.parseConsumeMoney(words, tempConsume.getShouldPay(), true);
		
		if (tempConsume.getMajorPaymentId() == PaymentType.VIP.getId()) {
			if (tempConsume.getCustomer().getGrade().getCardType() == CardType.POINTS) {	
				successInfo = MessageFormat.format("结帐成功，卡上积分{0}", 
						MMCUtil.getFloatToStr(pointAfter));					
			} else if (tempConsume.getCustomer().getGrade().getCardType() == CardType.NORMAL) {
				successInfo = MessageFormat.format("结帐成功，卡上余额{0}元，积分{1}", 
						MMCUtil.getFloatToStr(moneyAfter), MMCUtil.getFloatToStr(pointAfter));
				if(PreferenceCache.getDMSpeakerBalanceEnable(DmBTSPPApplication.getContext())) {
					SpeakerUtil.parseRemainMoney(words, moneyAfter, true);
					if(totalDept > 0) {
						SpeakerUtil.parseTotalDebt(words, totalDept, true);
					}
				}
			} 
			
			// expireDate comes from the most recent fastPay call.
			if(PreferenceCache.getDMSpeakerValidEnable() && expireDate != null) {
				SpeakerUtil.parseExpiredDate(words, expireDate);
			}
			
			if(MemCache.getVip_points_turn_on()) {
				SpeakerUtil.parseRemainPoint(words, (int)pointAfter, true);
			}
		}
		
		int dmSpeaker = PreferenceCache.getDMSpeakerType(DmBTSPPApplication.getContext());
		if(PreferenceCache.getDMSpeakerEnable(DmBTSPPApplication.getContext()) && MMCUtil.getSpeakerUtil().isIsInitSpeak() && (dmSpeaker==1 || dmSpeaker==2)) {
			SpeakerUtil.parseSayGoodbye(words);
			MMCUtil.getSpeakerUtil().speakAsync(words);
		} else {
			MMCUtil.syncForcePrompt(successInfo);
		}
	}
	
	private static void printConsumeTicket(final TempConsume tempConsume, final float moneyAfter, final XPrinterHelper xpHelper) {
		// A null helper shows a print failure prompt instead of printing.
		if(null==xpHelper) {
			MMCUtil.syncPrompt("打印失败!");
			return;
		}
		xpHelper.printFastConsume(tempConsume, moneyAfter);
	}	
	
	/**
	 * Every branch calls printerHandler exactly once, and the SMS and back-navigation chain
	 * depends on that. In linkage mode a background thread sends a prompt for the consume id; a
	 * failed connect is skipped silently, and printing goes on regardless.
	 */
	private static void doPrinter(final CommonListActivity activity, final TempConsume tempConsume, final float moneyAfterConsume, 
			final long consumeId, final CommonListFragment.RefreshRequestHandler printerHandler) {
		if(tempConsume.isLinkageMode()) {
			new Thread() {
				@Override
				public void run() {
					int id = MemCache.getServerId();
					int storeId = PreferenceCache.getCurrentStoreId(activity);
					LinkageClient client = new LinkageClient(id, storeId);
					if (client.connect()) {											
						client.sendConsumePromptRequestPacket(consumeId);
						client.sessionClose();
					}
				}
			}.start();
		}
		
		final XPrinterHelper xpHelper = XPrinterHelper.getInstance();
		xpHelper.changeActivity(activity);
		
		int printOption = xpHelper.getConsumePrintOption();

		// 选择不要打印小票
		if(printOption == 2) {
			printerHandler.onRefreshRequest(null);
			return;
		}
		
		// 选择联动打印
		if (tempConsume.isLinkageMode()) {
			// Linkage mode replaces options 0, 1 and 3 with selector mode 3. A select mode of 2
			// only shows a prompt; any other mode prints locally.
			LinkageManualSelector selector = new LinkageManualSelector(activity, 3, object -> {
				activity.back();
				
				LinkageManualSelector.LinkageManualResult result = (LinkageManualSelector.LinkageManualResult)object;
				if(result.getSelectMode() == 2) {
					MMCUtil.syncForcePrompt("联动打印成功");
				} else {
					printConsumeTicket(tempConsume, moneyAfterConsume, xpHelper);
				}
				
				printerHandler.onRefreshRequest(null);
			});
			selector.setConsumeId(consumeId);
			activity.enter(selector);
		} else if (printOption == 1){ // 询问打印
			ConfirmDialog.open(activity, "是否要打印消费记录？", (b)->{
				if (b) {
					printConsumeTicket(tempConsume, moneyAfterConsume, xpHelper);
				}
				printerHandler.onRefreshRequest(null);
			});
		} else if(printOption == 0 || (printOption == 3 && tempConsume.getCustomer() != null)) {
			printConsumeTicket(tempConsume, moneyAfterConsume, xpHelper);
			printerHandler.onRefreshRequest(null);
		} else {
			printerHandler.onRefreshRequest(null);
		}		
	}
	
	/**
	 * The SMS screen is entered before sending. Channel 1 sends through the cloud with the consume
	 * id, 2 sends remotely, and any other value sends locally.
	 */
	private static void sendByChannel(CommonListActivity activity, SmsListFragment smsListFragment, int channel, long consumeId) {	
		activity.enter(smsListFragment);
		if(channel==1) {
			smsListFragment.sendSmsByCloud(consumeId);
		} else if(channel==2) {
			smsListFragment.sendSmsByRemote();
		} else {
			smsListFragment.sendSmsByLocate();
		}		
	}
	
	private static void sendSms(final CommonListActivity activity, final TempConsume tempConsume, long consumeId, 
			float moneyAfterConsume, float pointAfterConsume, final CommonListFragment.RefreshRequestHandler smsHandler) {
		Log.d("DM_DEBUG", "send sms enter");
		// Only customers whose SMS policy is 255 get an SMS; everyone else goes straight to the
		// next step.
		if( tempConsume.getCustomer()==null || tempConsume.getCustomer().getSmsPolicy()!=255 ) {
			if(smsHandler!=null) {
				smsHandler.onRefreshRequest(null);
			}
			return;
		}
		
		// Integer.parseInt throws if the CONSUME_SMS option is missing or not numeric. Policy 2
		// sends nothing, 0 sends automatically, and any other value asks first.
		int smsPolicy = Integer.parseInt(PreferenceCache.getStoreOption(Option.CONSUME_SMS));		
		int channelType = SmsSettingsListFragment.getInstance(activity).getSmsSendMethod();
		Log.d("DM_DEBUG", "send sms enter policy: " + smsPolicy + ", channel: " + channelType);

		if(smsPolicy==2) { // 不发送短信			
			if(smsHandler!=null) {
				smsHandler.onRefreshRequest(null);
			}
			return;
		}					
			
		Sms sms = new Sms();
		sms.setMoneyAfterConsume(moneyAfterConsume);
		sms.setPointAfterConsume(pointAfterConsume);
		sms.setRealPay(tempConsume.getShouldPay());
		sms.setSmsType(SmsType.CONSUME);
		// The debt is recorded on the SMS only when the consume is in arrears; otherwise 0 is
		// sent.
		if(tempConsume.isArrears()) {
			sms.setThistimeArrears(tempConsume.getDebt());
		} else {
			sms.setThistimeArrears(0.0f);
		}

		// The selection callback calls notifyBackToPreviousLevel with 2. When the user agrees in
		// the dialog, smsHandler is not called, so this callback is what continues that path.
		SmsListFragment smsListFragment = new SmsListFragment(activity, tempConsume.getCustomer(), sms, consumeId,
				selectedItem -> activity.notifyBackToPreviousLevel(activity, 2));
		
		Log.d("DM_DEBUG", "send sms enter policy: " + smsPolicy + ", channel: " + channelType);
		// 自动发送策略
		if(smsPolicy == 0) {
			sendByChannel(activity, smsListFragment, channelType, consumeId);
			if(smsHandler!=null) {
				smsHandler.onRefreshRequest(null);
			}
		}
		else {
			ConfirmDialog.open(activity, "是否要给用户发送消费提醒短信？",
					b -> {
						if (b) sendByChannel(activity, smsListFragment, channelType, consumeId);
						else {
							if(smsHandler!=null) {
								smsHandler.onRefreshRequest(null);
							}
						}
					});
		}		
	}

	/**
	 * Default entry with check true, so SQB consumes go to the scanner first.
	 */
	private static void doPostFastCheckOut(final CommonListActivity activity, final TempConsume tempConsume) {
		doPostFastCheckOut(activity, tempConsume, true);
	}
	
	private static void doPostFastCheckOut(final CommonListActivity activity, final TempConsume tempConsume, boolean check) {
		if(check && tempConsume.getMajorPaymentId() == PaymentType.SQB.getId()) {
			// Yuan are converted to cents, with 0.5 added so truncation rounds. For example 12.34
			// * 100 in float may land just under 1234, and adding 0.5 keeps it at 1234. A zero
			// amount skips the scanner and posts at once.
			amount = (int)(tempConsume.getMajorPaymentValue()*100+0.5);
			if(amount > 0) {
				Intent intent = new Intent(activity, SQBScanQrCodeActivity.class);
				activity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
				return;
			}
		}
		
		MmcAsyncPostDialog pd = new MmcAsyncPostDialog(activity, null, "快速结账");
		
		// All consume fields travel as request headers; the optional ones are added only when they
		// apply.
		pd.setHeader("majorpaymentid", String.valueOf(tempConsume.getMajorPaymentId()));
		pd.setHeader("majorvalue", MMCUtil.getFloatToStr(tempConsume.getMajorPaymentValue()));
		if(!TextUtils.isEmpty(sqb_consume_sn) && tempConsume.getMajorPaymentId() == PaymentType.SQB.getId()) {
			pd.setHeader("sqbOrderSn", sqb_consume_sn);
		}
		
		// VIP consumes require a customer; its id, earned points and any stored password are sent.
		if(tempConsume.getMajorPaymentId() == PaymentType.VIP.getId()) {
			Customer customer = tempConsume.getCustomer();
			pd.setHeader("customerid", String.valueOf(customer.getId()));
			int points = getPoints(tempConsume);
			if(points>=0) {
				pd.setHeader("points", String.valueOf(points));
			}	
			String password = customer.getPasswd();
			if(!TextUtils.isEmpty(password))
				pd.setHeader("password", password);
		}
		
		if(!Fusion.isEmpty(tempConsume.getSecondaryPaymentName())) {
			pd.setHeader("secondarypaymentid", String.valueOf(tempConsume.getSecondaryPaymentId()));
			pd.setHeader("secondaryvalue", MMCUtil.getFloatToStr(tempConsume.getSecondaryPaymentValue()));
		}
		
		pd.setHeader("sendWx", "false");

		// handleResponse parses the body with fastjson and returns its code. A parse failure or a
		// null result returns HANDLE_EXCEPTION. onSuccess and onFail then read the stored
		// responses object.
		pd.request(MMCUtil.getUrl("api/consume/tempconsume.do"), new AsyncPostDialog.IAsyncPostTask() {
			JSONObject responses = null;
			@Override
			public boolean onSuccess() {
				// The object field is a JSON string holding the new consume id and the balance and
				// points after the consume.
				long consumeId = JSON.parseObject(responses.getString("object")).getLongValue("id");
				
				float moneyAfterConsume = JSON.parseObject(responses.getString("object")).getFloatValue("moneyAfterConsume");
				float pointAfterConsume = JSON.parseObject(responses.getString("object")).getFloatValue("pointsAfterConsume");
				
				speakConsumeContent(tempConsume, moneyAfterConsume, pointAfterConsume);
				
				if(activity instanceof DMFragmentActivity) {
					((DMFragmentActivity)activity).needBack = false;
				}
				
				// A VIP payment on a points card, or any consume with a secondary payment, gets an
				// extra back() call here.
				if (tempConsume.getMajorPaymentId() == PaymentType.VIP.getId() && tempConsume.getCustomer().getGrade().getCardType() == CardType.POINTS) {
					activity.back();
				}
				
				if(!Fusion.isEmpty(tempConsume.getSecondaryPaymentName())) {
					activity.back();
				}

				// After printing, VIP consumes go on to the SMS step and then the notification
				// call, whose callback does the final back(). Other consumes go back at once. A
				// DMFragmentActivity gets a second back() on both paths.
				doPrinter(activity, tempConsume, moneyAfterConsume, consumeId, (obj) -> {
					if (tempConsume.getMajorPaymentId() == PaymentType.VIP.getId()) {
						sendSms(activity, tempConsume, consumeId, moneyAfterConsume, pointAfterConsume, (obj1) -> {
							NotificationModel.consumeWechatNotify(activity, tempConsume.getCustomer().getId(), consumeId, 0l, 0, (obj2)->{
								activity.back();
								if(activity instanceof DMFragmentActivity) {
									activity.back();
								}
							});
						});
					}
					else {
						activity.back();
						if (activity instanceof DMFragmentActivity) {
							activity.back();
						}
					}
				});

				return true;
			}

			@Override
			public boolean onFail() {
				// Shows the server's result message and returns true when one exists; otherwise
				// returns false.
				if(responses != null && responses.getString("result") != null) {
					MMCUtil.syncForcePrompt(responses.getString("result"));
					return true;
				}
				return false;
			}
	
			@Override
			public int handleResponse(String response) {
				try {
					com.elvator.support.Log.d("fast checkout response:" + response);
					responses = JSON.parseObject(response);
					if (responses != null) {
						return responses.getIntValue("code");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});		
	}

	@Override
	public String getPromptText() {
		return "支付方式选择界面";
	}
}
