/*
 * Shows a ranking list for one month, fetched from the server endpoint named by action. The first
 * fillListView call, while rankEntitys is still null, posts the month and the JSON-encoded order
 * pair as headers. handleResponse parses the reply into a QueryResponse whose item type is picked
 * by the action path, and onSuccess caches the items and asks the list to refresh. Later fill
 * calls copy the cached items into the model instead of requesting again.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.statistics.DailyServe;
import com.dm.mms.entity.statistics.EmployeeServe;
import com.dm.mms.entity.statistics.MonthlyCustomer;
import com.dm.mms.entity.statistics.StatsEntity;

import java.util.List;

public class RankingListFragment extends CommonListFragment {

	private String action;
	private String month;
	private OrderPair orderPair;

	public RankingListFragment(CommonListActivity mActivity, String action, String month, OrderPair orderPair) {
		super(mActivity);
		this.action = action;
		this.month = month;
		this.orderPair = orderPair;
	}


	@Override
	public void fillListView(List<ListItem> listModel) {
		// Null means no successful load yet; after one, the cached items are reused and no new
		// request is sent.
		if(rankEntitys == null) {
			final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载排行列表");
			dialog.setHeader("month", month);
			dialog.setHeader("order", JSON.toJSONString(orderPair));

			dialog.request(MMCUtil.getUrl(action),
					new AsyncPostDialog.IAsyncPostTask() {
						QueryResponse<? extends StatsEntity> response = null;

						@Override
						public boolean onFail() {
							try {
								if(response != null && response.getResult() != null) {
									MMCUtil.syncForcePrompt(response.getResult());
									return true;
								}
								return false;
							} finally {
								mActivity.back();
							}
						}

						@Override
						public int handleResponse(String wholeResponse) throws Exception {
							try {
								Log.d("----------------RankingListFragment-response:" + wholeResponse);
								// Only these three action paths are parsed; any other leaves
								// response null, so the method returns HANDLE_EXCEPTION and the
								// failure path runs.
								if(action.equals("api/audit2/rankdaily.do")) {
									response = JSON.parseObject(wholeResponse, new TypeReference<QueryResponse<DailyServe>>() {});
								} else if(action.equals("api/audit2/rankemployee.do")) {
									response = JSON.parseObject(wholeResponse, new TypeReference<QueryResponse<EmployeeServe>>() {});
								} else if(action.equals("api/audit2/rankcustomer.do")) {
									response = JSON.parseObject(wholeResponse, new TypeReference<QueryResponse<MonthlyCustomer>>() {});
								}

								if(null != response) {
									return response.getCode();
								}
							} catch(Exception e) {
								e.printStackTrace();
							}

							return AsyncPostDialog.HANDLE_EXCEPTION;
						}

						@Override
						public boolean onSuccess() {
							rankEntitys = response.getItems();
							refreshListView();
							return true;
						}
					});
		} else {
			listModel.addAll(rankEntitys);
		}
	}
	
	@Override
	public String getPromptText() {
		return "排行列表界面";
	}

	/**
	 * Typed by wildcard because the element class depends on which of the three actions was
	 * requested.
	 */
	private List<? extends StatsEntity> rankEntitys = null;
}
