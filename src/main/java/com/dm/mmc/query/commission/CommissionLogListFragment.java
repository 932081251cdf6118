/*
 * Pages through commission records from the server, optionally limited to one recommender, and
 * lets permitted roles update or delete a record. fillListView first makes sure the employee list
 * is cached. The paging base class then calls syncItems, which posts the criteria, the page number
 * and a newest-first order and feeds the parsed QueryResponse to setItems. Clicking a record opens
 * an operate menu whose handler either confirms and deletes the record or opens
 * CommissionInfoListFragment, then writes the edited record back into items.
 */
package com.dm.mmc.query.commission;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.CommonOperateListFragment;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Commission;
import com.dm.mms.enumerate.Role;

import java.util.List;

public class CommissionLogListFragment extends CommonPageListFragment {
	
	private final String criteria;
	/**
	 * Stays 0 with the first constructor, meaning no recommender filter; only positive values are
	 * sent.
	 */
	private int referid;
	
	public CommissionLogListFragment(CommonListActivity mActivity, String criteria) {
		super(mActivity);
		this.criteria = criteria;
	}
	
	public CommissionLogListFragment(CommonListActivity mActivity, String criteria, int referid) {
		super(mActivity);
		this.criteria = criteria;
		this.referid = referid;
	}
	
	public void fillListView(List<ListItem> model) {
		// With no cached employee list, the list is synced first and the base fill is skipped on
		// this pass.
		if (PreferenceCache.getEmployeeList() == null) {
			MMCUtil.syncEmployeeList(this);
		} else
			super.fillListView(model);
	}
	
	@Override
	protected void syncItems(int pageNumber) {
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "加载消费记录列表");
		asyncPostDialog.setHeader("criteria", this.criteria);
		asyncPostDialog.setHeader("page", String.valueOf(pageNumber));
		// Sorted by cdate descending, so the newest record comes first on every page.
		asyncPostDialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", OrderPair.DESCENDING)));
		if (referid > 0) {
			asyncPostDialog.setHeader("referid", String.valueOf(referid));
		}
		asyncPostDialog.request(MMCUtil.getUrl("api/commission/querylist.do"),
				new AsyncPostDialog.IAsyncPostTask() {
					
					// Filled by handleResponse; it stays null if parsing throws or yields null.
					QueryResponse<Commission> response = null;
					
					@Override
					public boolean onSuccess() {
						setItems(response.getItems(), response.getPage());
						return true;
					}
					
					@Override
					public boolean onFail() {
						try {
							// An empty-list code gets a fixed "no related records" message in
							// place of the server's text.
							if (MMCUtil.isListEmptyCode(response)) {
								response.setResult("没有相关的充值办卡提成记录");
							}
							if (response != null && response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
							} else { return false; }
						} finally {
							// Runs even when false is returned: if no page has loaded yet, the
							// empty screen is left.
							if (currentPagination == null) {
								mActivity.back();
							}
						}
						return true;
					}
					
					@Override
					public int handleResponse(String responseString) throws Exception {
						try {
							response = JSON.parseObject(responseString,
									new TypeReference<QueryResponse<Commission>>() {});
							// The response code is handed back to the dialog; a null parse or an
							// exception yields HANDLE_EXCEPTION instead.
							if (response != null) {
								return response.getCode();
							}
						} catch (Exception e) { e.printStackTrace(); }
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
	}
	
	@Override
	public void onDataItemClicked(ListItem item) {
		// For the accounting and goods-manager roles a click does nothing, and only Commission
		// items open the menu.
		if (MemCache.getRole() != Role.ACCOUNTING && MemCache.getRole() != Role.GOODMANAGER &&
				item instanceof Commission) {
			final Commission commission = (Commission) item;
			RefreshRequestHandler handler = new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					// Leaves the operate menu first, so the confirm dialog or the edit form comes
					// up over the list.
					mActivity.back();
					InfoOperate operate = (InfoOperate) object;
					if (operate == InfoOperate.DELETE) {
						ConfirmDialog.open(mActivity, "确定要删除该充值办卡提成记录吗？", new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean sure) {
								if (sure) {
									deleteCommission(commission);
								}
							}
						});
						
					} else if (operate == InfoOperate.UPDATE) {
						
						final CommonInfoListFragment commonInfoListFragment = new CommissionInfoListFragment(mActivity, commission, operate,
								new CommonListFragment.RefreshRequestHandler() {
									
									@Override
									public void onRefreshRequest(Object object) {
										// Looks up the original object's position and swaps in the
										// returned record; the info form passes back the same
										// object it updated.
										int idx = CommissionLogListFragment.this.items.indexOf(commission);
										Commission newCommission = (Commission) object;
										CommissionLogListFragment.this.items.set(idx, newCommission);
										MMCUtil.syncForcePrompt("修改成功");
									}
								});
						
						mActivity.enter(commonInfoListFragment);
					}
				}
			};
			
			CommonOperateListFragment operateFragment = new CommonOperateListFragment(mActivity, "充值办卡提成记录操作",
					handler) {
				@Override
				public void fillListView(List<ListItem> model) {
					model.add(new CmdListItem(R.string.update, mActivity.getString(R.string.update)));
					model.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
				}
			};
			
			mActivity.enter(operateFragment);
		}
	}
	
	private void deleteCommission(final Commission commission) {
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "删除充值办卡提成记录");
		asyncPostDialog.setHeader("id", String.valueOf(commission.getId()));
		asyncPostDialog.request(MMCUtil.getUrl("api/commission/delete.do"),
				new ApiResponseIAsyncPostTask() {
					@Override
					public boolean onSuccess() {
						// The record is removed locally only after the server confirms, and an
						// empty list closes the screen instead of showing nothing.
						items.remove(commission);
						MMCUtil.syncForcePrompt("删除成功！");
						if (Fusion.isEmpty(items)) {
							mActivity.back();
						} else {
							refreshListView();
						}
						return true;
					}
				});
	}
	
	
	@Override
	public String getPromptText() {
		return "充值办卡提成记录列表界面";
	}
}
