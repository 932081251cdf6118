/*
 * Builds the business-management menu and routes each tapped entry to a screen or a server flow.
 * fillListView decides which entries appear from the mini-program flag, the user's role, role
 * permissions and store options. onCmdItemClicked maps each entry's string id to an action. The
 * flows are multi-step. A coupon code, scanned or typed, goes to searchOrderCode. A newly created
 * work order leads to an optional assign-all request. Starting the daily queue fetches the order,
 * asks for confirmation and then posts the turn. The scan request code is shared between
 * startActivityForResult and onActivityResult, and workqueueTurn writes the last-turn time that
 * fillListView later shows.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;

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
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.action.ReChargeAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.reservation.client.ReservationManagerFragment;
import com.dm.mmc.work.WorkOrderDetailListFragment;
import com.dm.mmc.work.WorkOrderListFragment;
import com.dm.mmc.wxmp.OrderConfirmListFragment;
import com.dm.mmc.wxmp.OrderManageListFragment;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.OrderStatus;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.TurnMethod;
import com.dm.ui.activity.HomeActivity;
import com.google.zxing.activity.CaptureActivity;

import java.util.List;

//营业管理
public class BusinessManageListFragment extends CommonListFragment 
{
	/**
	 * Passed to startActivityForResult when the scanner opens; onActivityResult only acts on
	 * results carrying this same value.
	 */
	private static final int REQUEST_CODE_QRCODE_SCAN = 241;
	
	/**
	 * The activity given here is what the methods below use as mActivity for navigation, dialogs
	 * and string lookup.
	 */
	public BusinessManageListFragment(CommonListActivity activity) 
	{
		super(activity);
	}
	
	@Override
	public void fillListView(List<ListItem> listData) 
	{
		// Each id here serves as both the entry's label resource and the command id that
		// onCmdItemClicked switches on.
		int[] menuArray = {R.string.openworkorder, R.string.workordermanager, 
				R.string.checkout, R.string.fast_checkout, R.string.workerstate};
		for(int id : menuArray)
		{
			listData.add(new CmdListItem(id, mActivity.getString(id)));
			// The two mini-program entries go right after fast checkout, and only when
			// MemCache.getMiniProgram() is nonzero, so they stay inside the first group.
			if(id == R.string.fast_checkout && MemCache.getMiniProgram() != 0)
			{
				listData.add(new CmdListItem(R.string.wxmp_use_order, mActivity.getString(R.string.wxmp_use_order)));
				listData.add(new CmdListItem(R.string.wxmp_mp_manage, mActivity.getString(R.string.wxmp_mp_manage)));
			}
		}
		
		Role role = MemCache.getRole();
		RolePermission rp = RolePermission.getInstance();
		
		// The permission key depends on the role: cashiers use the "c_" variant and every other
		// role the "m_" variant. The same pattern repeats for the other addExecuteItem calls, and
		// whether an entry is added is decided inside RolePermission.
		rp.addExecuteItem(listData, role == Role.CASHIER ? "c_ac" : "m_ac", mActivity);

		listData.add(new MmcListItem(R.string.querycustomer, mActivity.getString(R.string.querycustomer)));
		
		rp.addExecuteItem(listData, role == Role.CASHIER ? "c_ceq" : "m_ceq", mActivity);

		if(PreferenceCache.isAssociateEnabled(mActivity)) {
			listData.add(new MmcListItem(R.string.querycustomer_linkage, mActivity.getString(R.string.querycustomer_linkage)));
		}

		// Integer.parseInt throws if the stored option is null or not numeric, so this option must
		// be present before the menu is built. Boolean.parseBoolean on the next line yields false
		// for null or for any text other than "true".
		int method = Integer.parseInt(PreferenceCache.getStoreOption(Option.QUEUE_TURN_METHOD));
 		boolean isAuto = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.QUEUE_TURN_AUTO));
 		//手动排钟时，显示该按钮
 		if(method != TurnMethod.CONTINUED.ordinal() && !isAuto)
 		{
 			String lastTurnTime = PreferenceCache.getStoreOption(Option.QUEUE_LAST_TURN_TIME);
 			listData.add(new MmcListItem(R.string.startturn, mActivity.getString(R.string.startturn),
					TextUtils.isEmpty(lastTurnTime) ? null : "上次排钟时间："+lastTurnTime));
 		}
		listData.add(new MmcListItem(R.string.reservation_manager, mActivity.getString(R.string.reservation_manager)));
		listData.add(new MmcListItem(R.string.changeshifts, mActivity));
	
		RolePermission.getInstance().addExecuteItem(listData, 
				MemCache.getRole() == Role.CASHIER? "c_wppm" : "m_wppm", mActivity);
		listData.add(new MmcListItem(R.string.salecommodity, mActivity.getString(R.string.salecommodity)));
		// Boolean.valueOf(String) is false for null, so a store with no room or token option
		// simply gets no room-state or token-state entry.
		if(Boolean.valueOf(PreferenceCache.getStoreOption(com.dm.mms.enumerate.Option.ENABLE_ROOM)))
			listData.add(new MmcListItem(R.string.roomstate, mActivity.getString(R.string.roomstate)));
		if(Boolean.valueOf(PreferenceCache.getStoreOption(com.dm.mms.enumerate.Option.ENABLE_TOKEN)))
			listData.add(new MmcListItem(R.string.worktokenstate, mActivity.getString(R.string.worktokenstate)));

		rp.addExecuteItem(listData, role == Role.CASHIER ? "c_abc" : "m_abc", mActivity);

		listData.add(new MmcListItem(R.string.balancemanager, mActivity.getString(R.string.balancemanager)));
		// Only the BOSS role sees this entry; onCmdItemClicked checks the role again before
		// entering.
		if (MemCache.getRole() == Role.BOSS) {
			// 显示老板结账模块
			listData.add(new MmcListItem(R.string.boss_checkout, mActivity.getString(R.string.boss_checkout)));
		}
		// Unlike the entries above, the points-reset entry is added directly once isAuthorized
		// approves the role-specific key.
		String key = role == Role.CASHIER ? "c_cap" : "m_cap";
		if(RolePermission.getInstance().isAuthorized(key)) {
			// 一建清零积分
			listData.add(new MmcListItem(R.string.all_reset_points, mActivity));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) 
	{
		switch(item.cmdStrId)
		{
			case R.string.openworkorder:
			{
				// Runs once the detail screen has created an order. back() pops that screen first,
				// so the assign prompt appears over this menu.
				RefreshRequestHandler onPosCreateWorkOrder = new RefreshRequestHandler()
				{
					@Override
					public void onRefreshRequest(Object object) 
					{
						WorkOrder workOrder = (WorkOrder)object;
						mActivity.back();
						afterOrderCreateConfirm(workOrder);
					}
				};
				mActivity.enter(new WorkOrderDetailListFragment(mActivity,onPosCreateWorkOrder));
			}
			break;
			case R.string.workordermanager:
				mActivity.enter(new WorkOrderListFragment(mActivity));
				break;
			case R.string.workerstate:
				mActivity.enter(new WorkerStateListFragment(mActivity));
				break;
			case R.string.setcurrentqueue:
				mActivity.enter(new WorkerStateListFragment(mActivity, ActionOperate.MANAGER));
				break;
			case R.string.startturn:
				getNextTurn();
				break;
			case R.string.createcustomer:
				mActivity.enter(new CustomerInfoListFragment(mActivity));
				break;
			case R.string.addbatchcustomer:
				mActivity.enter(new AddBatchCustomerListFragment(mActivity));
				break;
			case R.string.querycustomer:
				mActivity.enter(new CustomerManagerListFragment(mActivity));
				break;
			case R.string.changeshifts:
				mActivity.enter(new ChangeShiftsListFragment(mActivity));
				break;
			case R.string.roomstate:
				mActivity.enter(new RoomBedStateListFragment(mActivity));
			break;
			case R.string.worktokenstate:
				mActivity.enter(new WorkTokenStateListFragment(mActivity));
			break;
			case R.string.salecommodity:
				mActivity.enter(new CommoditySalesListFragment(mActivity));
				break;
			case R.string.balancemanager:
				mActivity.enter(new BalanceManagerFragment(mActivity));
				break;
			case R.string.boss_checkout:
			{
				// This role check guards against the command arriving for a non-boss. The early
				// return skips the break, with the same effect.
				if(MemCache.getRole() != Role.BOSS) {
					MMCUtil.syncPrompt("对不起，您无此权限！");
					return;
				}
				mActivity.enter(new CheckOutListFragment(mActivity,true));
				break;
				}
			case R.string.query_wageprepay_log:
			{
				// Uses the same "c_wppm"/"m_wppm" key that fillListView passes to addExecuteItem,
				// so the entry is both gated when shown and checked when tapped.
				String key = MemCache.getRole() == Role.CASHIER ? "c_wppm" : "m_wppm";
				if(RolePermission.getInstance().isAuthorized(key)) {
					mActivity.enter(new WageprepayItemManagerListFragment(mActivity));
				}else {
					MMCUtil.syncPrompt("对不起，您无此权限！");
				}
			}
			break;

			case R.string.wxmp_use_order:
			{
				//扫描二维码/条形码
				Intent intent = new Intent(mActivity, CaptureActivity.class);
				// The scan result comes back through onActivityResult under
				// REQUEST_CODE_QRCODE_SCAN.
				mActivity.startActivityForResult(intent, REQUEST_CODE_QRCODE_SCAN);
			}
			break;

			case R.string.wxmp_mp_manage:
			{
				// When no employee list is cached, it is synced first and the order screen opens
				// from the callback. Otherwise the order screen opens at once.
				if(PreferenceCache.getEmployeeList() == null) {
					MMCUtil.syncEmployeeList(this, new RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object object) {
							mActivity.enter(new OrderManageListFragment(mActivity));
						}
					});
				}
				else {
					mActivity.enter(new OrderManageListFragment(mActivity));
				}

			}
			break;

			case R.string.fast_checkout:
			{
				// The amount is checked by the number validator, then handed on as the raw string;
				// FastCheckOutListFragment receives it unparsed.
				MmcInputDialog.openInput(this, "请输入付款金额",
						null,
						InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,
						MMCUtil.getNumberInputValidator(),
						new InputDialog.IInputHandler() {
							
							@Override
							public void onInput(String number) 
							{
								mActivity.enter(new FastCheckOutListFragment(mActivity, number));
							}
						});
			}
			break;
			case R.string.querycustomer_exact:
			{
				mActivity.enter(new CustomerInfoListFragment(mActivity, InfoOperate.QUERY));
			}
			break;

			case R.string.querycustomer_linkage:
			{
				LinkageTaskDialog linkageTaskDialog = new LinkageTaskDialog(mActivity, null, "联动获取卡号");
				// Asks the linkage device for a card number. On success, the static
				// ReChargeAction.querycustomer_linkage flag is set before the customer list opens
				// with the number passed through Customer.wildcard.
				linkageTaskDialog.open(LinkageTaskDialog.REQUEST_FOR_CARDNUMBER, String.valueOf(-1),
						new LinkageTaskDialog.ILinkageTask() {
							@Override
							public boolean success(String cardNumber) {
								ReChargeAction.querycustomer_linkage = true;
								cardNumber = Customer.wildcard(cardNumber);
								mActivity.enter(new CustomerManagerListFragment(mActivity, cardNumber));
								return true;
							}
						});
			}
			break;
			case R.string.reservation_manager:
				enterReservationManager();
				break;

			case R.string.checkout:
			{
				mActivity.enter(new CheckOutListFragment(mActivity));
			}
			break;
			case R.string.all_reset_points:{
				CustomerOperateListFragment.clearPoints(mActivity,null);
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Bound to the main looper so the manual-input dialog is opened on the UI thread, after the
	 * delay posted from onActivityResult.
	 */
	private Handler openOrderUUIDInputHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			inputOrderCode();
		}
	};

	/**
	 * Opens a numeric-only input; the accepted text goes straight to searchOrderCode, the same
	 * path a scanned code takes.
	 */
	private void inputOrderCode() {
		MmcInputDialog.openInput(this, "请输入券码",
				null,
				InputType.TYPE_CLASS_NUMBER, new InputValidator(8, 15, false),
				new InputDialog.IInputHandler() {

					@Override
					public void onInput(String text) {
						searchOrderCode(text);
					}
				});
	}

	/**
	 * Sends the code in the "uuid" header to api/mp/info.do. The outcome is reported through the
	 * prompts and screens in the callbacks below.
	 */
	private void searchOrderCode(String uuid) {
		MmcAsyncPostDialog apd = new MmcAsyncPostDialog(mActivity, null, "查询券码");
		apd.setHeader("uuid", uuid);
		apd.request(MMCUtil.getUrl("api/mp/info.do"), new AsyncPostDialog.IAsyncPostTask() {

			DataResponse<MpOrder> response = null;

			@Override
			public int handleResponse(String respText) throws Exception {
				try {
					Log.d("----------submit queue response:" + respText);
					response = JSON.parseObject(respText, new TypeReference<DataResponse<MpOrder>>() {
					});
					// Any JSON that parses to a non-null object counts as 200, whatever its result
					// text says. A parse error or a null result returns HANDLE_EXCEPTION.
					if(response != null) {
						return 200;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}

			@Override
			public boolean onSuccess() {
				// Branch order: a null object shows the server's result text, and a null status
				// returns false. Confirmed opens the confirm screen, Paid or New reports not yet
				// paid or confirmed, and any other status reports the code as already used.
				if(response.getObject() != null) {
					OrderStatus status = response.getObject().getStatus();
					if(status == null)
						return false;
					if(status == OrderStatus.Confirmed) {
						mActivity.enter(new OrderConfirmListFragment(mActivity, response.getObject()));
					}
					else if(status == OrderStatus.Paid || status == OrderStatus.New) {
						MMCUtil.syncForcePrompt("该订单未支付或者尚未确认！");
					}
					else {
						MMCUtil.syncForcePrompt("该券码已被使用！");
					}
				}
				else
				{
					MMCUtil.syncForcePrompt(response.getResult());
				}
				return true;
			}

			@Override
			public boolean onFail() {
				// The server's own message is preferred; the generic "coupon not found" prompt
				// appears only when the response is missing or its result is empty.
				if(response != null && !Fusion.isEmpty(response.getResult())) {
					MMCUtil.syncForcePrompt(response.getResult());
				}
				else {
					MMCUtil.syncForcePrompt("券码不存在！");
				}
				return false;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the scanner returns result code 161, the text under the "qr_scan_result" extra is
		// looked up directly. RESULT_OK instead switches to typing the code, posted 200 ms later
		// through openOrderUUIDInputHandler.
		if(requestCode == REQUEST_CODE_QRCODE_SCAN) {
			if (resultCode == 161) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("qr_scan_result");
				searchOrderCode(result);
			} else if (resultCode == Activity.RESULT_OK) {
				// 改为手动输入券码
				openOrderUUIDInputHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
	}


	/**
	 * When the store preference enables immediate work, every employee is assigned without asking.
	 * Otherwise a confirm dialog asks first, and declining leaves the order unassigned.
	 */
	private void afterOrderCreateConfirm(final WorkOrder workOrder){
		if(PreferenceCache.isEnableWorkAfterOrderCreate(mActivity)){
			workOrderExcute(workOrder);
		}else{
			ConfirmDialog.open(mActivity,"开单成功，是否要所有员工马上上钟？",new FullScreenDialog.onResultListener() {
				
				@Override
				public void onResult(boolean bOK) 
				{
					if (bOK) 
					{
						workOrderExcute(workOrder);
					}
				}
			});
		}
	}
	
	/**
	 * Posts the order id as a header to api/order/assignall.do. On success it notifies employee
	 * changes before the prompt and order changes after it.
	 */
	private void workOrderExcute(WorkOrder workOrder){
		MmcAsyncPostDialog apd = new MmcAsyncPostDialog(mActivity, null, "所有员工上钟");
		apd.setHeader("id", String.valueOf(workOrder.getId()));
		apd.request(MMCUtil.getUrl("api/order/assignall.do"), new ApiResponseIAsyncPostTask()
		{
			@Override
			public boolean onSuccess() 
			{
				HomeActivity.notifyEmployeeChange();
				MMCUtil.syncForcePrompt("所有员工上钟成功");
				HomeActivity.notifyOrderChange();
				return true;
			}
		});
	}

	/**
	 * 每日排钟
	 */
	private void workqueueTurn(){
		// On success the server's result text is stored as QUEUE_LAST_TURN_TIME, and
		// refreshListView then rebuilds the menu so the start-turn entry shows the new time.
		MmcAsyncPostDialog apd = new MmcAsyncPostDialog(mActivity, null, "开始排钟");
		apd.request(MMCUtil.getUrl("api/queue2/turn.do"), new ApiResponseIAsyncPostTask()
		{
			@Override
			public boolean onSuccess()
			{
				HomeActivity.notifyEmployeeChange();
				MMCUtil.syncForcePrompt("开始排钟成功");
				String date = response.getResult();
				StoreOption option = new StoreOption();
				option.setKey(Option.QUEUE_LAST_TURN_TIME.getKey());
				option.setValue(date);
				PreferenceCache.changeStoreOption(option);
				refreshListView();
				return true;
			}
		});
	}

	/**
	 * Fetches the proposed order and only calls workqueueTurn if the user confirms. With employees
	 * A and B, the message reads "确定将今日排钟起始状态设置为：A，B吗？". The last name gets "吗？" instead of a
	 * comma, so an empty list leaves just the prefix.
	 */
	private  void getNextTurn(){
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "获取今日排钟顺序");
		dlg.request(MMCUtil.getUrl("api/queue2/nextturn.do"), new AsyncPostDialog.IAsyncPostTask() {

			QueryResponse<Employee> response = null;


			@Override
			public boolean onSuccess() {
				StringBuilder stringBuilder = new StringBuilder("确定将今日排钟起始状态设置为：");
				List<Employee> employees = response.getItems();
				for(int index=0; index<employees.size(); index++){
					Employee employee = employees.get(index);
					if(index == employees.size()-1){
						stringBuilder.append(employee.getItem());
						stringBuilder.append("吗？");
					}else{
						stringBuilder.append(employee.getItem());
						stringBuilder.append("，");
					}
				}
				ConfirmDialog.open(mActivity, stringBuilder.toString(), new FullScreenDialog.onResultListener() {

					@Override
					public void onResult(boolean bOK) {
						if (bOK) {
							workqueueTurn();
						}
					}
				});
				return true;
			}

			@Override
			public boolean onFail() {
				// Shows the server's message and returns true when one exists; otherwise it
				// returns false.
				if(response != null && response.getResult() != null){
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String respText) throws Exception {
				try {
					response = JSON.parseObject(respText,
							new TypeReference<QueryResponse<Employee>>() {
							});
					// Unlike searchOrderCode, this returns the server's own code, so the server
					// decides whether onSuccess or onFail runs.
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

	//进入预约管理的后台
	private void enterReservationManager() 
	{
		mActivity.enter(new ReservationManagerFragment(mActivity));
	}
	
	@Override
	public String getPromptText() 
	{
		return "营业管理主界面";
	}

}
