/*
 * Shows one paged list of add/minus records from api/addminus/querylist.do, either for a single
 * month or for all records, with the scope fixed by the constructor. Each page request from the
 * paging base calls syncItems. The task parses the reply in handleResponse and then shows the
 * items in onSuccess, or prompts and maybe leaves the screen in onFail. If the cached employee
 * list is empty, it is synced first and the items are initialized and shown only in that sync's
 * callback.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.AddMinusItem;

import java.util.List;

public class AddSubtractLogConditionListFragment extends CommonPageListFragment {
	private boolean isLoadAll;
	private String month;
	
	public AddSubtractLogConditionListFragment(CommonListActivity activity,
			boolean loadAll, String month) {
		super(activity);
		this.isLoadAll = loadAll;
		this.month = month;
	}
	
	@Override
	protected void syncItems(int page) {
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "获取列表");
		
		// Only one of the two scopes is sent: a month header when a single month is wanted, or
		// all=1 when everything is wanted.
		if (!isLoadAll) {
			asyncPostDialog.setHeader("month", month);
		}
		
		if(isLoadAll) {
			asyncPostDialog.setHeader("all", "1");
		}
		
		// In all mode the requested page is replaced by -1, so a request for page 3 still sends
		// -1; otherwise the page number is sent unchanged.
		asyncPostDialog.setHeader("page", String.valueOf(isLoadAll ? -1 : page));
		asyncPostDialog.setHeader("order", JSON.toJSONString(new OrderPair("udate", 1)));

		asyncPostDialog.request(MMCUtil.getUrl("api/addminus/querylist.do"), 
				new AsyncPostDialog.IAsyncPostTask() {
					QueryResponse<AddMinusItem> response = null;
					
					@Override
					public boolean onSuccess() {
						final List<AddMinusItem> items = response.getItems();
						
						if(Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
							MMCUtil.syncEmployeeList(AddSubtractLogConditionListFragment.this, new CommonListFragment.RefreshRequestHandler() {
								@Override
								public void onRefreshRequest(Object obj) {
									for(AddMinusItem addMinusItem : items) {
										addMinusItem.initItem();
									}
									setItems(items, response.getPage());
								}
							});

						} else {
							for(AddMinusItem addMinusItem : items) {
								addMinusItem.initItem();
							}
							setItems(items, response.getPage());

						}
						
						return true;
					}

					@Override
					public boolean onFail() {
						try {
							// Returns false when there is no parsed result message to show. On
							// every path the finally block leaves the screen if no page has been
							// shown yet, that is, while currentPagination is null.
							if(response != null && response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
							} else {
								return false;
							}
						} finally {
							if (currentPagination == null) {
								mActivity.back();
							}
						}
						
						return true;
					}

					@Override
					public int handleResponse(String res) throws Exception {
						// A parse exception and a null parse both return HANDLE_EXCEPTION;
						// otherwise the server's code decides between onSuccess and onFail.
						try {
							response = JSON.parseObject(res, new TypeReference<QueryResponse<AddMinusItem>>() {
							});

							if(response != null) {
								return response.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}

				});
		
	}

	@Override
	public String getPromptText() {
		return "加减项记录详情界面";
	}

}
