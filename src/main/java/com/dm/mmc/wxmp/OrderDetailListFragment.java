/*
 * Shows the service details of a mini-program order and lets the user change the employee on each
 * detail. The first fillListView starts a one-time query; its success stores the details and
 * redraws, and the next fillListView lists them. Tapping a detail opens an employee picker whose
 * result, or the no-employee entry, is written onto that detail in memory only. Confirm posts
 * every detail's id and employee id in one request, then on success leaves the screen and notifies
 * the parent handler.
 */
package com.dm.mmc.wxmp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.MpOrderDetail;

import java.util.List;

public class OrderDetailListFragment extends CommonListFragment {
	private MpOrder order;								//当前订单对象
	/**
	 * Guarantees only one query; when it fails or returns no items, detailList stays null and
	 * later refreshes show only the confirm entry, with no retry.
	 */
	private boolean isFirstSync = true;					//是否第一次同步详细信息
	private List<MpOrderDetail> detailList;				//订单详细信息
	
	public OrderDetailListFragment(CommonListActivity mActivity, RefreshRequestHandler handler, MpOrder order) {
		super(mActivity, handler);
		this.order = order;
	}

	@Override
	public void fillListView(List<ListItem> dataList) {
		// While the query is pending, only the confirm entry is added.
		if(detailList == null) {
			if(isFirstSync) {
				isFirstSync = false;
				MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(this.mActivity, null, "查询详单信息");
				dialog.setHeader("id", String.valueOf(order.getId()));
				dialog.request(MMCUtil.getUrl("api/mp/queryorderdetail.do"), new AsyncPostDialog.IAsyncPostTask() {
					QueryResponse<MpOrderDetail> response;

					@Override
					public int handleResponse(String content) throws Exception {
						try {
							Log.d("----------submit queue response:" + content);
							response = JSON.parseObject(content, new TypeReference<QueryResponse<MpOrderDetail>>(){});
							if(response != null) {
								// The server's code is returned as the handled result, unlike the
								// consume editor, which returns 200.
								return response.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
					
					@Override
					public boolean onSuccess() {
						if(response != null && response.getItems() != null) {
							// Details are stored only when items exist; the redraw then takes the
							// else branch and lists them.
							OrderDetailListFragment.this.detailList = response.getItems();
							OrderDetailListFragment.this.refreshListView();
						}
						return true;
					}
					
					@Override
					public boolean onFail() {
						return false;
					}
				});
			}
		} else {
			dataList.addAll(detailList);
		}
		dataList.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
	}
	
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		if(item.cmdStrId == R.string.confirm) {
			ConfirmDialog.open(this.mActivity, "确定修改吗，这里修改员工仅影响订单评价中的员工，不会影响查询与统计中的员工提成等信息。"
					+ "举例说明，在这里修改员工1为员工2，会员在小程序上评价的技师就是员工2，而在云记账客户端的查询与统计中，服务的技师仍为员工1，因此这里无需指定员工排钟方式。",
					new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean isOk) {
					// With no details loaded there is nothing to send, so confirm does nothing
					// after the dialog.
					if(!isOk || detailList == null) return;
					JSONArray arrayObject = new JSONArray();
					for(MpOrderDetail detail : detailList) {
						JSONObject object = new JSONObject();
						// Both values are sent as strings; a cleared employee is sent as "0".
						object.put("id", String.valueOf(detail.getId()));
						object.put("employeeId", String.valueOf(detail.getEmployeeId()));
						arrayObject.add(object);
					}
					MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(OrderDetailListFragment.this.mActivity, 
							null, "修改详单员工信息");
					// Only the details array carries the targets, so the single id header is fixed
					// at "-1".
					dialog.setHeader("id", "-1");
					dialog.setHeader("details", arrayObject.toJSONString());
					dialog.request(MMCUtil.getUrl("api/mp/replyall.do"), new AsyncPostDialog.IAsyncPostTask() {
						ApiResponse response;
						
						@Override
						public int handleResponse(String content) throws Exception {
							try {
								Log.d("----------submit queue response:" + content);
								response = JSON.parseObject(content, new TypeReference<ApiResponse>(){});
								if(response != null) {
									return response.getCode();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return AsyncPostDialog.HANDLE_EXCEPTION;
						}
						
						@Override
						public boolean onSuccess() {
							// Only RC_OK counts as success; any other code shows the server's
							// result text, or a fixed message when it is empty.
							if(response != null && response.getCode() == IResponseCode.RC_OK) {
								MMCUtil.syncPrompt("修改详单员工成功！");
								OrderDetailListFragment.this.mActivity.back();
								if(handler != null) {
									handler.onRefreshRequest(null);
								}
								return true;
							} else {
								if(response != null && !Fusion.isEmpty(response.getResult())) {
									MMCUtil.syncPrompt(response.getResult());
								} else {
									MMCUtil.syncPrompt("修改详单员工失败！");
								}
							}
							return false;
						}
						
						@Override
						public boolean onFail() {
							MMCUtil.syncPrompt("修改详单员工失败！");
							return false;
						}
					});
				}});
		}
	}

	@Override
	public void onDataItemClicked(final ListItem item) {
		if(item instanceof MpOrderDetail) {
			// The picker's handler pops the picker first, then writes the choice onto the tapped
			// detail.
			mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object reuqest) {
					OrderDetailListFragment.this.mActivity.back();
					if(reuqest instanceof Employee) {
						Employee employee = (Employee) reuqest;
						((MpOrderDetail)item).setEmployeeName(employee.getName());
						((MpOrderDetail)item).setEmployeeId(employee.getId());
					} else {
						((MpOrderDetail)item).setEmployeeName("");
						((MpOrderDetail)item).setEmployeeId(0L);
					}
					OrderDetailListFragment.this.refreshModel();
				}
			}) {

				@Override
				public void fillListView(List<ListItem> dataList) {
					// Id 0 marks the no-employee entry, which onCmdItemClicked turns into a null
					// result.
					dataList.add(new CmdListItem(0, "不选择"));
					dataList.addAll(PreferenceCache.getEmployeeList());
				}

				@Override
				public void onDataItemClicked(ListItem am) {
					if(am instanceof Employee) {
						handler.onRefreshRequest(am);
					}
				}

				@Override
				public void onCmdItemClicked(CmdListItem cmdItem) {
					if(cmdItem.cmdStrId == 0) {
						handler.onRefreshRequest(null);
					}
				}

				@Override
				public String getPromptText() {
					return "员工选择界面";
				}
			});
		}
	}
	
	@Override
	public String getPromptText() {
		return "查看服务信息界面";
	}
}
