/*
 * Shows a paged list of income and expense records matching a criteria string, and lets the user
 * edit or delete one. Tapping a record stores it in currentBalance and opens an operation screen.
 * That screen's callback goes back, checks a role-dependent permission code, then either confirms
 * and deletes the record or opens BalanceInfoListFragment. The refresh callback of
 * BalanceInfoListFragment reloads the page last requested. syncItems makes sure the payment list
 * is cached before turning response items into list rows.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Balance;
import com.dm.mms.enumerate.Role;

import java.util.List;

/**
 * 收支记录
 *
 */
public class BalanceManagerListFragment extends CommonPageListFragment {
	/**
	 * Server-side filter sent as the "criteria" header on every list request; set once in the
	 * constructor.
	 */
	private String criteria = null;
	/**
	 * Record last tapped; deleteBalance and the edit screen both act on it, so it must be set
	 * before either runs.
	 */
	private Balance currentBalance = null;
	/**
	 * Last page passed to syncItems, kept so the edit screen's refresh reloads the same page
	 * rather than the first.
	 */
	private int page;

	public BalanceManagerListFragment(CommonListActivity activity,
			String criteria) {
		super(activity);
		this.criteria = criteria;
	}

	@Override
	public void onDataItemClicked(final ListItem item) {
		if (item instanceof Balance) {
			currentBalance = (Balance) item;
			mActivity.enter(new CommonOperateListFragment(mActivity, "收支记录操作界面", new CommonListFragment.RefreshRequestHandler() {

				@Override
				public void onRefreshRequest(Object extra) {
					// Leaves the operation screen before showing the confirm dialog or entering
					// the next screen.
					mActivity.back();
					InfoOperate operate = (InfoOperate) extra;
					Role role= MemCache.getRole();
					if (operate == InfoOperate.DELETE) {
						// Permission codes depend on role: a cashier is checked against "c_bed",
						// every other role, including a null role, against "m_bed".
						String code = role == Role.CASHIER ? "c_bed" : "m_bed";
						if(RolePermission.getInstance().isAuthorized(code)){
							ConfirmDialog.open(mActivity, "确定要删除该记录吗?", new FullScreenDialog.onResultListener() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										deleteBalance();
									}
								};
							});	
						}else{
							MMCUtil.syncPrompt("对不起，您无此权限！");
						}
					} else {
						// Any operation other than DELETE goes to the detail screen, gated the
						// same way with "c_bem" for a cashier and "m_bem" otherwise.
						String code = role == Role.CASHIER ? "c_bem" : "m_bem";
						if(RolePermission.getInstance().isAuthorized(code)){
							mActivity.enter(new BalanceInfoListFragment(mActivity,
									currentBalance, operate, new CommonListFragment.RefreshRequestHandler() {
										@Override
										public void onRefreshRequest(Object extra) {
											syncItems(page);
										}
									}));
						}else{
							MMCUtil.syncPrompt("对不起，您无此权限！");
						}
					}
				}
			}, CommonOperateListFragment.ForSpecial.forDeductLadder));
		}
	}

	@Override
	protected void syncItems(int page) {
		this.page = page;
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null,
				"加载收支记录列表");
		dialog.setHeader("criteria", criteria);
		dialog.setHeader("page", String.valueOf(page));
		dialog.request(MMCUtil.getUrl("api/balance/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
			QueryResponse<Balance> response = null;

					@Override
					public boolean onSuccess() {
						// With no cached payment list, the payments are fetched first and the rows
						// are set only in that callback, so initItem runs after payments are
						// available.
						if(PreferenceCache.getPaymentList() == null){
							MMCUtil.syncPayMentList(mActivity, new CommonListFragment.RefreshRequestHandler() {
									@Override
									public void onRefreshRequest(Object object) {
										List<Balance> balances = response.getItems();
										for (Balance balance : balances) {
											balance.initItem();
										}
										setItems(balances, response.getPage());
									}
								});
						}else{
							List<Balance> balances = response.getItems();
							for (Balance balance : balances) {
								balance.initItem();
							}
							setItems(balances, response.getPage());
						}
						return true;
					}

					@Override
					public boolean onFail() {
						// When the response is recognised as an empty list, its result text is
						// replaced with a "no records found" message before the prompt below.
						if (MMCUtil.isListEmptyCode(response)) {
							response.setResult("没有找到任何收支记录");
						}

						try {
							if (response != null && response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
							return false;
						} finally {
							// Runs whether or not a prompt was shown: when currentPagination is
							// null the screen is closed, otherwise the rows already shown stay.
							if (null == currentPagination) {
								mActivity.back();
							}
						}
					}

					@Override
					public int handleResponse(String response) throws Exception {
						try {
							this.response = JSON.parseObject(response,
									new TypeReference<QueryResponse<Balance>>() {
									});
							if (this.response != null) {
								return this.response.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
	}

	/**
	 * Deletes currentBalance on the server by its id. On success it is removed from the local
	 * model without reloading; an emptied list closes the screen, otherwise the view is redrawn.
	 */
	private void deleteBalance() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除收支记录");
		dialog.setHeader("id", String.valueOf(currentBalance.getId()));
		dialog.request(MMCUtil.getUrl("api/balance/delete.do"), new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				BalanceManagerListFragment.this.getListModel().remove(currentBalance);
				if (BalanceManagerListFragment.this.getListModel().size() <= 0) {
					BalanceManagerListFragment.this.mActivity.back();
				} else {
					BalanceManagerListFragment.this.refreshListView();
				}
				MMCUtil.syncForcePrompt("删除成功");
				return true;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "收支记录列表界面";
	}
}
