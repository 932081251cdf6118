/*
 * Shows a mini-program order for confirmation and then marks it as used. fillListView lists the
 * customer, booking time, package, payment and coupon, the user remark, one service row per
 * service per person, the store remark and a confirm command. Tapping a service row picks an
 * employee and then, if enabled, an assign type, all stored in serviceBinds. Confirming checks
 * those choices and posts the order use with the store remark. When employees were changed, it
 * then posts a consume update that carries one detail per service row.
 */
package com.dm.mmc.wxmp;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.EmployeeManagerListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Coupon;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.MpServiceBind;
import com.dm.mms.entity.MpServiceItem;
import com.dm.mms.entity.MpUserAddress;
import com.dm.mms.entity.ServicePackage;
import com.dm.mms.enumerate.AssignType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderConfirmListFragment extends CommonListFragment {
	/**
	 * Command ids for the rows. They are negative so they stay apart from the id 0 used by the
	 * plain payment row.
	 */
	private static final int LD_NAME = -1;
	private static final int LD_TEL2 = -2;

	private static final int LD_DATA = -3;
	private static final int LD_VSCT = -4;
	private static final int LD_REMARK = -5;
	private static final int LD_STORE_REMARK = -6;
	private static final int LD_CONFIRM = -7;// 确认执行

	private MpOrder mpOrder;
	/**
	 * Built on the first fillListView that has a package and kept across refreshes, so employee
	 * choices survive a redraw. It stays null for orders without a package.
	 */
	private List<MpServiceBind> serviceBinds;
	// 商家备注
	private String storeRemark = "";
	// 修改过员工
	private Boolean bModifyEmployee = false;
	/**
	 * Whether picking an employee also runs the assign-type step. The two-argument constructor
	 * sets it to true.
	 */
	private Boolean bNeedSetAssignType=true;

	public OrderConfirmListFragment(CommonListActivity context,
			MpOrder mpOrder){
		
		super(context);
		this.mpOrder = mpOrder;
		bNeedSetAssignType = true;
	}

	public OrderConfirmListFragment(CommonListActivity context,MpOrder mpOrder,Boolean bNeedSetAssignType){
		super(context);
		this.mpOrder = mpOrder;
		this.bNeedSetAssignType=bNeedSetAssignType;
	}
	
	
	/**
	 * Row whose spoken text differs from its displayed content. The customer row uses it to add
	 * the tap-to-call hint.
	 */
	private class SpListItem extends CmdListItem {
		String sp;

		SpListItem(int cmd, String content, String sp) {
			super(cmd, content);
			this.sp = sp;
		}

		protected String getSpeakString() {
			return sp;
		}
	}

	@Override
	public void fillListView(List<ListItem> list) {
		// 客户信息
		MpUserAddress uAddress = mpOrder.getAddress();

		// Anonymous orders have no address. Their row still uses LD_NAME, and the call dialog
		// checks the address for null before dialing.
		if (uAddress != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("号码：");
			if (uAddress.getMobile() != null)
				sb.append(uAddress.getMobile());
			if (uAddress.getName() != null && !"".equals(uAddress.getName())) {
				sb.append("，");
				sb.append(uAddress.getName());
				// Any gender other than 男 is shown as 女士.
				sb.append(uAddress.getGender().equals("男") ? "先生" : "女士");
			}
			SpListItem sp = new SpListItem(LD_NAME, sb.toString(), sb.toString()
					+ ",点击可拨打电话");
			list.add(sp);
		} else {
			list.add(new CmdListItem(LD_NAME, "匿名"));
		}

		// 预订时间
		CmdListItem cmd = new CmdListItem(LD_DATA,"预订时间："
						+ MMCUtil.formatResTime(mpOrder.getVdate()));
		list.add(cmd);

		ServicePackage pack = mpOrder.getPack();
		if (pack != null) {
			String sContent = String.format(Locale.CHINA, "内容：%s", mpOrder
					.getPack().getName());
			list.add(new CmdListItem(LD_VSCT, sContent));

			StringBuilder sb = new StringBuilder();
			sb.append("支付：");
			sb.append(mpOrder.getCount());
			sb.append("人，");
			sb.append("共");
			sb.append(MMCUtil.getFloatStr(mpOrder.getPrice()));
			sb.append("元");

			Coupon coupon = mpOrder.getCoupon();
			if (coupon != null) {
				sb.append("，优惠券:");
				sb.append(coupon.getName());
				sb.append("，");
				// A threshold of zero or less means a flat reduction. Otherwise, for example,
				// satisfy 100 and money 20 show as 满100.00元减20.00元.
				if (coupon.getSatisfy() <= 0) {
					sb.append("直降");
					sb.append(coupon.getMoney());
					sb.append("元");
				} else {
					sb.append(String.format(Locale.CHINA, "满%.2f元减%.2f元",
							coupon.getSatisfy(), coupon.getMoney()));
				}
			}

			cmd = new CmdListItem(0, sb.toString());
			list.add(cmd);

			cmd = new CmdListItem(LD_REMARK,"用户备注："
							+ (Fusion.isEmpty(mpOrder.getRemark()) ? "无" : mpOrder
									.getRemark()));

			list.add(cmd);

			List<MpServiceItem> services = pack.getServiceSet();

			// One bind per service per person, with the person loop outermost. With count 2 and
			// services A, B the order is 0:A, 1:B, 2:A, 3:B. Each index equals the bind's list
			// position, so clicks can find their bind through getIndex.
			if (serviceBinds == null) {
				serviceBinds = new ArrayList<MpServiceBind>();

				for (int i = 0; i < mpOrder.getCount(); i++) {
					for (MpServiceItem mps : services) {
						MpServiceBind bind = new MpServiceBind();
						bind.setServiceItem(mps);
						bind.setIndex(serviceBinds.size());
						serviceBinds.add(serviceBinds.size(), bind);
					}
				}
			}

			// Binds are list items themselves, so clicking one reaches onDataItemClicked, not
			// onCmdItemClicked.
			list.addAll(serviceBinds);

		}

		String sn = "";
		if (mpOrder.getStoreRemark() != null)
			sn = mpOrder.getStoreRemark();
		list.add(new CmdListItem(LD_STORE_REMARK, "备注", sn));

		list.add(new CmdListItem(LD_CONFIRM, "确认使用"));
	}
	
	
	/**
	 * 修改员工额外需要设置服务的排钟方式
	 */
	private void setAssignType(final int nIndex){
		// 如果是不锁定方式，先修改排钟方式
		if(!PreferenceCache.getLockAssignSetting(mActivity)) {
			// When the assign setting is not locked, a chooser is pushed whose refresh handler
			// redraws this order list.
			mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object obj) {
					refreshListView();
				}
			}) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					AssignType[] types = AssignType.values();
					// Each row's command is the enum ordinal, so skipping ADD leaves a gap in the
					// list but keeps the ordinal lookup in onCmdItemClicked correct.
					for (int i = 0; i < types.length; i++) {
						if (types[i] == AssignType.ADD)
							continue;
						listModel.add(new MmcListItem(i, types[i].getDescription()));
					}
				}

				@Override
				public void onCmdItemClicked(CmdListItem item) {
					AssignType types[] = AssignType.values();
					// nIndex is the bind's index, which is also its position in serviceBinds.
					serviceBinds.get(nIndex).setAssignType(types[item.cmdStrId]);
					// Leaves the chooser before requesting the refresh, so the order list redraws
					// with the new assign type.
					mActivity.back();

					if (handler != null)
						handler.onRefreshRequest(null);
				}

				@Override
				public String getPromptText() {
					return "排钟方式选择界面";
				}
			});
		}
		else {
			// With the setting locked, QUEUE is applied without asking.
			serviceBinds.get(nIndex).setAssignType(AssignType.QUEUE);
			refreshListView();
		}
	}

	@Override
	public void onDataItemClicked(final ListItem item) {
		if (item instanceof MpServiceBind) {
			// Opens the employee picker. Results that are not an Employee are ignored. An Employee
			// is stored on the clicked bind by its index, then the assign-type step or a plain
			// refresh follows.
			mActivity.enter(new EmployeeManagerListFragment(mActivity,new RefreshRequestHandler() {
								@Override
								public void onRefreshRequest(Object obj) {
									if (obj instanceof Employee) {
										serviceBinds.get(
												((MpServiceBind) item)
														.getIndex())
												.setEmployee((Employee) obj);
										bModifyEmployee = true;
										mActivity.back();
										if(bNeedSetAssignType){
											setAssignType(((MpServiceBind) item).getIndex());
										}else{
											refreshListView();
										}
									}
								}
							},true));
		}

	}

	/**
	 * 检查已选择的员工信息
	 */
	private boolean checkDetail() {
		// Returns true when there are no binds or no bind has an employee, so the order can be
		// used without any. If any employee is chosen, every bind must have one. An employee with
		// id 0 counts as not chosen here but passes the null-only check in checkDetailModify.
		boolean employeeChosen = false;
		if (serviceBinds == null)
			return true;
		for (MpServiceBind bind : serviceBinds) {
			if (bind.getEmployee() == null || bind.getEmployee().getId() == 0)
				continue;
			employeeChosen = true;
			break;
		}

		if (employeeChosen)
			return checkDetailModify();

		return true;

	}

	/**
	 * True only if no bind has a null employee, which includes an empty list.
	 */
	private boolean checkDetailModify() {
		// 是否全部点钟了技师
		for (MpServiceBind bind : serviceBinds) {
			if (bind.getEmployee() == null) {
				return false;
			}
		}
		return true;

	}

	/**
	 * Posts the order uuid, and the store remark only when one was entered, as headers to the
	 * order-use endpoint.
	 */
	private void useOrder() {
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity,
				"", "");

		asyncPostDialog.setHeader("uuid", mpOrder.getUuid());

		// 如果输入了备注则传备注
		if (storeRemark != null && !storeRemark.isEmpty())
			asyncPostDialog.setHeader("remark", storeRemark);

		asyncPostDialog.request(MMCUtil.getUrl("api/mp/use.do"),
				new AsyncPostDialog.IAsyncPostTask() {
					DataResponse<Consume> response = null;

					@Override
					public int handleResponse(String result) throws Exception {
						try {
							Log.d("----------submit queue response:" + result);
							response = JSON
									.parseObject(
											result,
											new TypeReference<DataResponse<Consume>>() {
											});
							if (response != null)
								return response.getCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}

					@Override
					public boolean onSuccess() {
						final Consume consume = response.getObject();
						// The follow-up runs only if employees were changed, the server returned a
						// consume, and every bind has an employee. Each bind then becomes a
						// ConsumeDetail taking its service's count, id, name and price.
						if (bModifyEmployee && consume != null
								&& checkDetailModify()) {
							List<ConsumeDetail> detailList = new ArrayList<ConsumeDetail>();
							for (MpServiceBind bind : serviceBinds) {
								if (bind.getEmployee() == null)
									continue;
								ConsumeDetail detail = new ConsumeDetail();
								detail.setAssignType(bind.getAssignType());
								detail.setEmployeeId(bind.getEmployee().getId());
								detail.setEname(bind.getEmployee().getName());
								detail.setServiceCount(bind
										.getServiceItem().getCount());
								detail.setServiceId(bind.getServiceItem()
										.getId());
								detail.setSname(bind.getServiceItem().getName());
								detail.setShouldPay(bind.getServiceItem()
										.getPrice());
								detail.setCustomerId(0);
								detailList.add(detail);
							}
							consume.setConsumeDetail(detailList);

							MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(
									mActivity, "", "");
							dialog.setHeader("id",
									String.valueOf(consume.getId()));
							// The consume, now carrying the new details, is sent as JSON together
							// with its id, with sendWx set to false.
							dialog.setHeader("consume", consume.toJSONString());
							dialog.setHeader("sendWx", "false");
							dialog.request(MMCUtil
									.getUrl("api/consume/updatev2.do"),
									new ApiResponseIAsyncPostTask() {

										@Override
										public boolean onSuccess() {
											// Leaves the screen and shows success only after the
											// update succeeds, so a failed update keeps the user
											// here.
											mActivity.back();
											MMCUtil.syncForcePrompt("验券成功！");
											return true;
										}
									});
						} else {
							// With a null consume, no prompt is shown and the screen stays open,
							// though the call still returns true.
							if (consume != null) {
								MMCUtil.syncForcePrompt("验券成功！");
								mActivity.back();
							}
						}
						return true;
					}

					@Override
					public boolean onFail() {
						// Returning false after the failure prompt.
						MMCUtil.syncForcePrompt("验券失败！请稍候再试。");
						return false;
					}
				});
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		switch (item.cmdStrId) {
		// Dials the bind mobile when it is not empty. ACTION_DIAL opens the dialer with the number
		// filled in, without placing the call.
		case LD_TEL2:
			ConfirmDialog.open(mActivity, "确认要拨打电话给客户吗？",new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean isOk) {
					if (isOk) {
						if (!Fusion.isEmpty(mpOrder.getAddress().getBindMobile())) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"
									+ mpOrder.getAddress().getBindMobile()));
							mActivity.startActivity(intent);
						}
					}
				}
			});
			break;
		// Reached from the customer row. It dials the address mobile after confirmation.
		case LD_NAME:
			ConfirmDialog.open(mActivity, "确认要拨打电话给客户吗？",new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean isOk) {
					if (isOk) {
						// 匿名订单没有地址信息
						if (mpOrder.getAddress() != null
								&& !Fusion.isEmpty(mpOrder.getAddress().getMobile())) {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"+ mpOrder.getAddress().getMobile()));
							mActivity.startActivity(intent);
						}
					}
				}
			});
			break;

		case LD_STORE_REMARK:
			// The input starts with the remark already edited here, else the order's store remark,
			// else empty.
			MmcInputDialog.openInput(this, "请输入备注",
					(!Fusion.isEmpty(storeRemark) ? storeRemark
							: mpOrder.getStoreRemark() != null ? mpOrder.getStoreRemark()
							: ""), InputType.TYPE_CLASS_TEXT,
					MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String content) {
							// Kept for useOrder. cmdDes updates the text shown on the remark row.
							storeRemark = content;
							item.cmdDes = content;
							refreshModel();
						}
					});

			break;
		case LD_CONFIRM:

			// Partial selection: confirming clears every employee and the modify flag, so the
			// order is used without details, which can be filled in later.
			if (!checkDetail()) {
				ConfirmDialog.open(mActivity,"您只设置了部分员工，请返回全部选好，或者右滑直接结账后再在快速结账记录中填写员工信息。",new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean isOk) {
						if (isOk) {
							bModifyEmployee = false;
							for (int i = 0, size = serviceBinds.size(); i < size; i++) {
								serviceBinds.get(i).setEmployee(null);
							}
							useOrder();
						}
					}
				});
			} else {
				// All or no employees chosen: submit after a plain confirmation.
				ConfirmDialog.open(mActivity,
								"确定提交吗？\n温馨提示：扫码验券时若不便选员工，也可先不选，提交后可在数据查询中的快速结账记录中填写员工信息。",
								new FullScreenDialog.onResultListener() {
									@Override
									public void onResult(boolean isOk) {
										if (isOk) {
											useOrder();
										}
									}
								});
			}

			break;
		}
	}

	@Override
	public String getPromptText() {
		return "信息确认界面";
	}
}
