/*
 * Shows per-item income and expense totals for a criteria string, with a summary row on top, and
 * drills into the matching records. fillListView works in stages. It first makes sure payments are
 * cached. It then fetches the summary once through syncBalanceSummary, whose success stores the
 * rows in balances and calls refreshListView so the rows get built. Tapping a row narrows the
 * criteria to that row's item id and opens BalanceManagerListFragment.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Balance;
import com.dm.mms.entity.BalanceItem;
import com.dm.mms.enumerate.BalanceType;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class BalanceSummaryListFragment extends CommonListFragment{
	private final String criteria;
	private final BalanceType balanceType;
	public static boolean isDeleOk;
	/**
	 * Null until the summary request succeeds; fillListView uses null to mean fetch instead of
	 * render.
	 */
	private List<Balance> balances = null;
	
	public BalanceSummaryListFragment(CommonListActivity activity, BalanceType balanceType,String criteria) {
		super(activity);
		this.criteria = criteria;		
		this.balanceType = balanceType;
	}

	@Override
	public void fillListView(List<ListItem> items) {
		if(PreferenceCache.getPaymentList() == null){
			// No rows are added on this pass when payments still have to be synced.
			PaymentManagerListFragment.syncPayments(this);
		}else{
			if (balances == null) {
				// Only page 1 of the summary is ever requested.
				syncBalanceSummary(1);
			} else {
				// Signed total: expense amounts are subtracted and all others added. For example,
				// income 100 and expense 30 give 70; expenses of 30 and 20 alone give -50, shown
				// as 50 by the EXPENSE branch.
				float total = 0f;
				Balance summaryItem = new Balance();
				for (Balance item : balances) {
					if(item.getBalanceItem().getType() == BalanceType.EXPENSE) {
						total -= item.getMoney();
					} else {
						total += item.getMoney();
					}
					items.add(item);
				}
				StringBuilder str = new StringBuilder();
				// A null balanceType labels the total as net income minus expense; otherwise the
				// label names the single kind.
				if (balanceType == null) {
					str.append("总收入减总支出，");
					str.append(MMCUtil.getFloatToStr(total));
					str.append("元");
				} else if (balanceType == BalanceType.EXPENSE) {					
					str.append("总支出，");
					str.append(MMCUtil.getFloatToStr(Math.abs(total)));
					str.append("元");
				} else {					
					str.append("总收入，");
					str.append(MMCUtil.getFloatToStr(total));
					str.append("元");
				}
				summaryItem.setItem(str.toString());
				// The summary row is built after the loop because it needs the finished total,
				// then placed first.
				items.add(0, summaryItem);
			}			
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if(item instanceof Balance){
			BalanceItem balanceItem = ((Balance) item).getBalanceItem();
			if (balanceItem != null) {
				int itemId  = balanceItem.getId();
				// ANDs this screen's criteria with an itemId equality, so the record list shows
				// only that item within the same filter.
				String criteria = CriteriaUtil.and(this.criteria,CriteriaUtil.eq("itemId", itemId));
				mActivity.enter(new BalanceManagerListFragment(mActivity, criteria));
			}
		}
	
	}
	private void syncBalanceSummary(int page) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载收支概况");
		dialog.setHeader("criteria", criteria);
		dialog.setHeader("page", String.valueOf(page));
		dialog.request(MMCUtil.getUrl("api/balance/querysummarylist.do"),
				new AsyncPostDialog.IAsyncPostTask() {

					QueryResponse<Balance> response = null;

					@Override
					public boolean onSuccess() {
						balances = this.response.getItems();
						refreshListView();
						return true;
					}

					@Override
					public boolean onFail() {
						try {
							if (MMCUtil.isListEmptyCode(response)) {
								response.setResult("没有找到任何收支记录");
							}							
							if (response != null && response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
							return false;
						} finally {
							// Every failure closes this screen, whether or not a prompt was shown.
							mActivity.back();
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
	@Override
	public String getPromptText() {
		return "收支记录界面";
	}
}
