/*
 * A list screen for resending a failed customer reminder SMS. It shows one customer row, and
 * clicking that row opens a second screen of resend routes: the cloud server, a remote linked
 * device, or a local SIM. The remote and local routes build the message text with getSmsContent
 * and report through handleSendbyLocateResponce. The cloud routes post ids to a server endpoint
 * and report through handleSendbyCloudResponse. Both handlers end in one of two ways:
 * onSendResult, which closes the screen and notifies refhandler, or refreshListView, which keeps
 * the user here to try another route.
 */
package com.dm.mmc;

import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Sms;
import com.dm.bean.response.SMSDataResponse;
import com.dm.mmc.action.ReChargeAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.smsclient.SmsLinkageTaskDialog;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mmc.smsservice.SlotNetworkOperater;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.SMSLog;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.Supply;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.SmsType;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SmsListFragment extends CommonListFragment {

	/**
	 * The only row shown. It supplies the phone number and the card type, expiry and arrears used
	 * in the message text.
	 */
	private Customer customer;
	private Sms sms;
	/**
	 * Id sent for consume-type cloud resends. Constructors that take expenseId leave it at 0.
	 */
	private long conusmeId;
	/**
	 * Id sent for SELL cloud resends. Constructors that take conusmeId leave it at 0.
	 */
	private int expenseId;

	/**
	 * Set only by the first constructor, so it is null otherwise. It is notified after a
	 * successful send and on confirmed back.
	 */
	private CommonListFragment.RefreshRequestHandler refhandler;

	public SmsListFragment(CommonListActivity context, Customer customer, Sms sms, long conusmeId, CommonListFragment.RefreshRequestHandler refhandler) {
		super(context);
		this.customer = customer;
		this.sms = sms;
		this.conusmeId = conusmeId;
		this.refhandler = refhandler;
	}

	public SmsListFragment(CommonListActivity context, Customer customer, Sms sms, long conusmeId) {
		super(context);
		this.customer = customer;
		this.sms = sms;
		this.conusmeId = conusmeId;
	}

	/**
	 * Java overload resolution picks this constructor for an int last argument and the previous
	 * one for a long. Passing an int literal therefore fills expenseId, not conusmeId.
	 */
	public SmsListFragment(CommonListActivity context, Customer customer, Sms sms, int expenseId) {
		super(context);
		this.customer = customer;
		this.sms = sms;
		this.expenseId = expenseId;
	}

	/**
	 * Sets neither customer nor sms. The caller must not fill the list or send with an instance
	 * built only this way.
	 */
	public SmsListFragment(CommonListActivity context) {
		super(context);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// Exactly one row, so the list has nothing to page or sort.
		listModel.add(customer);
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		// Only the customer row reacts to a click; any other item is ignored.
		if (item instanceof Customer) {
			enterOperateFragment();
		}
	}

	private void enterOperateFragment() {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> listModel) {
				// The cloud and remote routes are always offered, whatever the SIM state.
				listModel.add(new MmcListItem(R.string.smssendbycloud_retry, mActivity.getString(R.string.smssendbycloud_retry)));
				listModel.add(new MmcListItem(R.string.smssendbyremote_retry, mActivity.getString(R.string.smssendbyremote_retry)));

				// Per-slot entries appear only when both SmsSender and SlotNetworkOperater report
				// multiple SIMs. Each slot is listed only if its SIM is READY, and its label is
				// prefixed with that slot's network operator name. Otherwise slot -1 stands for
				// the device's single SIM.
				if (SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {
					if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, 0)) {
						listModel.add(new MmcListItem(R.string.smssendbyslot0_retry, SlotNetworkOperater.getNetworkOperateName(mActivity, 0) + mActivity.getString(R.string.smssendbyslot0_retry)));
					}

					if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, 1)) {
						listModel.add(new MmcListItem(R.string.smssendbyslot1_retry, SlotNetworkOperater.getNetworkOperateName(mActivity, 1) + mActivity.getString(R.string.smssendbyslot1_retry)));
					}
				} else {
					if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, -1)) {
						listModel.add(new MmcListItem(R.string.smssendbylocate_retry, SlotNetworkOperater.getNetworkOperateName(mActivity, -1) + mActivity.getString(R.string.smssendbylocate_retry)));
					}
				}
			}

			@Override
			public void onCmdItemClicked(CmdListItem item) {
				// The options screen is popped before dispatch, so the chosen route's dialog and
				// later result prompts run over this fragment.
				mActivity.back();

				switch (item.cmdStrId) {
					case R.string.smssendbycloud_retry:
						// SELL messages use expenseId, which selects the int overload and the
						// expense endpoint. All other types use conusmeId, which selects the long
						// overload and the consume endpoints.
						if (sms.getSmsType() == SmsType.SELL) {
							sendSmsByCloud(expenseId);
						} else {
							sendSmsByCloud(conusmeId);
						}
						break;
					case R.string.smssendbylocate_retry:
						sendSmsByLocate(-1);
						break;
					case R.string.smssendbyremote_retry:
						sendSmsByRemote();
						break;
					case R.string.smssendbyslot0_retry:
						sendSmsByLocate(0);
						break;
					case R.string.smssendbyslot1_retry:
						sendSmsByLocate(1);
						break;

					default:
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
	 * Acts only when at least one customer is passed and ReChargeAction.isSendConsumeSms is false.
	 * In that case it pops this screen and notifies refhandler with null.
	 */
	public void onSendResult(Customer... cu) {
		if (cu != null && cu.length > 0) {
			if (!ReChargeAction.isSendConsumeSms) {
				mActivity.back();

				if (refhandler != null) {
					refhandler.onRefreshRequest(null);
				}
			}
		}
	}

	@Override
	public boolean onBackConfirm() {
		// The caller is asked to refresh even though no resend happened, so its list reflects the
		// abandoned reminder.
		if (refhandler != null) {
			refhandler.onRefreshRequest(null);
		}

		// The fragment pops itself only inside a DMFragmentActivity. Returning true reports that
		// the back press was handled.
		if (mActivity instanceof DMFragmentActivity) {
			mActivity.back();
		}

		return true;
	}

	@Override
	public boolean isBackConfirm() {
		// Back confirmation is required only for CONSUME messages, so leaving a failed consume
		// reminder asks the user first.
		return sms.getSmsType() == SmsType.CONSUME ? true : false;
	}

	public void sendSmsByLocate() {
		// Reads the system-send preference and the configured local slot, where -2 is the value
		// checked for "no slot chosen".
		boolean isSendBySystem = PreferenceCache.sendSmsBySystem(mActivity);
		int sendByLocateRemind = SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot();
		int sendByLocateSlot = sendByLocateRemind;

		// 未启用系统短信发送且未设置卡槽时不发送
		if (isSendBySystem == false) {
			// With system sending off and no slot, nothing is sent and the inherited handler, not
			// refhandler, is told to refresh. When system sending is on, -2 is passed through
			// unchanged.
			if (sendByLocateRemind == -2) {
				if (handler != null) {
					handler.onRefreshRequest(null);
				}
				return;
			}
		}

		sendSmsByLocate(sendByLocateSlot);
	}

	public void sendSmsByLocate(int sendByLocateSlot) {
		// The item carries one recipient, the customer's phone number, and the text from
		// getSmsContent. The slot argument is -1 for the single SIM, or 0 or 1 for a specific
		// card.
		SendSmsItem item = new SendSmsItem();
		List<String> tels = new ArrayList<String>();
		tels.add(customer.getTel());
		item.setPhoneNumber(tels);
		item.setContent(getSmsContent(sms));//短信内容
		SmsSendByLocateTaskDialog dlg = new SmsSendByLocateTaskDialog(mActivity, null, "发送消费提醒短信");
		dlg.open(sendByLocateSlot, new RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object result) {
				// The dialog's result is cast to SendSmsResult, so the dialog must deliver that
				// type.
				SendSmsResult mSendSmsResult = (SendSmsResult) result;
				handleSendbyLocateResponce(mSendSmsResult);
			}
		}, item);
	}

	public void sendSmsByRemote() {
		// Same payload as the local route, but it is handed to SmsLinkageTaskDialog and shares the
		// same result handling.
		SendSmsItem item = new SendSmsItem();
		List<String> tels = new ArrayList<String>();
		tels.add(customer.getTel());
		item.setPhoneNumber(tels);
		item.setContent(getSmsContent(sms));

		SmsLinkageTaskDialog dlg = new SmsLinkageTaskDialog(mActivity, null, "发送消费提醒短信");
		dlg.open(new RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object result) {
				SendSmsResult mSendSmsResult = (SendSmsResult) result;
				handleSendbyLocateResponce(mSendSmsResult);
			}
		}, item);
	}

	public void handleSendbyLocateResponce(SendSmsResult mSendSmsResult) {
		// On failure, the reason code is turned into text by SmsSender.getFailDes and the list is
		// refreshed so the user stays to pick another route. On success, onSendResult may close
		// the screen.
		if (!mSendSmsResult.isSuccess()) {
			Log.e("失败了");
			MMCUtil.syncForcePrompt(MessageFormat.format("发送消费提醒短信失败，失败原因:{0}!", SmsSender.getFailDes(mSendSmsResult.getReason())));
			refreshListView();
		} else {
			Log.e("成功了");
			MMCUtil.syncForcePrompt("提醒短信发送成功");
			onSendResult(customer);
		}
	}

	/**
	 * 获取本次消费的短信内容
	 */
	public String getConsumeSmsContent(Sms sms) {

		// Pieces are appended in a fixed order: greeting, spend and balance or counts details,
		// total arrears, points, expiry, store name, then the optional store remark. Each piece
		// after the greeting ends with a Chinese comma, so the store name closes the sentence.
		StringBuilder sb = new StringBuilder();

		sb.append("尊敬的会员，");
		if (customer.isStoredValueCard()) {
			sb.append("您本次消费");
			sb.append(MMCUtil.getFloatToStr(sms.getRealPay()));
			sb.append("元，");
			sb.append("卡内余额");
			sb.append(MMCUtil.getFloatToStr(sms.getMoneyAfterConsume()));
			sb.append("元，");
		} else if (customer.isCountsCard()) {
			// For counts cards the spend detail is skipped when consumeDetails is empty, but the
			// remaining-content part is always appended.
			if (!Fusion.isEmpty(sms.consumeDetails)) {
				sb.append("您本次消费：");
				sb.append(sms.consumeDetails);
			}
			sb.append("卡内剩余：");
			sb.append(customer.getOnceContent());
		}


		// Total arrears adds this visit's arrears to the customer's outstanding charge and consume
		// debts. For example, 10 + 5 + 0 = 15 is appended, while -20 + 5 + 0 = -15 is left out
		// because only a positive total is shown.
		float arrears = (sms.getThistimeArrears() + customer.getOwCharge() + customer.getOwConsume());
		Log.e("sms.getThistimeArrears() " + sms.getThistimeArrears() + "customer.getOwCharge()  " + customer.getOwCharge() + " customer.getOwConsume() " + customer.getOwConsume());
		if (arrears > 0) {
			sb.append("共计欠款");
			sb.append(MMCUtil.getFloatToStr(arrears));
			sb.append("元，");
		}

        if (!customer.isCountsCard()) {
            // Points are shown only for non-counts cards when the global points switch is on
            // together with the switch matching the card type: scorecard consume points for POINTS
            // cards, stored-card consume points for NORMAL cards.
            if (MemCache.getVip_points_turn_on() &&MemCache.getVip_scorecard_consumepoints_turn_on() && customer.getGrade().getCardType() == CardType.POINTS) {
                sb.append("会员积分");
                sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
                sb.append("，");
            } else if (MemCache.getVip_points_turn_on() &&  MemCache.getVip_storedcard_consumepoints_turn_on() && customer.getGrade().getCardType() == CardType.NORMAL) {
                sb.append("会员积分");
                sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
                sb.append("，");
            }
        }

		if (customer.getVdate() != null) {
			// The expiry date is printed as year-month-day, and only when the customer has one.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sb.append("会员有效期到");
			sb.append(sdf.format(customer.getVdate()));
			sb.append("，");
		}

		sb.append(PreferenceCache.getCurrentStoreName(mActivity));

		//如果设置打开了，则在短信后加上广告语
		Boolean isExtraAds = Boolean.valueOf(PreferenceCache.getStoreOption(Option.SMS_EXTRA_ADS));
		if (isExtraAds) {
			Store mStore = PreferenceCache.getCurrentStore(mActivity);
			if (mStore != null) {
				String remark = mStore.getRemark();
				if (remark != null && remark.length() > 0) {
					sb.append("，");
					sb.append(remark);
				}
			}
		}

		return sb.toString();
	}

	public String getSmsContent(Sms sms) {

		StringBuilder sb = new StringBuilder();

		sb.append("尊敬的会员，");

		// Builds the message for the four handled types. Any other type gets only the greeting and
		// the store name.
		if (sms.getSmsType() == SmsType.CONSUME) {
			// A nonzero points spend gives a points-only message, with no money, arrears or
			// points-balance lines. The expiry date is still appended after it.
			if (sms.getPoints() != 0) {
				sb.append("您本次消费");
				sb.append(MMCUtil.getFloatToStr(sms.getPoints()));
				sb.append("积分，");
				sb.append("剩余");
				sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
				sb.append("积分，");
			} else {
				if (customer.isStoredValueCard()) {
					sb.append("您本次消费");
					sb.append(MMCUtil.getFloatToStr(sms.getRealPay()));
					sb.append("元，");
					sb.append("卡内余额");
					sb.append(MMCUtil.getFloatToStr(sms.getMoneyAfterConsume()));
					sb.append("元，");
				} else if (customer.isCountsCard() && !Fusion.isEmpty(sms.consumeDetails)) {
					sb.append("您本次消费：");
					sb.append(sms.consumeDetails);
				}

				// Remaining details are appended for any card type when present, with their own
				// leading comma.
				if(!Fusion.isEmpty(sms.remainDetails)) {
					sb.append("，卡内剩余：");
					sb.append(sms.remainDetails);
				}

				float arrears = (sms.getThistimeArrears() + customer.getOwCharge() + customer.getOwConsume());
				if (arrears > 0) {
					sb.append("共计欠款");
					sb.append(MMCUtil.getFloatToStr(arrears));
					sb.append("元，");
				}

				if (!customer.isCountsCard()) {
					if (MemCache.getVip_points_turn_on() &&MemCache.getVip_scorecard_consumepoints_turn_on() && customer.getGrade().getCardType() == CardType.POINTS) {
						sb.append("会员积分");
						sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
						sb.append("，");
					} else if (MemCache.getVip_points_turn_on() &&  MemCache.getVip_storedcard_consumepoints_turn_on() && customer.getGrade().getCardType() == CardType.NORMAL) {
						sb.append("会员积分");
						sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
						sb.append("，");
					}
				}
			}

			if (customer.getVdate() != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sb.append("会员有效期到");
				sb.append(sdf.format(customer.getVdate()));
				sb.append("，");
			}

		} else if (sms.getSmsType() == SmsType.MODIFYCONSUME) {
			// States the wrong original amount and the corrected real pay, followed by the balance
			// after the correction.
			sb.append("您上次消费");
			sb.append(MMCUtil.getFloatToStr(sms.getOriginRealPay()));
			sb.append("元为误操作产生，");
			sb.append("现将费用修改为");
			sb.append(MMCUtil.getFloatToStr(sms.getRealPay()));
			sb.append("元，");
			sb.append("卡内余额");
			sb.append(MMCUtil.getFloatToStr(sms.getMoneyAfterConsume()));
			sb.append("元，");
		} else if (sms.getSmsType() == SmsType.DELETECONSUME) {
			// States the deleted original amount and the balance after it was removed.
			sb.append("您上次消费");
			sb.append(MMCUtil.getFloatToStr(sms.getOriginRealPay()));
			sb.append("元为误操作产生，");
			sb.append("现将该笔费用删除，");
			sb.append("卡内余额");
			sb.append(MMCUtil.getFloatToStr(sms.getMoneyAfterConsume()));
			sb.append("元，");
		} else if (sms.getSmsType() == SmsType.SELL) {
			Util.Log("MMC","ENter into this points is:" + sms.getPoints());
			if (sms.getPoints() != 0) {
				sb.append("您本次消费");
				sb.append(MMCUtil.getFloatToStr(sms.getPoints()));
				sb.append("积分，");
				sb.append("剩余");
				sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
				sb.append("积分，");
			} else {
				sb.append("您本次消费");
				sb.append(MMCUtil.getFloatToStr(sms.getRealPay()));
				sb.append("元，");
				// The balance line appears only for NORMAL cards. Unlike CONSUME, the points check
				// below runs without excluding counts cards.
				if (customer.getGrade().getCardType() == CardType.NORMAL) {
					sb.append("卡内余额");
					sb.append(MMCUtil.getFloatToStr(sms.getMoneyAfterConsume()));
					sb.append("元，");
				}
				float arrears = (sms.getThistimeArrears() + customer.getOwCharge() + customer.getOwConsume());
				Log.e("sms.getThistimeArrears() " + sms.getThistimeArrears() + "customer.getOwCharge()  " + customer.getOwCharge() + " customer.getOwConsume() " + customer.getOwConsume());
				if (arrears > 0) {
					sb.append("共计欠款");
					sb.append(MMCUtil.getFloatToStr(arrears));
					sb.append("元，");
				}
                if (MemCache.getVip_points_turn_on() &&MemCache.getVip_scorecard_consumepoints_turn_on() && customer.getGrade().getCardType() == CardType.POINTS) {
                    sb.append("会员积分");
                    sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
                    sb.append("，");
                } else if (MemCache.getVip_points_turn_on() &&  MemCache.getVip_storedcard_consumepoints_turn_on() && customer.getGrade().getCardType() == CardType.NORMAL) {
                    sb.append("会员积分");
                    sb.append(MMCUtil.getFloatToStr(sms.getPointAfterConsume()));
                    sb.append("，");
                }
			}

			if (customer.getVdate() != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sb.append("会员有效期到");
				sb.append(sdf.format(customer.getVdate()));
				sb.append("，");
			}
		}

		sb.append(PreferenceCache.getCurrentStoreName(mActivity));

		//如果设置打开了，则在短信后加上广告语
		Boolean isExtraAds = Boolean.valueOf(PreferenceCache.getStoreOption(Option.SMS_EXTRA_ADS));
		if (isExtraAds) {
			Store mStore = PreferenceCache.getCurrentStore(mActivity);
			if (mStore != null) {
				String remark = mStore.getRemark();
				if (remark != null && remark.length() > 0) {
					sb.append("，");
					sb.append(remark);
				}
			}
		}

		return sb.toString();

	}

	public void sendSmsByCloud(final int expenseId) {
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "发送消费提醒短信");
		// The amount difference marks a corrected sale. For example, original 100 and real pay 80
		// give 20, so the header modify=1 is sent; equal amounts send no modify header.
		float jc = sms.getOriginRealPay() - sms.getRealPay();
		//判断是否为误操作
		if (sms.getSmsType() == SmsType.SELL && jc != 0) {
			dlg.setHeader("modify", String.valueOf(1));
		}
		String url = null;
		if (sms.getSmsType() == SmsType.SELL) {
			// The expense id travels as an HTTP header, not in the body.
			dlg.setHeader("id", String.valueOf(expenseId));
			url = "api/expense/sendsms.do";
		}
		dlg.request(MMCUtil.getUrl(url), new AsyncPostDialog.IAsyncPostTask() {
			private SMSDataResponse<Supply> response = null;
			@Override
			public boolean onSuccess() {
				handleSendbyCloudResponse(response);
				return true;
			}

			@Override
			public boolean onFail() {
				// Failures go through the same handler, which refreshes the list when there is no
				// parsed response. The return value reports whether a response was parsed.
				handleSendbyCloudResponse(response);
				return response != null;
			}
			@Override
			public int handleResponse(String respStr) throws Exception {
				try {
					Log.d("sendsms response:" + respStr);
					response = JSON.parseObject(respStr, new TypeReference<SMSDataResponse<Supply>>() {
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

	public void sendSmsByCloud(long consumeId) {
		// Supply id 0 selects the plain consume endpoint, unless the message is DELETECONSUME.
		sendSmsByCloud(consumeId, 0);
	}

	public void sendSmsByCloud(final long consumeid, final long supplyid) {
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "发送消费提醒短信");
		float jc = sms.getOriginRealPay() - sms.getRealPay();
		//判断是否为误操作
		if (sms.getSmsType() == SmsType.MODIFYCONSUME && jc != 0) {
			dlg.setHeader("modify", String.valueOf(1));
		}

		String url = null;
		// The endpoint is chosen by case. DELETECONSUME posts the money and customer id. A
		// positive supply id posts both ids to the v2 endpoint. Otherwise the consume id alone is
		// sent as "id".
		if (sms.getSmsType() == SmsType.DELETECONSUME) {
			dlg.setHeader("money", String.valueOf(sms.getRealPay()));
			dlg.setHeader("customerid", String.valueOf(customer.getId()));
			url = "api/consume/senddeletesms.do";
		} else if (supplyid > 0) {
			dlg.setHeader("consumeid", String.valueOf(consumeid));
			dlg.setHeader("supplyid", String.valueOf(supplyid));
			url = "api/consume/sendsmsv2.do";
		} else {
			dlg.setHeader("id", String.valueOf(consumeid));
			url = "api/consume/sendsms.do";
		}
		dlg.request(MMCUtil.getUrl(url), new AsyncPostDialog.IAsyncPostTask() {
			private SMSDataResponse<Consume> response = null;
			@Override
			public boolean onSuccess() {
				handleSendbyCloudResponse(response);
				return true;
			}

			@Override
			public boolean onFail() {
				handleSendbyCloudResponse(response);
				return response != null;
			}
			@Override
			public int handleResponse(String respStr) throws Exception {
				try {
					Log.d("sendsms response:" + respStr);
					// Same parsing rule as the expense variant, typed for Consume data.
					response = JSON.parseObject(respStr, new TypeReference<SMSDataResponse<Consume>>() {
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

	public void handleSendbyCloudResponse(SMSDataResponse<?> response) {
		// A missing response or missing sms1 refreshes the list without a prompt. The user gets no
		// message in that case.
		if (response == null) {
			Log.e("handleSendbyCloudResponse 失败了");
			refreshListView();
			return;
		}

		// This local variable hides the sms field and holds the server's send log for this
		// attempt.
		SMSLog sms = response.getSms1();
		if (sms == null) {
			Log.e("handleSendbyCloudResponse 失败了");
			refreshListView();
			return;
		}

		// Server codes 1 and 200 both count as sent. Any other code shows the server's remark as
		// the reason and keeps the screen open.
		if (sms.getCode() == 1 || sms.getCode() == 200) {
			MMCUtil.syncForcePrompt("发送消费提醒短信成功");
			Log.e("handleSendbyCloudResponse 成功");
			onSendResult(customer);
		} else {
			MMCUtil.syncForcePrompt(sms.getRemark());
			Log.e("handleSendbyCloudResponse 失败");
			refreshListView();
		}
	}

	@Override
	public String getBackConfirmPromt() {
		// Shown when isBackConfirm is true; onBackConfirm runs only if the user accepts.
		return "确定对发送失败的消费提醒不做处理吗？";
	}

	@Override
	public String getPromptText() {
		return "消费提醒重发界面";
	}

}
