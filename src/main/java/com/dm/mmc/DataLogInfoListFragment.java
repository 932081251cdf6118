/*
 * Shows the detail rows of one log record, fetching them from the server only on the first fill.
 * While items is null, fillListView starts an async post carrying the record id in a header, sent
 * to the consume or cashier endpoint by isConsumeLog. On success the parsed items are kept and
 * refreshListView fills the list again, this time copying the cached items. On failure any server
 * message is prompted, and the screen always backs out.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.enumerate.CustomerAction;

import java.util.List;

public class DataLogInfoListFragment extends CommonListFragment {
	private List<BeanListItem> items = null;
	private long id;
	private CustomerAction customerAction;
	/**
	 * Selects the consume endpoint when true and the cashier endpoint when false.
	 */
	private final boolean isConsumeLog;

	public DataLogInfoListFragment(CommonListActivity mActivity, long id, CustomerAction customerAction, boolean isConsumeLog) {
		super(mActivity);
		this.id = id;
		this.customerAction = customerAction;
		this.isConsumeLog = isConsumeLog;
	}
	
	/**
	 * The int id widens to long, and the record is always fetched from the cashier endpoint.
	 */
	public DataLogInfoListFragment(CommonListActivity mActivity, int id, CustomerAction customerAction) {
		this(mActivity, id, customerAction, false);
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		if (items == null) {
			MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(this.mActivity, null, "加载详细信息");
			dialog.setHeader("id", String.valueOf(id));
			String url = MMCUtil.getUrl(isConsumeLog ? "api/consume/queryuilist.do" : "api/cashier/queryuilist.do");
			dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {

				QueryResponse<BeanListItem> response = null;

				@Override
				public boolean onSuccess() {
					// Relies on handleResponse having set response before success is reported.
					items = response.getItems();
					refreshListView();
					return true;
				}

				@Override
				public boolean onFail() {
					try {
						// The finally block leaves the screen whether or not a message was shown;
						// true means the message was already prompted here.
						if (response != null && response.getResult() != null) {
							MMCUtil.syncForcePrompt(response.getResult());
							return true;
						}
						return false;
					} finally {
						mActivity.back();
					}
				}

				@Override
				public int handleResponse(String responseString) throws Exception {
					try {
						Log.d("consume querylist response:" + responseString);
						response = JSON.parseObject(responseString,
								new TypeReference<QueryResponse<BeanListItem>>() {
								});
						// The server's own code decides success; a null parse result or any parse
						// exception yields HANDLE_EXCEPTION instead.
						if (response != null) {
							return response.getCode();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return AsyncPostDialog.HANDLE_EXCEPTION;
				}

			});
		} else {
			listModel.addAll(items);
		}
	}

	@Override
	public String getPromptText() {
		// Consume, recharge and change each get their own title; any other action, or null, gets
		// the generic one.
		if (customerAction == CustomerAction.CONSUME) {
			return "消费记录详细信息界面";
		} else if (customerAction == CustomerAction.RECHARGE) {
			return "充值记录详细信息界面";
		} else if (customerAction == CustomerAction.CHANGE) {
			return "换卡记录详细信息界面";
		}
		return "记录详细信息界面";
	}
}
