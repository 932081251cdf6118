/*
 * Loads every page of orders, for either a phone number or a store, into orderList and shows them
 * all at once without paging rows. fillListView starts the chain on its first real call. Each
 * successful response appends its orders and, until the last page, posts the next page number to
 * queryHandler, which calls queryAllOrderInfo again. Without a phone number it asks for Paid and
 * Refund statuses and hides the confirm action on each order. On the first visit to that
 * pending-orders view, a one-off tip dialog is shown before any query runs.
 */
package com.dm.mmc.wxmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.MpListResponse;
import com.dm.mms.entity.MpOrder;

import java.util.ArrayList;
import java.util.List;

public class NoPageOrderListFragment extends CommonListFragment{
	private String tel;
	/**
	 * -1 means no storeid header is sent.
	 */
	private int storeId;
	/**
	 * Null until a page with content arrives; while it is null, fillListView starts the fetch.
	 */
	private List<MpOrder> orderList;
	
	public NoPageOrderListFragment(CommonListActivity activity, String tel){
		super(activity);
		this.tel = tel;
		this.storeId = -1;
	}
	public NoPageOrderListFragment(CommonListActivity activity, int storeId){
		super(activity);
		this.tel = null;
		this.storeId = storeId;
	}
	private void queryAllOrderInfo(int page){
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "");
		if (storeId != -1)
			dlg.setHeader("storeid", String.valueOf(this.storeId));
		// With a phone number the query filters by mobile; without one it filters by the Paid and
		// Refund statuses.
		if (Fusion.isEmpty(tel))
			dlg.setHeader("status", "Paid,Refund");
		else
			dlg.setHeader("mobile", tel);
		dlg.setHeader("page", String.valueOf(page));
		dlg.request(MMCUtil.getUrl("api/mp/querylist.do"), new AsyncPostDialog.IAsyncPostTask(){
			DataResponse<MpListResponse<MpOrder>> response;
			@Override
			public boolean onFail() {
				// When nothing has loaded yet, a failure leaves the screen; otherwise the pages
				// already loaded are redrawn.
				if (Fusion.isEmpty(orderList)){
					mActivity.back();
					MMCUtil.syncForcePrompt("未查询到订单");
				}
				else
					refreshListView();
				return true;
			}

			@Override
			public boolean onSuccess() {
				MpListResponse<MpOrder> data = response.getObject();
				if (null != data){
					if (!Fusion.isEmpty(data.getContent())){
						if (orderList == null)
							orderList = new ArrayList<MpOrder>();
						for (MpOrder order : data.getContent()){
							order.setNeedShowStatus(true);
							orderList.add(order);
						}
					}
					else if (Fusion.isEmpty(orderList)){
						if (Fusion.isEmpty(orderList)){
							mActivity.back();
							if (Fusion.isEmpty(tel))
								MMCUtil.syncForcePrompt("未查询到订单");
							else
								MMCUtil.syncForcePrompt("该号码未下过订单");
						}
						else
							refreshListView();
						return true;
					}
					
					// keep fetching pages until the last one, then show everything
					if (data.getLast())
						refreshListView();
					else{
						int curPage = data.getNumber();
						// A reported page 0 is followed by a request for page 2, and any other
						// page n by n + 1.
						if (curPage == 0)
							curPage = 2;
						else
							curPage++;
						// The next page number travels as msg.what, and queryHandler issues that
						// request from its looper.
						queryHandler.sendEmptyMessage(curPage);
					}
				}
				return true;
			}

			@Override
			public int handleResponse(String responseString) throws Exception {
				try {
					Log.d("----------submit queue response:" + responseString);
					response = JSON.parseObject(responseString, new TypeReference<DataResponse<MpListResponse<MpOrder>>>() {});
					if (null != response)
						return response.getCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
	
	/**
	 * Bound to the looper of the thread that builds the fragment; msg.what carries the page to
	 * request.
	 */
	private Handler queryHandler = new Handler(Looper.myLooper()){
		public void handleMessage(Message msg) {
            queryAllOrderInfo(msg.what);
	    };
	};
	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof MpOrder){
			mActivity.enter(new OrderInfoListFragment(mActivity, (MpOrder)item, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object o) {
					mActivity.back();
					// onSuccess appends, so the list is emptied before the reload from page 0 to
					// keep orders from appearing twice.
					orderList.clear();
					refreshListView();
					queryAllOrderInfo(0);
				}
			}, this.storeId));
		}
	}	

	/**
	 * Runs on the main looper; the first button redraws the list, which starts the fetch while
	 * orderList is null, and the other button leaves the screen.
	 */
	private Handler showTips = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			ConfirmDialog.open(mActivity, "温馨提示：待处理订单包括待接单和待退款的订单。到达预订时间时，" + 
					"若商家仍未处理待接单，到了预订时间后将自动取消订单并自动退款给用户。" + 
					"待退款订单在用户申请退款72小时内没有处理，72小时后将自动退款给用户。", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean isBtn1) {
					if (isBtn1)
						refreshListView();
					else
						mActivity.back();
				}
			});
		};
	};

	@Override
	public void fillListView(List<ListItem> list) {
        //判断出第一次进入"待处理订单"，弹出提示框
		if (tel == null && PreferenceCache.isFirstEnterWxTodoList(mActivity)) {
			// The dialog opens after 200 ms, and no rows are added on this pass.
			showTips.sendEmptyMessageDelayed(0, 200);
			return;
		}
		if (orderList == null){
			queryAllOrderInfo(0);
			return;
		}
		else if (!Fusion.isEmpty(tel))
			list.addAll(orderList);
		else{
			for (MpOrder order : orderList){
				order.setNeedHideConfirm(true);
				list.add(order);
			}
		}
	}
	@Override
	public String getPromptText() {
		// The prompt depends on whether the list is for a phone number.
		if (Fusion.isEmpty(tel))
			return "待处理订单界面";
		else
			return "订单查询结果界面";
	}
}
