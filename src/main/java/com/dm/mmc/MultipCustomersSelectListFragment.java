/*
 * Lets the user pick customers (or, in fast mode, shows all of them preselected), reads the SMS
 * text, and hands the selection to SmsSendMethodSelector. The send result comes back through
 * smsSendHandler. On success it shows a prompt. On failure it trims customersSelected to the
 * failed numbers and opens FailSmsListFragment, which offers retries over the server or the
 * device's SIM slots, for one customer or for all. Retry results remove customers that succeeded
 * from that same shared list, which the fail screen displays.
 */
package com.dm.mmc;

import android.telephony.TelephonyManager;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.smsclient.SmsLinkageTaskDialog;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mmc.smsservice.PreferenceListFragment;
import com.dm.mmc.smsservice.SlotNetworkOperater;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.enumerate.Role;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipCustomersSelectListFragment extends
		MultipleSelCommonListFragment {

	private final List<BeanListItem> customers = new ArrayList<>();
	/**
	 * Shared by selection, the send handler and the fail screen; after a failure it holds only
	 * customers whose tel is among the failed numbers.
	 */
	private final List<Customer> customersSelected = new ArrayList<>();
	/**
	 * Entered once and reused for every retry.
	 */
	private String smsContent = null;

	private final RefreshRequestHandler smsSendHandler = new RefreshRequestHandler() {

		@Override
		public void onRefreshRequest(Object obj) {
			SendSmsResult sendSmsResult = (SendSmsResult) obj;

			// Goes back one screen before showing either outcome.
			mActivity.back();
			if (sendSmsResult.isSuccess()) {
				MMCUtil.syncForcePrompt("短信发送成功");
			} else {
				// Example: selected A, B, C with failed numbers [B's tel] leaves only B.
				Iterator<Customer> iterator = customersSelected.iterator();
				while (iterator.hasNext()) {
					Customer customer = iterator.next();
					if (!contain(sendSmsResult.getFailedNumber(),
							customer.getTel())) {
						iterator.remove();
					}
				}

				mActivity.enter(new FailSmsListFragment(mActivity));
			}
		}

		// Exact string match over the whole list.
		private boolean contain(List<String> items, String item) {
			for (String anItem : items) {
				if (anItem.equals(item)) {
					return true;
				}
			}

			return false;
		}
	};

	/**
	 * When true, manual selection is skipped and every customer is shown already selected.
	 */
	private boolean fastMethod = false;

	public MultipCustomersSelectListFragment(CommonListActivity activity,List<Customer> customers) {
		super(activity);
		this.customers.addAll(customers);
	}

	public MultipCustomersSelectListFragment(CommonListActivity activity,List<Customer> customers, boolean fastMethod) {
		this(activity, customers);
		this.fastMethod = fastMethod;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (fastMethod) {
			// A confirm command sits above the preselected customers.
			listModel.add(new MmcListItem(R.string.ensure, mActivity.getString(R.string.fast_send_sms)));
			List<BeanListItem> items = getListItems();
			if (!Fusion.isEmpty(items)) {
				for (BeanListItem item : items) {
					MultipSelItem multipSelItem = new MultipSelItem(item);
					multipSelItem.setSelected(true);
					listModel.add(multipSelItem);
				}
			}
		} else {
			super.fillListView(listModel);
		}
	}

	@Override
	protected List<BeanListItem> getListItems() {
		return customers;
	}

	@Override
	protected void onSelectedFinish(List<BeanListItem> selectedItems) {
		// Cleared first so a new round does not carry customers from an earlier one.
		customersSelected.clear();
		for (BeanListItem item : selectedItems) {
			Customer customer = (Customer) item;
			customersSelected.add(customer);
		}

		MmcInputDialog.openInput(this, "请输入短信内容", null, InputType.TYPE_CLASS_TEXT,
				MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {

					@Override
					public void onInput(final String text) {
						smsContent = text;

						// Example: three selected customers give "确定要给3个会员发送短信吗？".
						String promt = MessageFormat.format("确定要给{0}个会员发送短信吗？",
								customersSelected.size());
						mActivity.enter(new SmsSendMethodSelector(mActivity,
								promt, smsContent, customersSelected,
								smsSendHandler));
					}
				});
	}

	@Override
	public String getPromptText() {
		return "会员选择界面";
	}

	/**
	 * Retry screen over customersSelected; since it adds that list directly, removals appear after
	 * refreshListView. Leaving asks for confirmation.
	 */
	private class FailSmsListFragment extends CommonListFragment {

		private Customer currentCustomer = null;

		public FailSmsListFragment(CommonListActivity activity) {
			super(activity);
		}

		@Override
		public void fillListView(List<ListItem> listModel) {
			listModel.addAll(customersSelected);
		}

		@Override
		public void onDataItemClicked(ListItem item) {
			if (item instanceof Customer) {
				currentCustomer = (Customer) item;
				enterOperateFragment();
			}
		}

		private void enterOperateFragment() {
			// "All" options are offered only when the list shows more than one item.
			final boolean needAllItem = getListModel().size() > 1;
			mActivity.enter(new CommonListFragment(mActivity) {

				@Override
				public void fillListView(List<ListItem> listModel) {
					// A boss with the device SMS sender enabled gets no server retry options;
					// everyone else does.
					if (MemCache.getRole() == Role.BOSS
							&& PreferenceListFragment.getInstance(mActivity)
									.isSmsSenderEnable()) {

					} else {
						listModel.add(new MmcListItem(
								R.string.smssendbyremote_retry, mActivity
										.getString(R.string.smssendbyremote_retry)));
						if (needAllItem) {
							listModel.add(new MmcListItem(
									R.string.all_smssendbyremote_retry,
									mActivity
											.getString(R.string.all_smssendbyremote_retry)));
						}

					}
					// With two SIMs, each ready slot (0, 1) adds options prefixed by its operator
					// name; otherwise slot -1 stands for the single SIM.
					if (SmsSender.getInstance(mActivity).isMultipSimDevice()
							&& SlotNetworkOperater
									.isMultipSimDevice(mActivity)) {
						if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater
								.getSimState(mActivity, 0)) {

							listModel
									.add(new MmcListItem(
											R.string.smssendbyslot0_retry,
											SlotNetworkOperater
													.getNetworkOperateName(
															mActivity, 0)
													+ mActivity
															.getString(R.string.smssendbyslot0_retry)));

							if (needAllItem) {
								listModel
										.add(new MmcListItem(
												R.string.all_smssendbyslot0_retry,
												SlotNetworkOperater
														.getNetworkOperateName(
																mActivity, 0)
														+ mActivity
																.getString(R.string.all_smssendbyslot0_retry)));
							}

						}
						if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater
								.getSimState(mActivity, 1)) {
							listModel
									.add(new MmcListItem(
											R.string.smssendbyslot1_retry,
											SlotNetworkOperater
													.getNetworkOperateName(
															mActivity, 1)
													+ mActivity
															.getString(R.string.smssendbyslot1_retry)));

							if (needAllItem) {
								listModel
										.add(new MmcListItem(
												R.string.all_smssendbyslot1_retry,
												SlotNetworkOperater
														.getNetworkOperateName(
																mActivity, 1)
														+ mActivity
																.getString(R.string.all_smssendbyslot1_retry)));
							}

						}

					} else {
						if (TelephonyManager.SIM_STATE_READY == SlotNetworkOperater
								.getSimState(mActivity, -1)) {
							listModel
									.add(new MmcListItem(
											R.string.smssendbylocate_retry,
											SlotNetworkOperater
													.getNetworkOperateName(
															mActivity, -1)
													+ mActivity
															.getString(R.string.smssendbylocate_retry)));
							if (needAllItem) {
								listModel
										.add(new MmcListItem(
												R.string.all_smssendbylocate_retry,
												SlotNetworkOperater
														.getNetworkOperateName(
																mActivity, -1)
														+ mActivity
																.getString(R.string.all_smssendbylocate_retry)));
							}
						}
					}
				}

				@Override
				public void onCmdItemClicked(CmdListItem item) {
					// Closes this option menu first, so the retry result is handled back on the
					// fail screen.
					mActivity.back();
					switch (item.cmdStrId) {
					case R.string.all_smssendbylocate_retry:
						sendSmsByLocate(null, -1);
						break;
					case R.string.all_smssendbyremote_retry:
						sendSmsByRemote(null);
						break;
					case R.string.all_smssendbyslot0_retry:
						sendSmsByLocate(null, 0);
						break;
					case R.string.all_smssendbyslot1_retry:
						sendSmsByLocate(null, 1);
						break;
					case R.string.smssendbylocate_retry:
						sendSmsByLocate(currentCustomer, -1);
						break;
					case R.string.smssendbyremote_retry:
						sendSmsByRemote(currentCustomer);
						break;
					case R.string.smssendbyslot0_retry:
						sendSmsByLocate(currentCustomer, 0);
						break;
					case R.string.smssendbyslot1_retry:
						sendSmsByLocate(currentCustomer, 1);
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
		 * A null customer means every customer in the list model; the message goes out through the
		 * server task.
		 */
		private void sendSmsByRemote(final Customer customer) {
			SendSmsItem mSendSmsItem = new SendSmsItem();
			List<String> numbers = new ArrayList<String>();
			if (customer != null) {
				numbers.add(customer.getTel());
			} else {
				for (ListItem listItem : getListModel()) {
					if (listItem instanceof Customer) {
						numbers.add(((Customer) listItem).getTel());
					}
				}
			}

			mSendSmsItem.setPhoneNumber(numbers);
			mSendSmsItem.setContent(smsContent);

			// The server and local routes share handleSendbyLocateResponce for their results.
			new SmsLinkageTaskDialog(mActivity, null, "发送短信")
					.open(new RefreshRequestHandler() {

						@Override
						public void onRefreshRequest(Object response) {
							handleSendbyLocateResponce(customer,
									(SendSmsResult) response);
						}
					}, mSendSmsItem);
		}

		private void sendSmsByLocate(final Customer customer, int slot) {
			SendSmsItem mSendSmsItem = new SendSmsItem();
			List<String> numbers = new ArrayList<String>();
			if (customer != null) {
				numbers.add(customer.getTel());
			} else {
				for (ListItem listItem : getListModel()) {
					if (listItem instanceof Customer) {
						numbers.add(((Customer) listItem).getTel());
					}
				}
			}

			mSendSmsItem.setPhoneNumber(numbers);
			mSendSmsItem.setContent(smsContent);

			new SmsSendByLocateTaskDialog(mActivity, null, "发送短信").open(slot,
					new RefreshRequestHandler() {

						@Override
						public void onRefreshRequest(Object response) {
							handleSendbyLocateResponce(customer,
									(SendSmsResult) response);
						}

					}, mSendSmsItem);
		}

		private void handleSendbyLocateResponce(final Customer customer,
				SendSmsResult mSendSmsResult) {
			// Total is failures plus successes, e.g. 2 failed of 5 shows "总共发送5条，成功3条，失败2条".
			if (!mSendSmsResult.isSuccess()) {
				ConfirmDialog.open(
						mActivity,
						MessageFormat.format("总共发送{0}条，成功{1}条，失败{2}条，失败原因:{3}!",
								mSendSmsResult.getFailCount()
										+ mSendSmsResult.getSuccessCount(),
								mSendSmsResult.getSuccessCount(),
								mSendSmsResult.getFailCount(),
								SmsSender.getFailDes(mSendSmsResult.getReason())),
						"", result -> {
						});

				List<String> failed = mSendSmsResult.getFailedNumber();
				// Only an "all" retry trims the list to the failed numbers; a failed single retry
				// leaves it unchanged.
				if (customer == null) {
					Iterator<Customer> iterator = customersSelected.iterator();
					while (iterator.hasNext()) {
						String number = iterator.next().getTel();
						boolean remove = true;
						for (String item : failed) {
							if (number.equals(item)) {
								remove = false;
								break;
							}
						}

						if (remove) {
							iterator.remove();
						}
					}

					refreshListView();
				}
			} else {
				// After confirming, a single success removes that customer and goes back once none
				// remain; an "all" success goes back at once.
				ConfirmDialog.open(mActivity, "短信发送成功", "", result -> {
					if (customer != null) {
						customersSelected.remove(customer);

						if (customersSelected.size() > 0) {
							refreshListView();
						} else {
							mActivity.back();
						}
					} else {
						mActivity.back();
					}
				});
			}
		}

		@Override
		public String getBackConfirmPromt() {
			return "确定对短信发送失败的会员不做处理吗？";
		}

		@Override
		public String getPromptText() {
			return "短信重发界面";
		}

		@Override
		public boolean isBackConfirm() {
			return true;
		}

	}

}
