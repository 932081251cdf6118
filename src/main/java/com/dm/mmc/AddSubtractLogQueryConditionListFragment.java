/*
 * Lets the user pick a month, or all records, and then opens a paged list of add/minus records for
 * that choice. Picking the date row enters P3A4DateListFragment. Its callback stores the choice in
 * showDate, month and isLoadAll, returns to this screen and calls query. query stops with a prompt
 * while showDate is still null, and otherwise enters an anonymous page fragment. That fragment
 * sends the stored choice to api/addminus/querylist.do on each page request and handles the reply
 * the same way as AddSubtractLogConditionListFragment.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Criteria;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.AddMinusItem;

import java.util.List;

public class AddSubtractLogQueryConditionListFragment extends CommonListFragment {
	/**
	 * Stays null until a date is chosen, and then holds the chosen criteria name, or 全部 for all
	 * records. query uses it as its gate.
	 */
	private String showDate = null;
	private boolean isLoadAll = false;
	private String month = null;
	
	public AddSubtractLogQueryConditionListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> items) {
		items.add(new MmcListItem(R.string.date, mActivity, showDate == null ? null : showDate));
	}
	
	private void query() {
		if (showDate == null) {
			MMCUtil.syncPrompt("查询的时间不能为空");
		} else {
			enterAddSubtractDeatil();
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.date:
			mActivity.enter(new P3A4DateListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					// A null Criteria means all records: all=1 and page -1 are then sent, and
					// month keeps any earlier value but is not sent.
					Criteria c = (Criteria)object;
					if(c != null) {
						showDate = c.getName();
						month = P3A4DateListFragment.getMonth();
						isLoadAll = false;
					} else {
						showDate = "全部";
						isLoadAll = true;
					}
					
					mActivity.back(); //从时间选择器返回到查询条件界面
					query();	//查询
				}
			}, true));
			break;
		case R.string.query:
			query();
			break;
		}
	}
	
	private void enterAddSubtractDeatil() {
		// The anonymous fragment reads isLoadAll and month from this outer instance each time a
		// page is requested, instead of copying them when it is created.
		mActivity.enter(new CommonPageListFragment(mActivity) {
			@Override
			protected void syncItems(int page) {
				MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "获取列表");
				
				if (!isLoadAll) {
					asyncPostDialog.setHeader("month", month);
				}
				
				if(isLoadAll) {
					asyncPostDialog.setHeader("all", "1");
				}

				// In all mode -1 is sent in place of the requested page number.
				asyncPostDialog.setHeader("page", String.valueOf(isLoadAll ? -1 : page));
				asyncPostDialog.setHeader("order", JSON.toJSONString(new OrderPair("udate", 1)));

				asyncPostDialog.request(MMCUtil.getUrl("api/addminus/querylist.do"), 
						new AsyncPostDialog.IAsyncPostTask() {
					QueryResponse<AddMinusItem> response = null;

					@Override
					public boolean onSuccess() {
						final List<AddMinusItem> items = response.getItems();

						if(Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
							MMCUtil.syncEmployeeList(AddSubtractLogQueryConditionListFragment.this, new RefreshRequestHandler() {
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
							if(response != null && response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
							} else {
								return false;
							}
						} finally {
							// The screen is left only when the failure comes before any page was
							// shown. This finally block also runs on the return-false path.
							if (currentPagination == null) {
								mActivity.back();
							}
						}

						return true;
					}

					@Override
					public int handleResponse(String res) throws Exception {
						// Bad JSON and a null parse result both return HANDLE_EXCEPTION.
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
		});
	}

	@Override
	public String getPromptText() {
		return "加减项记录列表界面";
	}

}
