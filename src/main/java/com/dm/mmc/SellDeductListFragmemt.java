/*
 * Loads one page of product-sale records from the server and turns each sale's expense entries
 * into list rows. The constructor fixes the filter once. When no employee is given (id 0 or less),
 * it adds a condition that pointPaymentValue equals 0. syncItems posts the criteria, page,
 * optional employeeId and an order on cdate. The anonymous task parses the reply into a
 * QueryResponse in handleResponse and keeps it in a field that onSuccess and onFail read.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.support.CriteriaUtil;

import java.util.ArrayList;
import java.util.List;

public class SellDeductListFragmemt extends CommonPageListFragment {

	private int employeeId;
	private final String criteria;
	public SellDeductListFragmemt(CommonListActivity activity, String criteria, int employeeId) {
		super(activity);
		this.employeeId = employeeId;
		// A positive employee id keeps the caller's criteria unchanged, and the id goes out later
		// as its own header instead.
		if(employeeId > 0)
			this.criteria = criteria;
		else
			this.criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("pointPaymentValue", 0));
	}

	@Override
	public void fillListView(final List<ListItem> listModel) {
		super.fillListView(listModel);
	}

	@Override
	protected void syncItems(int page) {
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载商品销售记录");
		dialog.setHeader("criteria", criteria);
		dialog.setHeader("page", String.valueOf(page));
		if(this.employeeId > 0)
			dialog.setHeader("employeeId", String.valueOf(this.employeeId));
		dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
		dialog.request(MMCUtil.getUrl("api/expense/queryselllist.do"), new AsyncPostDialog.IAsyncPostTask() {

			QueryResponse<Supply> response = null;
			@Override
			public boolean onSuccess() {
				List<Supply> suppllyList = this.response.getItems();
				List<SupplyExpense> expenses = new ArrayList<SupplyExpense>();
				for(Supply supply : suppllyList) {
					// The payment name is looked up once per sale and shared by every expense row
					// of that sale.
					String paymentName = PaymentManagerListFragment.getPaymentNameById(supply.getMajorPaymentId());
					for(SupplyExpense expense : supply.getSupplyExpenses()) {
						expense.initDeductItem(paymentName);
						expenses.add(expense);
					}
				}
				// Rows come from the sales' expenses, so one sale with three expenses yields three
				// rows on this page.
				setItems(expenses, this.response.getPage());
				return true;
			}

			@Override
			public boolean onFail() {
				try {
					// An empty-list code is turned into a readable "no records" message, which the
					// check below then shows.
					if(MMCUtil.isListEmptyCode(response))
						this.response.setResult("没有相关的购买记录");
					if(response != null) {
						if(response.getResult() != null) {
							MMCUtil.syncForcePrompt(this.response.getResult());
							return true;
						}
					}
					return false;
				}finally {
					// The finally block runs after either return. It leaves the screen only when
					// no page was ever loaded, so a failed next-page fetch keeps the current page.
					if(currentPagination == null)
						mActivity.back();
				}
			}

			@Override
			public int handleResponse(String result) throws Exception {
				try {
					Log.d("expense querylist response:" + result);
					response = JSON.parseObject(result, new TypeReference<QueryResponse<Supply>>(){});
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
		return "商品销售提成列表界面";
	}
}
