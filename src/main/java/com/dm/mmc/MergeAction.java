/*
 * Copies title, charge-activity or payment records into the current store from another store, with
 * each constant pairing a server path and the noun shown in prompts. A boss with more than one
 * store gets an extra command in the list. Clicking it picks a source store, asks for
 * confirmation, then posts the copy request. The returned records are saved into the matching
 * local cache, and the calling list is refreshed.
 */
package com.dm.mmc;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.Title;
import com.dm.mms.enumerate.Role;

import java.text.MessageFormat;
import java.util.List;

public enum MergeAction {

	TITLE_MERGE("api/title/merge.do", "员工职位"),
	CHARGEACTIVITY_MERGE("api/chargeactivity/merge.do", "充值活动"),
	PAYMENT_MERGE("api/paytype/merge.do", "支付方式");

	
	/**
	 * These fields are public and settable, and each enum constant is a single shared instance, so
	 * changing url or prompt affects every later use of that constant.
	 */
	public String url;
	public String prompt;
	
	private MergeAction(String url, String prompt){
		this.url = url;
		this.prompt = prompt; 
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void addMergeItem(List<ListItem> listModel, Context mContext) {
		Role role = MemCache.getRole();
		List<Store> stores = MemCache.getStores();

		if(role == Role.BOSS && stores.size() > 1){
			listModel.add(new CmdListItem(R.string.mergefromothers,
					mContext.getString(R.string.mergefromothers)));
		}
	}
		
	public void onMergeItemClick(int cmdStrId, final CommonListFragment commonListFragment) {
		CommonListActivity activity = commonListFragment.getActivity();
		
		if (cmdStrId == R.string.mergefromothers) {
			activity.enter(new StoresListFragment(activity, (result) -> {
				Store store = (Store) result;
				// The message names the source store and the noun, and warns that same-named
				// entries are skipped during the copy.
				ConfirmDialog.open(activity, MessageFormat.format("确定要从{0}拷贝{1}吗？{1}拷贝时会忽略同名的{1}。", store.getShopName(), getPrompt()), (confirmed) -> {
					if(confirmed) {
						// The store picker is closed before the copy request is sent.
						activity.back();
						doMerger(commonListFragment, store.getId());
					}
				});
			}, true));
		}

	}
	
	private void doMerger(final CommonListFragment commonListFragment, int sourceid) {
		CommonListActivity activity = commonListFragment.getActivity();
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(activity, null, "拷贝" + getPrompt());

		// The source store id travels in the sourceid header.
		asyncPostDialog.setHeader("sourceid", String.valueOf(sourceid));

		asyncPostDialog.request(MMCUtil.getUrl(getUrl()), new AsyncPostDialog.IAsyncPostTask() {
			// Filled by handleResponse and read by onSuccess and onFail, so it holds data only
			// after a response has been handled.
			QueryResponse<?> response = null;

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("拷贝成功");
				
				// Each cast matches the TypeReference used for the same constant in
				// handleResponse.
				if(MergeAction.this == TITLE_MERGE){
					PreferenceCache.saveTitleList((List<Title>) response.getItems());  
				}else if(MergeAction.this == CHARGEACTIVITY_MERGE){
					PreferenceCache.saveChargeActivityList((List<ChargeActivity>) response.getItems());    
				}else if(MergeAction.this == PAYMENT_MERGE){
					PreferenceCache.savePaymentList((List<Payment>) response.getItems());    
				} 
				commonListFragment.refreshListView();
				return true;
			}
			
			@Override
			public boolean onFail(){
				// A result message from the server is shown and true is returned; otherwise false.
				if(response != null && response.getResult() != null){
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String responseText) throws Exception {
				// The parse target is chosen by constant; a null parse or any exception yields
				// HANDLE_EXCEPTION instead of a server code.
				try {
					Log.d("-------mergeFromOthers response:" + responseText);
					if(MergeAction.this == TITLE_MERGE){
						response = JSON.parseObject(responseText, new TypeReference<QueryResponse<Title>>(){});  
					}else if(MergeAction.this == CHARGEACTIVITY_MERGE){
						response = JSON.parseObject(responseText, new TypeReference<QueryResponse<ChargeActivity>>(){});  
					}else if(MergeAction.this == PAYMENT_MERGE){
						response = JSON.parseObject(responseText, new TypeReference<QueryResponse<Payment>>(){});  
					}
					if(response != null){
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
}
