/*
 * Runs a screen that moves member-card principal and gift balance from one customer to another,
 * then sends reminder SMS to the two cards. fillListView shows the editable state held in the
 * fields, and onCmdItemClicked edits it or picks the incoming card. checkTransfer gates
 * transfer(), which posts the amounts to the server. On success, transfer() updates both customers
 * locally and picks an SMS route: the server (cloud), a linkage device (remote), or a local SIM
 * slot. Failed sends open one shared TransferSmsListFragment that lists the customers still
 * unreminded and drops each one as a resend succeeds.
 */
package com.dm.mmc;

import android.telephony.TelephonyManager;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.SMSDataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.smsclient.SmsLinkageTaskDialog;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mmc.smsservice.SlotNetworkOperater;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.SMSLog;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TransferListFragment extends CommonInfoListFragment {

	/**
	 * Source card, set by the constructor; onSuccess nulls it when its SMS policy is 0, after
	 * which checkTransfer rejects any further transfer.
	 */
	private Customer account_out;

	/**
	 * Destination card; null until the picker in enterAccountInSelector sets it, and may be nulled
	 * again after a successful transfer.
	 */
	private Customer account_in = null;

	/**
	 * Principal and gift amounts, kept apart because each is checked against and subtracted from
	 * its own balance on the card.
	 */
	private float money, bonus;

	private String remark = null;

	/**
	 * When true, choosing the incoming account first reads a card code through LinkageTaskDialog
	 * and hands it to the picker.
	 */
	private final boolean isLinkage;

	/**
	 * account_out must be non-null here, since its balances are read at once.
	 */
	public TransferListFragment(CommonListActivity activity, Customer account_out, boolean isLinkage) {
		super(activity);

		this.account_out = account_out;
		this.isLinkage = isLinkage;

		// Both amounts default to the whole balance, so confirming without edits moves everything
		// off the card.
		this.money = account_out.getMoney();
		this.bonus = account_out.getBonus();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(
				new MmcListItem(R.string.account_out, mActivity.getString(R.string.account_out), account_out != null ? account_out.getCustomerInfo() : null));
		listModel.add(
				new MmcListItem(R.string.account_in, mActivity.getString(R.string.account_in), account_in != null ? account_in.getCustomerInfo() : null));
		listModel.add(new MmcListItem(R.string.transfer_money, mActivity, MMCUtil.getFloatStr(money)));
		listModel.add(new MmcListItem(R.string.transfer_bonus, mActivity, MMCUtil.getFloatStr(bonus)));
		listModel.add(new MmcListItem(R.string.transfer_clear, mActivity));
		listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));
		listModel.add(new MmcListItem(R.string.confirmtransfer, mActivity.getString(R.string.confirmtransfer)));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Dispatch is by the string resource id that each row was built with in fillListView.
		switch (item.cmdStrId) {
		case R.string.account_in:
			if (isLinkage) {
				// The code read by the linkage dialog becomes the picker's filter; the callback
				// returns true after opening the picker.
				new LinkageTaskDialog(mActivity, null, "联动获取卡号").open(1, String.valueOf(-1), code -> {
					enterAccountInSelector(code);
					return true;
				});
			} else {
				// Without linkage the picker gets a null code.
				enterAccountInSelector(null);
			}
			break;
		case R.string.remark:
			MmcInputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, null, new MmcInputDialog.OnInputResultLisener() {

				@Override
				public void onInputResult(String text) {
					// The fragment is marked changed before the state update, and the row
					// description is set directly so the refreshed list shows the new remark.
					setChanged(true);
					remark = text;
					item.cmdDes = text;
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		// transfer_num falls through, so it edits the principal just like transfer_money.
		case R.string.transfer_num:
		case R.string.transfer_money:
			// Float.parseFloat throws on text it cannot parse, so the number validator passed here
			// is what keeps such text from reaching the callback.
			MmcInputDialog.openInput(mActivity, "请输入转帐本金金额", null, MMCUtil.getFloatStr(money), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,  MMCUtil.getNumberInputValidator(), new MmcInputDialog.OnInputResultLisener() {

				@Override
				public void onInputResult(String text) {
					setChanged(true);
					money = Float.parseFloat(text);
					item.cmdDes = text+"元";
					refreshModel();
				}
			});
			break;
		case R.string.transfer_bonus:
			MmcInputDialog.openInput(mActivity, "请输入转帐赠金金额", null, MMCUtil.getFloatStr(bonus), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new  MmcInputDialog.OnInputResultLisener() {
				
				@Override
				public void onInputResult(String text) {
					setChanged(true);
					bonus = Float.parseFloat(text);
					item.cmdDes = text+"元";
					refreshModel();
				}
			});
			break;
		case R.string.transfer_clear:
			// Validation runs on the current amounts, before they are reset to the full balances.
			// For example, with both amounts edited to 0, checkTransfer fails and no full transfer
			// is offered.
			if (checkTransfer()) {
				ConfirmDialog.open(this, "确认要将会员卡内余额全部转出吗？", new ConfirmDialog.IConfirmResult() {
					
					@Override
					public void onConfirmResult(boolean result) {
						if(result) {
							money = account_out.getMoney();
							bonus = account_out.getBonus();
							transfer();
						}
					}
				});
			}
			break;
		case R.string.confirmtransfer:
			if (checkTransfer()) {
				transfer();
			}
			break;
		}
	}

	/**
	 * Checks run in order, and the first failure speaks its prompt and returns false. Example: out
	 * money 100, bonus 40, with money 50 and bonus 0 entered, passes every check.
	 */
	private boolean checkTransfer() {
		if (account_out == null) {
			MMCUtil.syncPrompt("转出账户不能为空,请选择转出账户");
			return false;
		}
		if (account_in == null) {
			MMCUtil.syncPrompt("转入账户不能为空,请选择转入账户");
			return false;
		}
		// Cards are compared by id, so picking the source customer as the destination is refused.
		if(account_in.getId() == account_out.getId()) {
			MMCUtil.syncPrompt("转出账户和转入账户不能相同,请检查转出账户和转入账户");
			return false;
		}
		// Each amount must be non-negative and their sum positive. For example, money 10 with
		// bonus -5 is refused even though the sum is 5.
		if (money < 0 || bonus < 0 || money+bonus <= 0) {
			MMCUtil.syncPrompt("转帐金额不能为空,请输入转帐金额");
			return false;
		}
		// Each amount is compared against its own balance on the card: money against the card's
		// money and bonus against the card's bonus.
		if (account_out.getMoney() < money || account_out.getBonus() < bonus) {
			MMCUtil.syncPrompt("转出账户余额不足,不允许转帐");
			return false;
		}
		return true;
	}

	/**
	 * Opens the customer picker. Its callback leaves a points card unselected with a prompt, so
	 * the picker stays open; any other pick is stored, marks the screen changed and returns here.
	 */
	private void enterAccountInSelector(String code) {
		CustomerManagerListFragment customerPicker = new CustomerManagerListFragment(mActivity, item -> {
			Customer picked = (Customer) item;
			// Assumes every picked customer has a non-null grade.
			if (picked.getGrade().getCardType() == CardType.POINTS) {
				MMCUtil.syncPrompt("积分卡用户不允许转账!");
				return;
			}
			account_in = picked;
			setChanged(true);
			mActivity.back();
		}, code);
		mActivity.enter(customerPicker);
	}

	/**
	 * All transfer data travels as request headers, including the source card's password; remark
	 * may be null.
	 */
	private void transfer() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "转帐") ;

		dialog.setHeader("outid", String.valueOf(account_out.getId()));
		dialog.setHeader("inid", String.valueOf(account_in.getId()));
		dialog.setHeader("money", String.valueOf(money));
		dialog.setHeader("bonus", String.valueOf(bonus));
		dialog.setHeader("remark", remark);
		dialog.setHeader("password", account_out.getPasswd());

		// From the branches below: option 0 sends reminders without asking, option 1 asks first.
		// parseInt throws if the stored option is not an integer.
		final int sendsmsOption = Integer.parseInt(PreferenceCache.getStoreOption(Option.TRANSFER_SMS));
		// Send method 1 routes through the server, 2 through a linkage device, and anything else
		// through a local SIM slot.
		final int sendmethod = SmsSettingsListFragment.getInstance(mActivity).getSmsSendMethod();
		// With this header set, onSuccess reads the SMS results out of the transfer response
		// itself instead of making a second request.
		if(sendsmsOption == 0&&sendmethod == 1) {
			// let the server send the reminder SMS together with the transfer
			dialog.setHeader("sms", String.valueOf(1));
		}

		dialog.request(MMCUtil.getUrl("api/customer/transfer.do"), new AsyncPostDialog.IAsyncPostTask() {

			// Shared between this task's callbacks: handleResponse fills it, and onSuccess and
			// onFail read it.
			private SMSDataResponse<Customer> response = null;

			@Override
			public int handleResponse(String res) {
				try {
					Log.d("----------transfer response:"+res);
					response = JSON.parseObject(res, new TypeReference<SMSDataResponse<Customer>>() {
					});
					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}

			@Override
			public boolean onSuccess() {
				mActivity.notifyBackToPreviousLevel(mActivity, 3);
				MMCUtil.syncForcePrompt("转帐成功");

				// The outgoing card is updated locally by subtracting money and bonus. The incoming card
				// below takes its figures from the customer object the server returns.
				float outBalance = account_out.getBalance() - money - bonus;
				// outBalance was read before these setters, so the amounts are taken off the
				// balance once. For example, balance 300 with money 50 and bonus 20 gives 230.
				account_out.setMoney(account_out.getMoney() - money);
				account_out.setBonus(account_out.getBonus() - bonus);
				account_out.updateItem(outBalance, 0);

				// Assumes the server returns the updated destination customer in the response's
				// object.
				Customer newac = response.getObject();
				account_in.setBonus(newac.getBonus());
				account_in.setMoney(newac.getMoney());
				account_in.setOwCharge(newac.getOwCharge());
				account_in.setOwConsume(newac.getOwConsume());
				account_in.updateItem(account_in.getBalance(), 0);

				// Customers whose SMS policy is 0 are dropped from the reminder by nulling the
				// fields; the later send calls and the confirm callback read these fields at that
				// time.
				if(account_in.getSmsPolicy() == 0) {
					account_in = null;
				}
				if(account_out.getSmsPolicy() == 0) {
					account_out = null;
				}

				// Reminders go out only if at least one side still wants them.
				if(account_in != null || account_out != null) {
					if(sendsmsOption == 0) {
						if(sendmethod == 1) {
							handlerSendbyCloudResponse(account_out, account_in, response);
						} else if(sendmethod == 2) {
							sendSmsByRemote(account_out, account_in);
						} else {
							sendSmsByLocate(account_out, account_in);
						}
					} else  if(sendsmsOption == 1&&(sendmethod != 0||SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot() != -2)) {
						ConfirmDialog.open(mActivity, "是否要发送转帐提醒短信", new ConfirmDialog.IConfirmResult() {

							@Override
							public void onConfirmResult(boolean result) {
								if(result) {
									if(sendmethod == 1) {
										// Under option 1 the transfer carried no sms header, so
										// the cloud route makes its own request here.
										sendSmsByCloud(account_out, account_in);
									} else  if(sendmethod == 2) {
										sendSmsByRemote(account_out, account_in);
									} else {
										sendSmsByLocate(account_out, account_in);
									}
								}
							}
						});
					}
				}
				return true;
			}

			@Override
			public boolean onFail() {
				// Shows the server's result text when there is one and returns true; otherwise
				// returns false.
				if (response != null && response.getResult() != null) {
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Builds the reminder from the fragment's fields rather than from any passed customer, so
	 * callers ask for a side only while that account field is non-null. Both sides quote the
	 * principal amount, then the card balance, any debt and the validity date, then the store
	 * name.
	 */
	private String getTransferSmsContent(boolean in) {
		StringBuilder content = new StringBuilder("尊敬的会员，");
		if(in) {
			content.append("您本次转入");
			content.append(MMCUtil.getFloatStr(money));
			content.append("元，");
			content.append("卡内余额");
			content.append(MMCUtil.getFloatToStr(account_in.getBalance()));
			content.append("元，");
			// Debt is charge debt plus consume debt and is shown only when positive; for example,
			// 30 plus 20 adds a debt of 50.
			float ow = account_in.getOwCharge()+account_in.getOwConsume();
			if(ow > 0) {
				content.append("共计欠款");
				content.append(MMCUtil.getFloatStr(ow));
				content.append("元，");
			}
			if(account_in.getVdate() != null) {
				// A new SimpleDateFormat per call, giving dates such as 2020-01-31.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				content.append("会员有效期到");
				content.append(sdf.format(account_in.getVdate()));
				content.append("，");
			}
		} else {
			content.append("您本次转出");
			content.append(MMCUtil.getFloatStr(money));
			content.append("元，");
			content.append("卡内余额");
			content.append(MMCUtil.getFloatToStr(account_out.getBalance()));
			content.append("元，");
			float ow = account_out.getOwCharge()+account_out.getOwConsume();
			if(ow > 0) {
				content.append("共计欠款");
				content.append(MMCUtil.getFloatStr(ow));
				content.append("元，");
			}
			if(account_out.getVdate() != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				content.append("会员有效期到");
				content.append(sdf.format(account_out.getVdate()));
				content.append("，");
			}
		}
		content.append(PreferenceCache.getCurrentStoreName(mActivity));
		// Boolean.parseBoolean is true only for "true" in any case, so a missing option adds no
		// store remark.
		if(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.SMS_EXTRA_ADS))) {
			Store store = PreferenceCache.getCurrentStore(mActivity);
			if(store != null) {
				String storeRemark = store.getRemark();
				if(storeRemark != null && storeRemark.length() > 0) {
					content.append("，");
					content.append(storeRemark);
				}
			}
		}
		return content.toString();
	}

	/**
	 * Slot -2 returns with no message sent and no retry screen opened.
	 */
	private void sendSmsByLocate(final Customer cout, final Customer cin) {
		int slot = SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot();		
		if(slot == -2) {
			return;
		}
		sendSmsByLocate(cout, cin, slot);
	}

	/**
	 * Always passes a two-element array, outgoing first and incoming second, with null for an
	 * absent customer; the result goes to handleSendbyLocateResponce with the same pair.
	 */
	private void sendSmsByLocate(final Customer cout, final Customer cin, int slot) {
		SendSmsItem ssiout = null;
		if(cout != null) {
			ssiout = new SendSmsItem();
			List<String> list = new ArrayList<String>();
			list.add(cout.getTel());
			ssiout.setPhoneNumber(list);
			ssiout.setContent(getTransferSmsContent(false));
		}
		SendSmsItem ssiin = null;
		if(cin != null) {
			ssiin = new SendSmsItem();
			List<String> list = new ArrayList<String>();
			list.add(cin.getTel());
			ssiin.setPhoneNumber(list);
			ssiin.setContent(getTransferSmsContent(true));
		}
		new SmsSendByLocateTaskDialog(mActivity, null, "发送转帐提醒短信").open(slot,
				object -> handleSendbyLocateResponce(cout, cin, (SendSmsResult)object),
				new SendSmsItem[]{ssiout, ssiin});
	}

	/**
	 * Created lazily on the first failed send and then reused, so later retries update the same
	 * list for the rest of this fragment's life.
	 */
	private TransferSmsListFragment mTransferSmsListFragment;

	/**
	 * Lists the customers whose reminder has not gone through. Tapping one opens a chooser of
	 * resend methods, and onSendResult removes customers as their sends succeed, closing the list
	 * once it is empty.
	 */
	private class TransferSmsListFragment extends CommonListFragment {

		/**
		 * Each is set to null once its reminder is confirmed sent, which stops the "all" retries
		 * from resending it.
		 */
		private Customer cout, cin;

		public TransferSmsListFragment(CommonListActivity activity, Customer cout, Customer cin) {
			super(activity);
			this.cout = cout;
			this.cin = cin;
		}

		@Override
		@SuppressWarnings("all")
		public void fillListView(List<ListItem> listModel) {
			// Customer objects serve directly as list rows.
			if(cout != null) {
				listModel.add(cout);
			}
			if(cin != null) {
				listModel.add(cin);
			}
		}

		/**
		 * The row last tapped; the chooser compares it to cout by reference to decide which single
		 * customer to resend to.
		 */
		private Customer currentCustomer = null;

		@Override
		public void onDataItemClicked(ListItem dataItem) {
			if(dataItem instanceof Customer) {
				currentCustomer = (Customer)dataItem;
				enterOperateFragment();
			}
		}

		@Override
		public boolean isBackConfirm() {
			return true;
		}

		@Override
		public String getBackConfirmPromt() {
			return "确定对发送失败的充值提醒不做处理吗？";
		}

		@Override
		public String getPromptText() {
			return "转帐提醒重发界面";
		}

		private void enterOperateFragment() {
			// "All" variants are offered only while both customers remain in the list.
			final boolean needAllItem = getListModel().size() > 1;
			mActivity.enter(new CommonListFragment(mActivity) {

				@Override
				public void fillListView(List<ListItem> listModel) {
					listModel.add(new MmcListItem(R.string.smssendbycloud_retry, mActivity.getString(R.string.smssendbycloud_retry)));
					if (needAllItem) {
						listModel.add(new MmcListItem(R.string.all_smssendbycloud_retry, mActivity.getString(R.string.all_smssendbycloud_retry)));
					}
					listModel.add(new MmcListItem(R.string.smssendbyremote_retry,
							mActivity.getString(R.string.smssendbyremote_retry)));
					if (needAllItem) {
						listModel.add(new MmcListItem(R.string.all_smssendbyremote_retry,
								mActivity.getString(R.string.all_smssendbyremote_retry)));
					}

					// Slot entries appear only for SIMs in the READY state; a single-SIM device
					// uses slot -1.
					if(SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {
						if(TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, 0)) {
							listModel.add(new MmcListItem(R.string.smssendbyslot0_retry,
									SlotNetworkOperater.getNetworkOperateName(mActivity,0)+mActivity.getString(R.string.smssendbyslot0_retry)));
							if (needAllItem) {
								listModel.add(new MmcListItem(R.string.all_smssendbyslot0_retry, SlotNetworkOperater.getNetworkOperateName(mActivity,0)+
										mActivity.getString(R.string.all_smssendbyslot0_retry)));
							}
						}
						if(TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, 1)) {
							listModel.add(new MmcListItem(R.string.smssendbyslot1_retry,
									SlotNetworkOperater.getNetworkOperateName(mActivity,1)+mActivity.getString(R.string.smssendbyslot1_retry)));
							if (needAllItem) {
								listModel.add(new MmcListItem(R.string.all_smssendbyslot1_retry, SlotNetworkOperater.getNetworkOperateName(mActivity,1)+
										mActivity.getString(R.string.all_smssendbyslot1_retry)));
							}
						}
					} else {
						if(TelephonyManager.SIM_STATE_READY == SlotNetworkOperater.getSimState(mActivity, -1)) {
							listModel.add(new MmcListItem(R.string.smssendbylocate_retry,
									SlotNetworkOperater.getNetworkOperateName(mActivity,-1)+mActivity.getString(R.string.smssendbylocate_retry)));
							if (needAllItem) {
								listModel.add(new MmcListItem(R.string.all_smssendbylocate_retry, SlotNetworkOperater.getNetworkOperateName(mActivity,-1)+
										mActivity.getString(R.string.all_smssendbylocate_retry)));
							}
						}
					}
				}

				@Override
				public void onCmdItemClicked(CmdListItem item) {
					// The chooser closes before the resend starts, so its result lands on the
					// retry list.
					mActivity.back();
					switch (item.cmdStrId) {
					case R.string.smssendbycloud_retry:
						// Any row that is not cout is treated as cin.
						if(currentCustomer == cout) {
							sendSmsByCloud(cout, null);
						} else {
							sendSmsByCloud(null, cin);
						}
						break;
					case R.string.all_smssendbycloud_retry:
						sendSmsByCloud(cout, cin);
						break;
					case R.string.smssendbyremote_retry:
						if(currentCustomer == cout) {
							sendSmsByRemote(cout, null);
						} else {
							sendSmsByRemote(null, cin);
						}
						break;
					case R.string.all_smssendbyremote_retry:
						sendSmsByRemote(cout, cin);
						break;
					case R.string.smssendbyslot0_retry:
						if(currentCustomer == cout) {
							sendSmsByLocate(cout, null, 0);
						} else {
							sendSmsByLocate(null, cin, 0);
						}
						break;
					case R.string.all_smssendbyslot0_retry:
						sendSmsByLocate(cout, cin, 0);
						break;
					case R.string.smssendbyslot1_retry:
						if(currentCustomer == cout) {
							sendSmsByLocate(cout, null, 1);
						} else {
							sendSmsByLocate(null, cin, 1);
						}
						break;
					case R.string.all_smssendbyslot1_retry:
						sendSmsByLocate(cout, cin, 1);
						break;
					case R.string.all_smssendbylocate_retry:
						sendSmsByLocate(cout, cin, -1);
						break;
					case R.string.smssendbylocate_retry:
						if(currentCustomer == cout) {
							sendSmsByLocate(cout, null, -1);
						} else {
							sendSmsByLocate(null, cin, -1);
						}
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
		 * Removes each non-null customer from the rows and clears the matching field; goes back
		 * when no rows remain, otherwise refreshes the list.
		 */
		private void onSendResult(Customer... cs) {
			if(cs != null && cs.length > 0) {
				List<ListItem> listModel = getListModel();
				for(Customer c : cs) {
					if (c != null) {
						listModel.remove(c);
						if (c == cin) {
							cin = null;
						} else if (c == cout) {
							cout = null;
						}
					}
				}
				if(Fusion.isEmpty(listModel)) {
					mActivity.back();
				} else {
					refreshListView();
				}
			}
		}
	}

	/**
	 * On failure the prompt reports the total as failures plus successes, so 1 success and 1
	 * failure reads as 2 sent. The retry list is opened once, then each customer whose number is
	 * not among the failed numbers is removed from it.
	 */
	private void handleSendbyLocateResponce(Customer cout, Customer cin, SendSmsResult mSendSmsResult) {
		if (!mSendSmsResult.isSuccess()) {
			MMCUtil.syncForcePrompt(MessageFormat.format("总共发送{0}条，成功{1}条，失败{2}条，失败原因:{3}!",
					mSendSmsResult.getFailCount() + mSendSmsResult.getSuccessCount(),
					mSendSmsResult.getSuccessCount(), mSendSmsResult.getFailCount(), SmsSender.getFailDes(mSendSmsResult.getReason())));
			if(mTransferSmsListFragment == null) {
				mTransferSmsListFragment = new TransferSmsListFragment(mActivity, cout, cin);
				mActivity.enter(mTransferSmsListFragment);
			}
			List<String> numbers = mSendSmsResult.getFailedNumber();
			// With no failed-number list, neither customer is removed.
			if(cout != null && numbers != null) {
				boolean needRemove = true;
				for(String s : numbers) {
					if(cout.getTel().equals(s)) {
						needRemove = false;
						break;
					}
				}
				if (needRemove) {
					mTransferSmsListFragment.onSendResult(cout);
				}
			}
			if(cin != null && numbers != null) {
				boolean needRemove = true;
				for(String s : numbers) {
					if(cin.getTel().equals(s)) {
						needRemove = false;
					}
				}
				if (needRemove) {
					mTransferSmsListFragment.onSendResult(cin);
				}
			}
		} else {
			// Full success clears both customers from an open retry list.
			MMCUtil.syncForcePrompt("提醒短信发送成功");
			if(mTransferSmsListFragment != null) {
				mTransferSmsListFragment.onSendResult(cout, cin);
			}
		}

	}

	/**
	 * Asks the server to send the reminders for the customers present, identified by id, along
	 * with the principal amount.
	 */
	private void sendSmsByCloud(final Customer cout, final Customer cin) {
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "发送转帐提醒短信");
		if(cout != null) {
			postDialog.setHeader("outid", String.valueOf(cout.getId()));
		}
		if(cin != null) {
			postDialog.setHeader("inid", String.valueOf(cin.getId()));
		}
		postDialog.setHeader("money", String.valueOf(money));
		postDialog.request(MMCUtil.getUrl("api/customer/transfersms.do"), new AsyncPostDialog.IAsyncPostTask() {

			private SMSDataResponse<Customer> response = null;

			@Override
			public int handleResponse(String res) {
				try {
					Log.d("sendsms response:"+res);
					response = JSON.parseObject(res, new TypeReference<SMSDataResponse<Customer>>() {
					});
					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}

			@Override
			public boolean onSuccess() {
				handlerSendbyCloudResponse(cout, cin, response);
				return true;
			}

			@Override
			public boolean onFail() {
				try {
					if (response != null && !Fusion.isEmpty(response.getResult())) {
						MMCUtil.syncPrompt(response.getResult());
						return true;
					}
					return false;
				} finally {
					// The finally block runs after the return value is chosen, so the retry list
					// opens whether or not a message was shown.
					handlerSendbyCloudResponse(cout, cin, null);
				}
			}
		});
	}

	/**
	 * A null response means the send failed outright, so the retry list opens with both customers.
	 * Otherwise sms1 belongs to the outgoing card and sms2 to the incoming card, and a code of 0
	 * or 200 counts as delivered; an absent customer counts as delivered.
	 */
	private void handlerSendbyCloudResponse(Customer cout, Customer cin, SMSDataResponse<?> response) {
		if (response == null) {
			if(mTransferSmsListFragment == null) {
				mTransferSmsListFragment = new TransferSmsListFragment(mActivity, cout, cin);
				mActivity.enter(mTransferSmsListFragment);
			}
		} else {
			boolean sms1Delivered = true;
			SMSLog sms1 = response.getSms1();
			if(cout != null) {
				// Assumes sms1 is present whenever an outgoing customer was sent.
				sms1Delivered = sms1.getCode() == 0||sms1.getCode() == 200;
			}
			boolean sms2Delivered = true;
			SMSLog sms2 = response.getSms2();
			if(cin != null) {
				sms2Delivered = sms2.getCode() == 0||sms2.getCode() == 200;
			}
			if(sms1Delivered&&sms2Delivered) {
				MMCUtil.syncForcePrompt("提醒短信发送成功");
				if(mTransferSmsListFragment != null) {
					mTransferSmsListFragment.onSendResult(cout, cin);
				}
			} else {
				// Example: out code 200 and in code 500 open the list with both customers, remove
				// the outgoing one, and prompt the incoming log's remark.
				if(mTransferSmsListFragment == null) {
					mTransferSmsListFragment = new TransferSmsListFragment(mActivity, cout, cin);
					mActivity.enter(mTransferSmsListFragment);
				}
				StringBuilder b = new StringBuilder();
				if (!sms1Delivered) {
					b.append("转出提醒");
					b.append(sms1.getRemark());
				} else if (mTransferSmsListFragment != null) {
					mTransferSmsListFragment.onSendResult(cout);
				}
				if (!sms2Delivered) {
					b.append("转入提醒");
					b.append(sms2.getRemark());
				} else if (mTransferSmsListFragment != null) {
					mTransferSmsListFragment.onSendResult(cin);
				}
				MMCUtil.syncForcePrompt(b.toString());
			}
		}

	}

	/**
	 * Sizes the array by how many customers are given, outgoing first. For example, with only cin
	 * the array has one element holding the incoming message.
	 */
	private void sendSmsByRemote(final Customer cout, final Customer cin) {
		int count = 1;
		final SendSmsItem[] items;
		if (cout != null && cin != null) {
			count = 2;
			items = new SendSmsItem[2];
		} else {
			items = new SendSmsItem[1];
		}

		if (cout != null) {
			SendSmsItem item = new SendSmsItem();
			List<String> list = new ArrayList<String>();
			list.add(cout.getTel());
			item.setPhoneNumber(list);
			item.setContent(getTransferSmsContent(false));
			items[0] = item;
		}
		if (cin != null) {
			SendSmsItem item = new SendSmsItem();
			List<String> list = new ArrayList<String>();
			list.add(cin.getTel());
			item.setPhoneNumber(list);
			item.setContent(getTransferSmsContent(true));
			if(count == 2) {
				items[1] = item;
			} else {
				items[0] = item;
			}
		}
		// Linkage results share the local-SIM handler, so retries and list updates behave the
		// same.
		new SmsLinkageTaskDialog(mActivity, null, "发送转帐提醒短信").open(
				object -> handleSendbyLocateResponce(cout, cin, (SendSmsResult)object), items);
	}

	@Override
	public String getBackConfirmPromt() {
		// Shown when leaving the screen before the transfer is finished.
		return "确定放弃转帐直接返回吗？";
	}

	@Override
	public String getPromptText() {
		return "转帐界面";
	}

}
