/*
 * Shows a paged list of service detail records from "api/query/queryemployeeworklist.do", limited
 * by the criteria, by the date range in P3A4DateListFragment's static start and end times and,
 * when one is given, by an employee id. fillListView starts the first load and then wraps each
 * page with previous and next commands, initialising each record for display.
 */
package com.dm.mmc.query.consume;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.R;
import com.dm.mms.entity.ConsumeDetail;

import java.util.List;

public class ConsumedetailLogListFragment extends CommonPageListFragment {
	private final String criteria;
	private final boolean hideEname;
	private final int employeeId;

	public ConsumedetailLogListFragment(CommonListActivity mActivity,
										String criteria) {
		// Employee id 0 means no employee filter.
		this(mActivity, criteria, 0);
	}

	public ConsumedetailLogListFragment(CommonListActivity mActivity,
										String criteria, int employeeId) {
		super(mActivity);
		this.criteria = criteria;
		// A positive employee id both adds the employeeid header and hides the employee name on
		// each row.
		this.hideEname = employeeId > 0;
		this.employeeId = employeeId;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (items == null) {
			syncItems(1);
			return;
		}

		if (currentPagination != null && currentPagination.isHasPrev())
			listModel.add(new CmdListItem(R.string.previouspage, mActivity
					.getString(R.string.previouspage)));

		// Every item is cast to ConsumeDetail and re-initialised on each fill, using the hideEname
		// setting.
		for (ListItem item : items) {
			ConsumeDetail consumeDetail = (ConsumeDetail) item;
			consumeDetail.initItem("api/query/queryworklist.do", hideEname);
			listModel.add(consumeDetail);
		}

		if (currentPagination != null && currentPagination.isHasNext())
			listModel.add(new CmdListItem(R.string.nextpage, mActivity
					.getString(R.string.nextpage)));
	}

	@Override
	protected void syncItems(int num) {
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null,
				"获取服务记录详细");
		if (employeeId > 0)
			postDialog.setHeader("employeeid", String.valueOf(employeeId));
		postDialog.setHeader("criteria", criteria);
		postDialog.setHeader("page", String.valueOf(num));
		postDialog.setHeader("order", JSON
				.toJSONString(new OrderPair("cdate", OrderPair.DESCENDING)));
		// Start and end are read at every request, so a changed date selection applies to the next
		// page loaded.
		postDialog.setHeader("start",
				String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
		postDialog.setHeader("end",
				String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
		postDialog.request(
				MMCUtil.getUrl("api/query/queryemployeeworklist.do"),
				new AsyncPostDialog.IAsyncPostTask() {
					QueryResponse<ConsumeDetail> response = null;

					@Override
					public boolean onSuccess() {
						// The page is used as returned, with no filtering.
						setItems(response.getItems(), response.getPage());
						return true;
					}

					@Override
					public boolean onFail() {
						try {
							if (response == null || response.getResult() == null) {
								return false;
							} else {
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
						} finally {
							// If no page has ever loaded, the fragment backs out whether or not a
							// message was shown.
							if (currentPagination == null) {
								mActivity.back();
							}
						}
					}

					@Override
					public int handleResponse(String responseText)
							throws Exception {
						try {
							response = JSON
									.parseObject(
											responseText,
											new TypeReference<QueryResponse<ConsumeDetail>>() {
											});
							// A null parse or a parse exception reports HANDLE_EXCEPTION;
							// otherwise the server's code decides the outcome.
							if (response != null)
								return response.getCode();
						} catch (Exception e) {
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
