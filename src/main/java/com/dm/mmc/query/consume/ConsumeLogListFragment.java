/*
 * Pages through consume records fetched from "api/consume/querylist.do", filtered by the criteria
 * header and, when one is chosen, a payment id, and lets authorized users check, update, adjust or
 * delete each record. syncItems posts the request, its onSuccess drops the records that should not
 * show and passes the rest to setItems, and fillListView then wraps the items with previous and
 * next page commands. A click either opens an order update screen (fast checkout with an order
 * attached) or an operation selector, and deletion runs through deleteConsumeLog. The static
 * isFastCheckout flag is shared by every instance and read by the click, load and delete paths.
 */
package com.dm.mmc.query.consume;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.Sms;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.SmsListFragment;
import com.dm.mmc.SmsSettingsListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.util.DataSelector;
import com.dm.mmc.wxmp.OrderConsumeUpdateListFragment;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Customer;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.SmsType;
import com.dm.support.okhttp.model.NotificationModel;

import java.util.ArrayList;
import java.util.List;

public class ConsumeLogListFragment extends CommonPageListFragment {
	/**
	 * Page last requested, kept so refreshes after a check, update or set reload the same page
	 * rather than page 1.
	 */
	private int curPage = 1;
	private final String criteria;
	/**
	 * True only when the caller allows editing and the current role holds the matching permission
	 * code.
	 */
	private final boolean editAble;
	/**
	 * Static. The three-argument constructor resets it to false, and the four- or six-argument
	 * constructor then sets it to the given value.
	 */
	public static boolean isFastCheckout = false;
	private int paymentId = 0; // 支付方式
	private String paymentName = ""; // 支付方式名称

	public ConsumeLogListFragment(CommonListActivity mActivity, String criteria,
								  boolean editAble) {
		super(mActivity);
		this.criteria = criteria;
		// Clears the static flag first so a fast-checkout value left by an earlier instance does
		// not carry into a plain three-argument construction.
		ConsumeLogListFragment.isFastCheckout = false;
		// 收银员与其他角色使用不同的权限码
		String roleCode = MemCache.getRole() == Role.CASHIER ? "c_udcr" : "m_udcr";
		this.editAble = editAble && RolePermission.getInstance().isAuthorized(roleCode);
	}

	public ConsumeLogListFragment(CommonListActivity mActivity, String criteria,
								  boolean editAble, boolean isFastCheckout) {
		this(mActivity, criteria, editAble);
		// Runs after the chained constructor's reset, so the given value is the one that stays.
		ConsumeLogListFragment.isFastCheckout = isFastCheckout;
	}

	public ConsumeLogListFragment(CommonListActivity mActivity, String criteria,
								  boolean editAble, boolean isFastCheckout, int paymentId, String paymentName) {
		this(mActivity, criteria, editAble, isFastCheckout);
		this.paymentId = paymentId;
		this.paymentName = paymentName;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// A null list means no page has loaded yet: request page 1 and leave the list empty for
		// this pass.
		if (items == null) {
			syncItems(1);
			return;
		}

		if (currentPagination != null && currentPagination.isHasPrev())
			listModel.add(new CmdListItem(R.string.previouspage, mActivity
					.getString(R.string.previouspage)));

		// Only with a payment filter that has a name is the id-0 entry relabelled through
		// resetTotalItem before it is shown; otherwise items are added unchanged.
		if (paymentId != 0 && !Fusion.isEmpty(paymentName)) {
			for (ListItem item : items) {
				if (item instanceof Consume) {
					Consume consume = (Consume) item;
					if (consume.getId() == 0) {
						consume.resetTotalItem(paymentName);
					}
					listModel.add(consume);
				} else {
					listModel.add(item);
				}
			}
		}else {
			listModel.addAll(items);
		}

		if (currentPagination != null && currentPagination.isHasNext())
			listModel.add(new CmdListItem(R.string.nextpage, mActivity
					.getString(R.string.nextpage)));
	}

