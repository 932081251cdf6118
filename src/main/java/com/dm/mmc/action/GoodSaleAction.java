/*
 * Submits a goods-sale checkout to the server and drives the steps that follow it.
 * confirmCheckoutPrompt builds a summary of amounts and debts and may ask for a debt command or a
 * confirmation. preDoAction then either hands an SQB amount to a callback or calls doAction.
 * doAction adjusts commissions, the payment split and points on the Supply and posts it to
 * api/expense/sell.do. On success, checkoutSuccess announces the result, prints, and for members
 * may send an SMS. Setters fill shared fields before checkout, and consumeDebt, debt and
 * secondPayValue are filled along the way for the later print and SMS steps.
 */
package com.dm.mmc.action;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dm.bean.response.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Sms;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.SmsListFragment;
import com.dm.mmc.SmsSettingsListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageManualSelector;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.SmsType;
import com.dm.support.SpeakerUtil;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GoodSaleAction extends CustomerAction
{
	/**
	 * Callback for the SQB branch of preDoAction, which calls it instead of doAction; the amount
	 * is the payable value times 100, rounded, and sqbOrderSn, if set later, is sent as a header
	 * by doAction.
	 */
	public interface CheckSQBPay {
		public void doSQBPay(int amount, String description);
	}
	
	/**
	 * Id of the saved Supply as returned by the server; set in onSuccess and passed to the SMS
	 * steps.
	 */
	private int supplyId;
	/**
	 * Customer balance read when the server answers, paired with the server's post-sale balance in
	 * moneyAfterConsume for printing.
	 */
	private float moneyBeforeConsume;
	private float moneyAfterConsume;
	
	/**
	 * The amount the goods were priced at; realPay is what is actually charged, and a difference
	 * between them scales commissions in doAction.
	 */
	private float shouldPay;
	private float realPay;
	/**
	 * Kept equal to points by both setters; printConsumeTicket zeroes it for non-exchange sales
	 * before printing.
	 */
	private int shouldPayPointValue;
	private int points;
	
	private Supply supply;
	private CommonListActivity mActivity = null;
	
	private List<WorkOrder> consumeWorkOrders = null;
	private boolean isPointExchange = false;
	private boolean isLinkageMode = false;
	private String remark;
	
	/**
	 * Shortfall left owing when the member balance does not cover realPay and no second payment
	 * was chosen; set in doAction.
	 */
	private float debt = 0f;				//支付欠账
	private Payment payment;				//补差价支付方式
	/**
	 * Shortfall covered by the second payment method instead of the balance; set in doAction only
	 * when payment is not null.
	 */
	private float secondPayValue;			//补差价
	/**
	 * Set only by confirmCheckoutPrompt, so doAction's point calculation relies on that prompt
	 * having run first.
	 */
	private float consumeDebt;				//本次消费欠款
	private String sqbOrderSn;
	
	/**
	 * Requires supply to be set; a null supply only shows a prompt and nothing is sent.
	 */
	@Override
	public void doAction(final CommonListActivity activity) {
		this.mActivity = activity;
		if(supply == null){
			MMCUtil.syncForcePrompt("账单错误，请重新尝试！");
			return;
		}
		// needBack is cleared before going back; noVipCheckoutSuccess sets it to true again.
		if(activity instanceof DMFragmentActivity){
			((DMFragmentActivity)activity).needBack = false;
			activity.back();
		}
		MmcAsyncPostDialog mpd=new MmcAsyncPostDialog(activity, null, "提交结帐");
		
		// Work orders with id -1 are left out, and the header is sent only if at least one id
		// remains.
		if(consumeWorkOrders != null) {
			List<Integer> consumeCriteria = new ArrayList<Integer>();
			for(WorkOrder w : consumeWorkOrders) {
				if(w.getId() != -1) {
					consumeCriteria.add(w.getId());
				}
			}
			if(!Fusion.isEmpty(consumeCriteria)) {
				mpd.setHeader("ordercriteria", JSON.toJSONString(consumeCriteria));	
			}
		}
		
		List<SupplyExpense> supplyExpenses = supply.getSupplyExpenses();
		// Lines with no employee get zero commission, so only assigned lines carry commission into
		// the scaling below.
		for(SupplyExpense se : supplyExpenses) {
			if(se.getEmployeeId() == 0) {
				se.setCommission(0);
			}
		}
		
		// Commission is scaled by realPay / shouldPay, e.g. shouldPay 100 and realPay 80 give rate
		// 0.8, so a commission of 10 becomes 8; lines whose good has commType 0 keep their fixed
		// commission.
		if(shouldPay != realPay) { //手工改变实际金额的情况下
			float rate = realPay / shouldPay;
			for(SupplyExpense se : supplyExpenses) {
				if((se.getGood() == null || se.getGood().getCommType() != 0) && se.getEmployeeId() != 0) {
					se.setCommission(se.getCommission() * rate);
				}
			}
		}
		
		// The major payment absorbs any difference so the two parts add up to realPay, e.g.
		// realPay 80 with a secondary value of 30 sets the major value to 50.
		if(supply.getMajorPaymentValue() + supply.getSecondaryPaymentValue() != realPay) {
			supply.setMajorPaymentValue(realPay - supply.getSecondaryPaymentValue());
		}
		
		if(customer != null) {
			if(isPointExchange) {
				// Not enough points stops the checkout here, before any request is made.
				if(supply.getPointPaymentValue() > customer.getPoints()) {
					MMCUtil.syncForcePrompt("消费用户积分不足，不可积分兑换！");
					return;
				}
				// A point exchange carries no money and earns no points, so all money values and
				// points are zeroed.
				supply.setMajorPaymentId(-2);//不取储值的ID
				supply.setPoints(0);
				supply.setMajorPaymentValue(0);
				supply.setSecondaryPaymentValue(0);
			} else {
				if(MemCache.getVip_points_turn_on()){
					if(customer.getGrade().getCardType() == CardType.NORMAL && MemCache.getVip_storedcard_consumepoints_turn_on()){
						// Exchange values of 0.01 or less give zero points instead of a division;
						// otherwise e.g. realPay 100, consumeDebt 20 and exchange value 10 give
						// (100 - 20) / 10 = 8 points, with the fraction cut off.
						if (MemCache.getVip_storedcard_consumepoints_exchangevalue() <= 0.01){
							supply.setPoints(0);
						} else {
							supply.setPoints((int)((realPay - consumeDebt) / MemCache.getVip_storedcard_consumepoints_exchangevalue()));
						}
					}else if(customer.getGrade().getCardType() == CardType.POINTS && MemCache.getVip_scorecard_consumepoints_turn_on()){
						if (MemCache.getVip_scorecard_consumepoints_exchangevalue() <= 0.01){
							supply.setPoints(0);
						} else {
							// Points cards earn on the full realPay, with no debt deducted.
							supply.setPoints((int)(realPay / MemCache.getVip_scorecard_consumepoints_exchangevalue()));
						}
					}
				}
			}
			mpd.setHeader("customerid", String.valueOf(customer.getId()));
			if(!Fusion.isEmpty(customer.getPasswd())){
				mpd.setHeader("password", customer.getPasswd());
			}
			// Part of realPay the balance cannot cover, e.g. balance 50 and realPay 80 leave 30,
			// which becomes debt without a second payment or secondPayValue with one.
			float vipPayValue = this.realPay - this.getVipPayValue();
			if(vipPayValue > 0){
				if(payment == null) {
					setDebt(vipPayValue);
				}else {
					setSecondPayValue(vipPayValue);
				}
				
			}
		}
		supply.setRemark(this.remark);
		// The Supply is sent as JSON filtered by the BeanListItem property filter, after the
		// remark and all adjustments above are applied.
		mpd.setHeader("expense",JSON.toJSONString(supply, BeanListItem.getPropertyFilter()));
		if(!TextUtils.isEmpty(sqbOrderSn)) {
			mpd.setHeader("sqbOrderSn", sqbOrderSn);
		}
		
		mpd.request(MMCUtil.getUrl("api/expense/sell.do"), new AsyncPostDialog.IAsyncPostTask()
		{
			private DataResponse<Supply> response = null;
			
			// Writes the server's id, post-sale balance and post-sale points into the local supply
			// so printing and SMS use them.
			@Override
			public boolean onSuccess() {
				Supply responseSupply = response.getObject();
				supplyId = responseSupply.getId();
				if(customer != null) {
					moneyAfterConsume = responseSupply.getMoneyAfterConsume();
					// Taken from the customer object, which is not updated by this sale, so it
					// holds the balance from before the sale.
					moneyBeforeConsume = customer.getBalance();
				}
				supply.setId(supplyId);
				supply.setMoneyAfterConsume(moneyAfterConsume);
				supply.setPointsAfterConsume(responseSupply.getPointsAfterConsume());
				
				checkoutSuccess();
				return true;
			}
			
			@Override
			public boolean onFail() {
				try{
					if(response != null && response.getResult() != null){
						ConfirmDialog.open(activity, response.getResult(), "", new ConfirmDialog.ConfirmListener() {
							@Override
							public void confirm(boolean result) {
							}
						});
						return true;
					}
					return false;
				}finally{
					activity.back();
				}
			}
			
			@Override
			public int handleResponse(String content) {
				try{
					response = JSON.parseObject(content, new TypeReference<DataResponse<Supply>>(){});
					if(response != null){
						return response.getCode();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
	
	/**
	 * The summary is only text; the branches below decide whether a debt command, a confirm dialog
	 * or nothing stands before preDoAction.
	 */
	public void confirmCheckoutPrompt(final CommonListActivity activity, final CheckSQBPay checkSQBPay){
		StringBuilder sb = new StringBuilder();
		if(customer != null){
			// The customer already owes money on a charge or a past sale; this drives both the
			// warning text and the debt-command check.
			boolean isOweCharge = customer.getOwCharge() > 0 || customer.getOwConsume() > 0;
			if(!isPointExchange && isOweCharge){
				sb.append("此会员存在");
				if(customer.getOwCharge() > 0){
					sb.append("充值欠款").append(MMCUtil.getFloatToStr(customer.getOwCharge())).append("元");
				}
				if(customer.getOwConsume() > 0){
					sb.append("消费欠款").append(MMCUtil.getFloatToStr(customer.getOwConsume())).append("元");
				}
				sb.append("，");
			}
			sb.append("本次消费");
			if(!isPointExchange){
				sb.append("应收金额").append(MMCUtil.getFloatToStr(shouldPay)).append("元，");
				// Balance here is money plus bonus; the amount paid by card is the smaller of it
				// and realPay.
				float balance = customer.getMoney() + customer.getBonus();
				if(customer.getGrade().getCardType() == CardType.NORMAL) {
					sb.append("实收金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");
					if( realPay > balance){
						sb.append("刷卡金额").append(MMCUtil.getFloatToStr(balance)).append("元，");
					}else {
						sb.append("刷卡金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");
					}
					if(payment != null) {
						if(customer.getGrade().getCardType() != CardType.POINTS) {
							sb.append(payment.getName()).append("补差价").append(MMCUtil.getFloatToStr(realPay - getVipPayValue())).append("元。");
						}
					} else if(realPay > getVipPayValue()){
						consumeDebt = realPay - getVipPayValue();
						sb.append("本次消费欠款").append(MMCUtil.getFloatToStr(consumeDebt)).append("元。");
					}
				}else if(customer.getGrade().getCardType() == CardType.POINTS){
					if(realPay > getVipPayValue()){
						sb.append("实收金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");
						if(payment != null) {
							sb.append(payment.getName()).append(MMCUtil.getFloatToStr(realPay - getVipPayValue())).append("元。");
						}
					}else if(realPay == 0){
						sb.append("实收金额").append(MMCUtil.getFloatToStr(realPay)).append("元。");
					}
				}
			} else {
				sb.append(" 积分").append(shouldPayPointValue).append("，");
			}
			// Boolean.parseBoolean gives false for null or any text other than "true", so the
			// command is asked only when the option is exactly true (case ignored) and the
			// customer owes money.
			String command_enable = PreferenceCache.getStoreOption(Option.ENABLE_DEBT_COMMAND);//获取是否开启欠款口令开关
			if(isOweCharge && Boolean.parseBoolean(command_enable)){
				final String command = PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE);
				MmcInputDialog.openInput(activity, sb + "请输入口令", null, null, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new MmcInputDialog.InputHandler() {
					@Override
					public void onReceive(String text) {
						// An exact, case-sensitive match is needed; a wrong command stops here
						// with only a prompt.
						if(command.equals(text)){
							preDoAction(activity, checkSQBPay);
						}else{
							MMCUtil.syncForcePrompt("口令不正确！");
						}
					}
				});
			} else if(PreferenceCache.isEnableCheckoutConfirmDialog(activity)){
				ConfirmDialog.open(activity, sb + "确定要结帐吗？", new ConfirmDialog.ConfirmListener(){
					@Override
					public void confirm(boolean result) {
						if(result){
							preDoAction(activity, checkSQBPay);
						}
					}
				});
			}else{
				preDoAction(activity, checkSQBPay);
			}
		}else{
			// Without a customer there is no balance or debt, so only the due and charged amounts
			// are shown.
			sb.append("本次消费").append("应收金额").append(MMCUtil.getFloatToStr(shouldPay)).append("元，").append("实收金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");
			if(PreferenceCache.isEnableCheckoutConfirmDialog(activity)){
				ConfirmDialog.open(activity, sb + "确定要结帐吗？", new ConfirmDialog.ConfirmListener(){
					@Override
					public void confirm(boolean result) {
						if (result) {
							preDoAction(activity, checkSQBPay);
						}
					}
				});
			} else {
				preDoAction(activity, checkSQBPay);
			}
		}
	}
	
	/**
	 * Goes to the SQB callback only when the payment is SQB, the amount is positive and a callback
	 * exists; otherwise it checks out directly.
	 */
	private void preDoAction(CommonListActivity activity, CheckSQBPay checkSQBPay) {
		if (payment != null && payment.getId() == PaymentType.SQB.getId()) {
			int sqbPayValue = 0;
			if (customer != null) {
				if (customer.getGrade().getCardType() == CardType.NORMAL) {
					// Members pay by SQB only the part the balance does not cover; adding 0.5
					// before the int cast rounds to the nearest hundredth, e.g. 12.345 * 100 + 0.5
					// = 1235.0 gives 1235.
					sqbPayValue = (int)((realPay - getVipPayValue()) * 100 + 0.5);
				} else if (customer.getGrade().getCardType() == CardType.POINTS) {
					sqbPayValue = (int)(realPay * 100 + 0.5);
				}
			} else {
				sqbPayValue = (int)(realPay * 100 + 0.5);
			}
			
			if (sqbPayValue > 0 && checkSQBPay != null) {
				checkSQBPay.doSQBPay(sqbPayValue, "商品消费");			
			} else {
				doAction(activity);
			}
		} else {
			doAction(activity);
		}
	}
	
	/**
	 * Part of realPay the balance can pay: the smaller of the two, or 0 when the balance is zero
	 * or negative.
	 */
	private float getVipPayValue(){
		float balance = customer.getBalance();
		if(balance > 0){
			return balance > realPay ? realPay : balance;
		}
		return 0.0f;
	}

	/**
	 * Non-members, and members who did not pay from the balance, only print; members also go back
	 * 2 levels, or 3 when a second payment method was used.
	 */
	private void checkoutSuccess(){
		speakCheckoutSuccess();
		if(customer == null || supply.getMajorPaymentId() != PaymentType.VIP.getId()){//非会员
			noVipCheckoutSuccess();
		} else {// 会员
			if(isPointExchange){
				this.mActivity.notifyBackToPreviousLevel(this.mActivity, 2);
				vipCheckoutSuccess();
			}else {
				if (payment == null) {
					this.mActivity.notifyBackToPreviousLevel(this.mActivity, 2);
					vipCheckoutSuccess();
				} else {
					this.mActivity.notifyBackToPreviousLevel(this.mActivity, 3);
					vipCheckoutSuccess();
				}
			}
		}
	}

	private void speakCheckoutSuccess(){
		int speakerType = PreferenceCache.getDMSpeakerType(this.mActivity);
		final boolean dmSpeakerEnable = PreferenceCache.getDMSpeakerEnable(this.mActivity);
		// Speech is used only when the speaker is enabled, its type is 1 or 2 and the speaker has
		// been set up.
		final boolean speak = dmSpeakerEnable && (speakerType == 1 || speakerType == 2) && MMCUtil.getSpeakerUtil().isIsInitSpeak();
		List<String> prompts = new ArrayList<String>();
		String msg = null;
		if(speak){
			prompts.add("尊敬的客户您好");
			prompts.add("您本次消费");
			prompts.addAll(SpeakerUtil.parseNumberArray(realPay, true));
			prompts.add("元");
		}
		if(customer == null || supply.getMajorPaymentId() != PaymentType.VIP.getId()){
			//非会员
			Log.d("DM_DEBUG", "非会员购买商品流程...");
		} else {
			// 会员
			if(customer.getGrade().getCardType() == CardType.NORMAL){
				// Point exchanges and points cards show a text message instead, so the spoken
				// prompts are cleared.
				if(isPointExchange()){
					msg = MessageFormat.format("结帐成功，卡上积分{0}", MMCUtil.getFloatToStr(this.supply.getPointsAfterConsume()));
					prompts.clear();
				} else {
					// This local total hides the field and adds this sale's debt to the customer's
					// earlier charge and consumption debts.
					float debt = this.debt + customer.getOwCharge() + customer.getOwConsume();
					if(speak){
						if(PreferenceCache.getDMSpeakerBalanceEnable(this.mActivity)){
							prompts.add("卡内余额");
							prompts.addAll(SpeakerUtil.parseNumberArray(moneyAfterConsume, true));
							prompts.add("元");
							if(debt > 0){
								prompts.add("共计欠款");
								prompts.addAll(SpeakerUtil.parseNumberArray(debt, true));
								prompts.add("元");
							}
						}
						if(PreferenceCache.getDMSpeakerValidEnable()){
							if(customer.getVdate() != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(customer.getVdate());
								prompts.add("会员有效期到");
								prompts.addAll(SpeakerUtil.parseNumberArray(cal.get(Calendar.YEAR), false));
								prompts.add("年");
								// Calendar.MONTH counts from 0, so 1 is added to speak the
								// calendar month.
								prompts.addAll(SpeakerUtil.parseNumberArray(cal.get(Calendar.MONTH) + 1, true));
								prompts.add("月");
								prompts.addAll(SpeakerUtil.parseNumberArray(cal.get(Calendar.DATE), true));
								prompts.add("日");
							}
						}
						if(MemCache.getVip_points_turn_on()){
							prompts.add("会员积分");
							prompts.addAll(SpeakerUtil.parseNumberArray(this.supply.getPointsAfterConsume(), true));
							prompts.add("分");
						}
					} else {
						// Without speech, the text says the debt only when the total debt is
						// positive.
						msg = debt > 0 ? 
								MessageFormat.format("结帐成功，卡上余额{0}元，共计欠款{1}元，卡上积分{2}", 
										MMCUtil.getFloatToStr(moneyAfterConsume), MMCUtil.getFloatToStr(debt), MMCUtil.getFloatToStr(this.supply.getPointsAfterConsume()))
						: 
							MessageFormat.format("结帐成功，卡上余额{0}元，卡上积分{1}", MMCUtil.getFloatToStr(moneyAfterConsume), MMCUtil.getFloatToStr(this.supply.getPointsAfterConsume()));
					}
				}
			} else if (customer.getGrade().getCardType() == CardType.POINTS) {
				msg = MessageFormat.format("结帐成功，卡上积分{0}", MMCUtil.getFloatToStr(this.supply.getPointsAfterConsume()));
				prompts.clear();
			} else {//扣次卡就不用播放任何信息了
				prompts.clear();
			}
		}
		// Speech wins over the text message; msg is shown only if nothing is spoken.
		if(speak && !prompts.isEmpty()){
			prompts.add("请您带好随身物品欢迎您的下次光临");
			MMCUtil.getSpeakerUtil().speakAsync(prompts);
		}else if(!Fusion.isEmpty(msg)){
			MMCUtil.syncForcePrompt(msg);
		}
	}
	
	private void noVipCheckoutSuccess(){
		if(mActivity instanceof DMFragmentActivity){
			((DMFragmentActivity)mActivity).needBack = true;
		}
		XPrinterHelper.getInstance().changeActivity(mActivity);
		// Printing for non-members uses no customer or balances, and the screen goes back once the
		// print handler calls it.
		XPrinterHelper.getInstance().doPrintGoodSell(null, 0, 0, shouldPay, realPay, debt, secondPayValue, null, 0, supply.getSupplyExpenses(), new CommonListFragment.RefreshRequestHandler() { 
			@Override
			public void onRefreshRequest(Object entity) {
				mActivity.back();
			}
		});
	}
	
	private void vipCheckoutSuccess() {
		//是否自动提示发送短信
		int consumeSms =  Integer.parseInt(PreferenceCache.getStoreOption(Option.CONSUME_SMS));
		final int smsSendMethod = SmsSettingsListFragment.getInstance(this.mActivity).getSmsSendMethod();
		
		printConsumeTicket(new CommonListFragment.RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object entity) {
				// A customer with SMS policy 0 never gets the consumption SMS, whatever the store
				// option says.
				if (customer.getSmsPolicy() == 0 || consumeSms == 2) {
					mActivity.back();
					return;
				}
				Sms sms = getSupplyNotifySmsContent();
				final SmsListFragment smsListActivity = new SmsListFragment(mActivity, customer, sms, supplyId, new SmsListFragment.RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object entity) {
						mActivity.back();
					}
				});
				final int promptConsumeSms = consumeSms;
				if (promptConsumeSms == 1){
					// The question is asked only when a send method is set or a local slot other
					// than -2 is configured; otherwise it goes back silently.
					if(smsSendMethod != 0
					  || SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot() != -2){
						ConfirmDialog.open(mActivity,  "是否要给用户发送消费提醒短信？",
								new ConfirmDialog.ConfirmListener() {
									@Override
									public void confirm(boolean result) {
										if (result) {
											notifySms(smsListActivity, smsSendMethod, supplyId);
										} else {
											mActivity.back();
										}
									}
								});
					}else{
						mActivity.back();
					}
				}
				else if (promptConsumeSms == 0){
					notifySms(smsListActivity, smsSendMethod, supplyId);
				}
				else{
					mActivity.back();
				}
			}
		});
	}
	
	/**
	 * Point exchanges report the points spent; other sales report money values, with realPay put
	 * in both the real and the original amount.
	 */
	private Sms getSupplyNotifySmsContent(){
		Sms sms = new Sms();
		if(isPointExchange){
			sms.setPoints(shouldPayPointValue);
		}else {
			sms.setMoneyAfterConsume(moneyAfterConsume);
			sms.setRealPay(realPay);
			sms.setOriginRealPay(realPay);
			sms.setThistimeArrears(consumeDebt);
		}
		sms.setPointAfterConsume(supply.getPointsAfterConsume());
		sms.setSmsType(SmsType.SELL);
		return sms;
	}
	
	/**
	 * The SMS list is entered before sending; method 1 sends by cloud with the supply id, 2
	 * remotely, and any other value locally.
	 */
	private void notifySms(final SmsListFragment smsListActivity, int smsSendMethod, int supplyId){
		mActivity.enter(smsListActivity);
		if (smsSendMethod == 1) {
			smsListActivity.sendSmsByCloud(supplyId);
		} else if (smsSendMethod == 2) {
			smsListActivity.sendSmsByRemote();
		} else {
			smsListActivity.sendSmsByLocate();
		}
	}
	
	/**
	 * The handler is always called at the end, so the SMS step runs after printing, or right away
	 * when the print option is 2.
	 */
	private void printConsumeTicket(CommonListFragment.RefreshRequestHandler printerHandler){
		final XPrinterHelper helper = XPrinterHelper.getInstance();
		helper.changeActivity(mActivity);
		final CommonListFragment.RefreshRequestHandler handler = printerHandler;
		if(helper.getConsumePrintOption() == 2){
			handler.onRefreshRequest(null);
			return;
		}
		if (isLinkageMode()) {
			LinkageManualSelector lms = new LinkageManualSelector(mActivity, LinkageTaskDialog.REQUEST_FOR_PRINT, new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object entity) {
					mActivity.back();
					if (((LinkageManualSelector.LinkageManualResult)entity).getSelectMode() == LinkageManualSelector.SELECTMODE_LINKAGE) {
						MMCUtil.syncForcePrompt("联动打印成功");
					} else {
						helper.printGoodSell(customer, moneyBeforeConsume, moneyAfterConsume, shouldPay, realPay, debt, secondPayValue, null, true, supply.getSupplyExpenses());
					}
					handler.onRefreshRequest(null);
				}
			}) {
				// Backing out of the selector still calls the handler, so the SMS step is not
				// skipped.
				@Override
				public boolean isBackConfirm() {
					handler.onRefreshRequest(null);
					return super.isBackConfirm();
				}
			};
			mActivity.enter(lms);
		} else {
			// Zeroing here changes the field itself, so getShouldPayPointValue returns 0 after a
			// non-exchange print.
			if (!isPointExchange) {
				shouldPayPointValue = 0;
			}
			helper.doPrintGoodSell(customer, moneyBeforeConsume, moneyAfterConsume, shouldPay, realPay, debt, secondPayValue, null, shouldPayPointValue, supply.getSupplyExpenses(), handler);
		}
	}
	
	public Supply getSupply() {
		return supply;
	}

	public float getShouldPay() {
		return shouldPay;
	}

	public float getRealPay() {
		return realPay;
	}

	public int getPoints() {
		return points;
	}

	public int getShouldPayPointValue() {
		return shouldPayPointValue;
	}

	public boolean isPointExchange() {
		return isPointExchange;
	}

	public boolean isLinkageMode() {
		return isLinkageMode;
	}

	public void setSupply(Supply supply) {
		this.supply = supply;
	}

	public void setShouldPay(float shouldPay) {
		this.shouldPay = shouldPay;
	}

	public void setRealPay(float realPay) {
		this.realPay = realPay;
	}

	public void setPointExchange(boolean isPointExchange) {
		this.isPointExchange = isPointExchange;
	}

	/**
	 * Both this setter and setShouldPayPointValue write the same value to points and
	 * shouldPayPointValue, so the two stay equal until printConsumeTicket zeroes one.
	 */
	public void setPoints(int points) {
		this.points = points;
		this.shouldPayPointValue = points;
	}

	public void setShouldPayPointValue(int shouldPayPointValue) {
		this.points = shouldPayPointValue;
		this.shouldPayPointValue = shouldPayPointValue;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setLinkageMode(boolean isLinkageMode) {
		this.isLinkageMode = isLinkageMode;
	}

	public void setPayment(Payment payment) {
		this.payment = payment;
	}

	public void setDebt(float debt) {
		this.debt = debt;
	}

	public void setSecondPayValue(float secondPayValue) {
		this.secondPayValue = secondPayValue;
	}

	public void setConsumeWorkOrders(List<WorkOrder> consumeWorkOrders) {
		this.consumeWorkOrders = consumeWorkOrders;
	}

	public void setSqbOrderSn(String sqbOrderSn) {
		this.sqbOrderSn = sqbOrderSn;
	}
	
}
