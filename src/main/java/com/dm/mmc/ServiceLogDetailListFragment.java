/*
 * Loads every service record that matches the criteria inside the date range held by
 * P3A4DateListFragment, in one request. It shows a summary row that totals count and hours per
 * service, followed by each record. fillListView starts the request while details is null.
 * onSuccess stores the records and refreshes the list, which calls fillListView again to build the
 * rows. On failure the server's message is shown and the screen is always left.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.ConsumeDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceLogDetailListFragment extends CommonListFragment {
	
	private List<ConsumeDetail> details = null;
	private final String criteria;
	private final boolean hideEname;
	private final int employeeId;

	public ServiceLogDetailListFragment(CommonListActivity activity, String criteria, int employeeId) {
		super(activity);
		this.criteria = criteria;
		this.hideEname = employeeId > 0;
		this.employeeId = employeeId;
	}

	/**
	 * Id 0 means no employee header is sent and employee names stay visible.
	 */
	public ServiceLogDetailListFragment(CommonListActivity activity, String criteria) {
		this(activity, criteria, 0);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// Null means not yet loaded. An empty list counts as loaded and produces no rows and no
		// summary.
		if (details == null)
			syncServiceDetails();
		else {
			if(!Fusion.isEmpty(details)) {
				// Groups records by serviceId so that each service gets one entry in the summary.
				HashMap<Integer, List<ConsumeDetail>> map = new HashMap<Integer, List<ConsumeDetail>>();
				
				StringBuilder totalServices = new StringBuilder("总计：");
				for(ConsumeDetail detail : this.details) {
					int serviceId = detail.getServiceId();
					List<ConsumeDetail> list = null;
					
					if(!map.containsKey(serviceId)) {
						list = new ArrayList<ConsumeDetail>();
					}else {
						list = map.get(serviceId);
					}
					list.add(detail);
					map.put(serviceId, list);
				}
				
				int count = 0;
				// HashMap iteration order decides the order of services in the summary. It is not
				// sorted.
				for(Integer key : map.keySet()) {
					List<ConsumeDetail> list = map.get(key);
					// For example, two records of one service with counts 1 and 2 and hours 1 and
					// 1.5 sum to serviceCount 3 and points 2.5 before formatting.
					float serviceCount = 0;
					float points = 0;
					for(ConsumeDetail detail : list) {
						serviceCount += detail.getServiceCount();
						points += detail.getHours();
					}
					
					// A separator goes before every service except the first.
					if(count > 0)
						totalServices.append("，");
					// The service name is taken from the first record of the group. All records in
					// the group share its serviceId.
					totalServices.append(list.get(0).getSname());
					totalServices.append(MMCUtil.getFloatToStr(serviceCount));
					totalServices.append("次");
					totalServices.append(MMCUtil.getFloatToStr(points));
					totalServices.append("钟");
					++count;
				}
				
				// The summary is a plain row with id -1, placed above the individual records.
				listModel.add(new MmcListItem(-1, totalServices.toString()));
			}
			for(ConsumeDetail detail : this.details) {
				detail.initItem("api/query/queryworklist.do", hideEname);
				listModel.add(detail);
			}
		}
	}
	
	private void syncServiceDetails() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取服务记录详细");
		if(employeeId > 0)
			dialog.setHeader("employeeid", String.valueOf(employeeId));
		dialog.setHeader("criteria",  criteria);
		// Page -1 is sent, and the whole returned list is shown at once with no paging commands.
		dialog.setHeader("page", String.valueOf(-1));
		dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
		// The time range comes from static getters on P3A4DateListFragment, so it follows whatever
		// range was last chosen there.
		dialog.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
		dialog.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
		dialog.request(MMCUtil.getUrl("api/query/queryemployeeworklist.do"), new AsyncPostDialog.IAsyncPostTask() {

			QueryResponse<ConsumeDetail> response = null;
			@Override
			public boolean onSuccess() {
				details = this.response.getItems();
				refreshListView();
				return true;
			}

			@Override
			public boolean onFail() {
				try {
					if(response != null) {
						if(response.getResult() != null) {
							MMCUtil.syncForcePrompt(response.getResult());
							return true;
						}
					}
					return false;
				}finally {
					// Unlike the paged lists, this screen is always left on failure, because it
					// has no earlier content to keep.
					mActivity.back();
				}
			}

			@Override
			public int handleResponse(String result) throws Exception {
				try {
					Log.d("query server log response:" + result);
					response = JSON.parseObject(result, new TypeReference<QueryResponse<ConsumeDetail>>(){});
					if(null != response) {
						return response.getCode();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "服务详细列表界面";
	}
}
