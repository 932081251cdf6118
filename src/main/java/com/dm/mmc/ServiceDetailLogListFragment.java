/*
 * Shows a paged list of service work records that match the given criteria, optionally limited to
 * one employee. fillListView starts loading page 1 while no items are held. Otherwise it wraps the
 * current page with previous and next commands, according to the pagination. syncItems posts
 * criteria, page, order and the optional employee header, and hands the parsed page to setItems.
 * When an employee is given, each row is set to hide the employee name.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.ConsumeDetail;

import java.util.List;

public class ServiceDetailLogListFragment extends CommonPageListFragment {
	
	private final String criteria;
	private final boolean hideEname;
	private final int employeeId;

	public ServiceDetailLogListFragment(CommonListActivity activity, String criteria, int employeeId) {
		super(activity);
		this.criteria = criteria;
		// A positive employee id means the list is already for one person, so the name column is
		// hidden.
		this.hideEname = employeeId > 0;
		this.employeeId = employeeId;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// The first call adds no rows. It only starts the request for page 1.
		if (items == null)
			syncItems(1);
		else {
			if (currentPagination != null && currentPagination.isHasPrev()) {
				listModel.add(new CmdListItem(
						R.string.previouspage,
						mActivity.getString(R.string.previouspage)));
			}
			for(ListItem listItem : items) {
				// The cast relies on setItems receiving only ConsumeDetail records from the query
				// below.
				ConsumeDetail detail = (ConsumeDetail) listItem;
				detail.initItem("api/query/queryworklist.do", hideEname);
				listModel.add(detail);
			}
			if (currentPagination != null && currentPagination.isHasNext()) {
				listModel.add(new CmdListItem(
						R.string.nextpage,
						mActivity.getString(R.string.nextpage)));
			}
		}
	}
	
	@Override
	protected void syncItems(int page) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取服务记录详细");
		// The employee header is sent only for a positive id, so 0 queries every employee.
		if(employeeId > 0)
			dialog.setHeader("employeeid", String.valueOf(employeeId));
		dialog.setHeader("criteria",  criteria);
		dialog.setHeader("page", String.valueOf(page));
		dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
		dialog.request(MMCUtil.getUrl("api/query/queryworklist.do"), new AsyncPostDialog.IAsyncPostTask() {

			QueryResponse<ConsumeDetail> response = null;
			@Override
			public boolean onSuccess() {
				// Stores the returned items together with the page info, which fillListView uses
				// for the paging commands.
				setItems(this.response.getItems(), this.response.getPage());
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
					// The screen is left only when no page was ever loaded. A failed page change
					// keeps the current list.
					if(currentPagination == null)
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
				// This is reached when parsing throws or yields null.
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
	
	@Override
	public String getPromptText() {
		return "服务详细列表界面";
	}
}
