/*
 * Shows the change log of one order, fetched once from the server. The first fillListView call
 * only starts the request. The response handler stores the items in logList and refreshes the
 * list, and later fillListView calls copy logList into the rows. When the request fails or returns
 * no items, the user gets a prompt and the fragment closes itself with mActivity.back().
 */
package com.dm.mmc.wxmp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.MpOrderLog;

import java.util.List;

public class OrderLogListFragment extends CommonListFragment{

	private MpOrder order;
	/**
	 * Set in the constructor so that only the first fillListView call starts the fetch.
	 */
	private boolean isFirstEnter;
	private List<MpOrderLog> logList;
	/**
	 * A value of -1 means no store filter, and syncLogs then sends no storeid header.
	 */
	private int storeId;
	
	public OrderLogListFragment(CommonListActivity parent,MpOrder order, int storeId) {
		super(parent);
		this.order = order;
		this.isFirstEnter = true;
		this.storeId = storeId;
	}
	
	private void syncLogs() {
		AsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
		if(storeId!=-1){
			dialog.setHeader("storeid", String.valueOf(storeId));
		}
		dialog.setHeader("id", String.valueOf(order.getId()));
		dialog.request(MMCUtil.getUrl("api/mp/queryloglist.do"), new AsyncPostDialog.IAsyncPostTask() {
			
			QueryResponse<MpOrderLog> response;
			
			@Override
			public int handleResponse(String result) throws Exception {
				try {
					Log.d("----------submit queue response:" + result);
					response = JSON.parseObject(result, new TypeReference<QueryResponse<MpOrderLog>>(){});
					if(response != null) {
						return response.getCode();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
			
			@Override
			public boolean onSuccess() {
				// A success code with a null item list is treated like a failure.
				if(response != null && response.getItems() != null) {					
					logList = response.getItems();
					refreshListView();
					return true;
				} else {
					MMCUtil.syncPrompt("没有查询到日志数据");
					mActivity.back();
					return false;
				}
			}
			
			@Override
			public boolean onFail() {
				MMCUtil.syncPrompt("没有查询到日志数据");
				mActivity.back();
				return false;
			}
		});
	}
	
	@Override
	public void fillListView(List<ListItem> list) {
		// The flag is cleared before syncLogs, so any later call fills rows instead of starting
		// another request. On this first call the list stays empty.
		if(isFirstEnter) {
			isFirstEnter = false;
			syncLogs();
		} else {
			if(Fusion.isEmpty(logList)) {
				MMCUtil.syncPrompt("没有查询到任何数据");
			} else {
				list.addAll(logList);
			}
		}
	}

	@Override
	public String getPromptText() {
		return "订单记录界面";
	}

}