	@Override
	public void onDataItemClicked(final ListItem clickItem) {
		if (clickItem instanceof Consume) {
			final Consume consume = (Consume) clickItem;
			// The id-0 entry acts as a total row, so clicks on it are ignored.
			if (consume.getId() == 0)
				return;
			if (editAble == true) {
				// In fast checkout, a record with an order object goes straight to the order
				// update screen. A String result is taken as a delete reason and sent to
				// deleteConsumeLog. Any other result removes the record locally, and if the list
				// is then empty it backs out two more levels.
				if (isFastCheckout && consume.getOrderObject() != null) {//不跳转信息选择界面
					mActivity.enter(new OrderConsumeUpdateListFragment(
							mActivity, new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object obj) {
							if (obj instanceof String) {
								mActivity.back();
								deleteConsumeLog((String) obj, consume);
							} else {
								mActivity.back();
								items.remove(clickItem);
								if (items.isEmpty()) {
									mActivity.back();
									mActivity.back();
								} else {
									refreshListView();
								}
							}
						}
					}, consume));
				} else {
					// SET is offered only in fast checkout and is placed between UPDATE and
					// DELETE.
					List<InfoOperate> infoOperates = new ArrayList<InfoOperate>();
					infoOperates.add(InfoOperate.CHECK);
					infoOperates.add(InfoOperate.UPDATE);
					if (isFastCheckout) {
						infoOperates.add(InfoOperate.SET);
					}
					infoOperates.add(InfoOperate.DELETE);
					DataSelector.enter(mActivity, infoOperates,
							selectedItem -> {
								// Closes the selector before acting on the choice.
								mActivity.back();
								final InfoOperate operate = (InfoOperate) selectedItem;
								// Shared by the opened screens, so any change they report reloads
								// the current page.
								final RefreshRequestHandler refreshRequestHandler = new RefreshRequestHandler() {
									@Override
									public void onRefreshRequest(Object obj) {
										syncItems(curPage);
									}
								};
								switch ((InfoOperate) selectedItem) {
									case CHECK:
										mActivity
												.enter(new ConsumeInfoListFragment(
														mActivity, consume,
														isFastCheckout, operate,
														refreshRequestHandler));
										break;
									case UPDATE:
										mActivity
												.enter(new ConsumeInfoListFragment(
														mActivity, consume,
														isFastCheckout, operate,
														refreshRequestHandler));
										break;
									case SET:
										if (isFastCheckout) {
											// Payment settings are synced first, and the
											// temporary-consume editor opens only in the sync
											// callback.
											PreferenceCache.syncPayment(mActivity, result ->
													mActivity
															.enter(new UpdateTempConsumeFragment(
																	mActivity, consume,
																	refreshRequestHandler)));
										} else {
											mActivity
													.enter(new ConsumeInfoListFragment(
															mActivity, consume,
															isFastCheckout, operate,
															refreshRequestHandler));
										}
										break;
									case DELETE:
										// Deletion needs a reason typed by the user; the validated
										// text is sent with the delete request.
										MmcInputDialog
												.openInput(
														mActivity,
														"请输入删除原因",
														null,
														null,
														InputType.TYPE_CLASS_TEXT,
														MmcInputDialog.DefaultValidator,
														val -> deleteConsumeLog(val,
																consume));
										break;
								}
							}, operate -> {
								// Label function for the selector: SET shows the modify label,
								// UPDATE gets the "full bill" suffix only in fast checkout, and
								// every other operation uses its own name.
								String str = "修改";
								switch (operate) {
									case SET:
										str = "修改";
										break;
									case UPDATE:
										if (isFastCheckout) {
											str += "为完整账单";
										}
										return str;
									default:
										return operate.getName();
								}
								return str;
							});
				}
			} else {
				mActivity.enter(new ConsumeInfoListFragment(mActivity, consume,
						isFastCheckout, InfoOperate.CHECK, null));
			}
		}
	}

	@Override
	protected void syncItems(int num) {
		// Stored before the request so the page number survives for later reloads even if this
		// load fails.
		curPage = num;
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null,
				"加载消费记录列表");
		postDialog.setHeader("criteria", criteria);
		postDialog.setHeader("page", String.valueOf(num));
		// Newest records first, ordered by cdate descending.
		postDialog.setHeader("order", JSON
				.toJSONString(new OrderPair("cdate", OrderPair.DESCENDING)));

		// The paymentid header is sent only for a concrete payment, meaning not 0, not the ALL
		// type's id and not -4.
		if (paymentId != 0 && paymentId != PaymentType.ALL.getId() && paymentId != -4) {
			postDialog.setHeader("paymentid", String.valueOf(paymentId));
		}

		postDialog.request(
				MMCUtil.getUrl("api/consume/querylist.do"),
				new AsyncPostDialog.IAsyncPostTask() {
					// Filled by handleResponse and read afterwards by onSuccess or onFail.
					QueryResponse<Consume> response = null;

					@Override
					public boolean onSuccess() {
						List<Consume> consumes = response.getItems();
						List<Consume> consumeList = new ArrayList<>();
						if (isFastCheckout && curPage == 1) {//快速结账时第一页的首条记录不展示
							consumes.remove(0);
						}
						// Records with temperory 0 are always kept and those with 1 only in fast
						// checkout; any other value is dropped. For values [0, 1, 2], fast
						// checkout keeps the first two and normal mode keeps only the first.
						for (Consume consume : consumes) {
							if (isFastCheckout && consume.getTemperory() == 1) {//快速结账时也展示临时单
								consumeList.add(consume);
                            } else if (consume.getTemperory() == 0) {
                                consumeList.add(consume);
                            }
                        }
                        setItems(consumeList, response.getPage());
                        return true;
					}

					@Override
					public boolean onFail() {
						try {
							// An empty-list code gets the "no records" message only outside fast
							// checkout; in fast checkout the server's own result text is kept.
							if (MMCUtil.isListEmptyCode(response) && !isFastCheckout)
								response.setResult("没有相关的消费记录");
							if (response == null || response.getResult() == null) {
								return false;
							} else {
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
						} finally {
							// Whatever the outcome, if no page has ever loaded there is nothing to
							// show, so the fragment backs out.
							if (currentPagination == null) {
								mActivity.back();
							}
						}
					}

					@Override
					public int handleResponse(String responseText) {
						// A null parse or any parse exception reports HANDLE_EXCEPTION; otherwise
						// the server's code goes back to the dialog.
						try {
							response = JSON.parseObject(responseText,new TypeReference<QueryResponse<Consume>>() {});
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

	/**
	 * Deletes one record on the server, then fixes the local list and total row, and for VIP
	 * payments may send a deletion SMS before running the refresh handler.
	 */
	private void deleteConsumeLog(final String remark, final Consume log) {
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "删除消费记录");

		// SMS settings are read once, before the request, and the SMS branch uses these values.
		final int sendmethod = SmsSettingsListFragment
				.getInstance(mActivity).getSmsSendMethod();
		final int sendmodifysms = SmsSettingsListFragment
				.getInstance(mActivity).getModifySmsMethod();

		postDialog.setHeader("remark", remark);
		postDialog.setHeader("id", String.valueOf(log.getId()));
		postDialog.setHeader("sendWx", "false");
		postDialog.request(MMCUtil.getUrl("api/consume/delete.do"),
				new ApiResponseIAsyncPostTask() {
					@Override
					public boolean onSuccess() {
						// Sends the deletion notify for the record and, once it completes, backs
						// out if no items remain or otherwise redraws the list.
						RefreshRequestHandler handler = new RefreshRequestHandler() {
							@Override
							public void onRefreshRequest(Object refreshTag) {
								NotificationModel.consumeWechatNotify(mActivity, log.getCustomerId(), log.getId(), 0L, 2, result -> {
									if (Fusion.isEmpty(items)) {
										mActivity.back();
									} else {
										refreshListView();
									}
								});
							}
						};
						items.remove(log);
						MMCUtil.syncForcePrompt("删除成功！");
						// Keeps the id-0 total row consistent. If it is the only item left, the
						// list is cleared; otherwise the deleted record's amounts are subtracted.
						// For example, a total realPay of 300 minus a deleted 100 leaves 200.
						if (items.size() > 0) {
							Consume consume = (Consume) items.get(0);
							if (consume.getId() == 0) {
								if (items.size() == 1)
									items.clear();
								else {
									((Consume) items.get(0)).setShouldPay(consume.getShouldPay() - log.getShouldPay());
									((Consume) items.get(0)).setRealPay(consume.getRealPay() - log.getRealPay());
								}
							}
						}
						refreshListView();
						// Only a VIP payment fetches the customer. For other payment types the
						// handler, and so the notify, is not run here.
						if (log.getMajorPaymentId() == PaymentType.VIP.getId()) {// 如果是普通付款就不要同步回来了
							MMCUtil.getCustomerInfoById(ConsumeLogListFragment.this,
									log.getCustomerId(), model -> {
										final Customer c_customer = (Customer) model;
										// initItem runs before isReceiveSms and getBalance are
										// read.
										c_customer.initItem();
										if (c_customer.isReceiveSms()) {
											// 短信发送操作
											Sms sms = new Sms();
											sms.setSmsType(SmsType.DELETECONSUME);
											sms.setMoneyAfterConsume(c_customer
													.getBalance());
											sms.setOriginRealPay(log.getRealPay());
											sms.setRealPay(log.getRealPay());
											sms.consumeDetails = log.getConsumeDetailContentDisplay();
											final SmsListFragment smsListFragment = new SmsListFragment(
													mActivity, c_customer,
													sms, log.getId(), handler);
											// With modify-SMS method 0 the SMS screen opens and
											// sends at once. Send method 1 uses the cloud with the
											// record id, 2 uses remote, and any other value sends
											// locally.
											if (sendmodifysms == 0) {
												mActivity
														.enter(smsListFragment);
												if (sendmethod == 1) {
													smsListFragment
															.sendSmsByCloud(log.getId());
												} else if (sendmethod == 2) {
													smsListFragment
															.sendSmsByRemote();
												} else
													smsListFragment
															.sendSmsByLocate();
											} else if (sendmodifysms == 1
													&& (sendmethod != 0 || SmsSettingsListFragment
													.getInstance(mActivity)
													.getSendByLocateSlot() != -2)) {
												ConfirmDialog
														.open(mActivity,
																"是否要给用户发送删除消费提醒短信？",
																isPositiveBtn -> {
																	if (isPositiveBtn) {
																		mActivity
																				.enter(smsListFragment);
																		if (sendmethod == 1) {
																			smsListFragment
																					.sendSmsByCloud(log.getId());
																		} else if (sendmethod == 2) {
																			smsListFragment
																					.sendSmsByRemote();
																		} else
																			smsListFragment
																					.sendSmsByLocate();
																	} else
																		handler.onRefreshRequest(null);
																});
											} else {
												handler.onRefreshRequest(null);
											}
										} else {
											handler.onRefreshRequest(null);
										}
									});
						}
						return true;
					}
				});
	}

	@Override
	public String getPromptText() {
		return "消费记录列表界面";
	}

}
