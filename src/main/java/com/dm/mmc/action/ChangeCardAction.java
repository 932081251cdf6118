/*
 * Opens or changes a customer's card by sending the customer id, new serial, fee and remark to the
 * server. Setters fill the request fields, and setCustomer must run before doAction, since the
 * customer is read without a null check. On success the screen steps back three levels. The new
 * serial is then saved as the store's last new card number, both in the local preference cache and
 * on the server.
 */
package com.dm.mmc.action;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;

/**
 * 开卡/换卡
 */
public class ChangeCardAction extends CustomerAction {
	/**
	 * Stays 0.0 unless setCost is called, so the fee header is then sent as "0.0".
	 */
	private float changeCardCost;
	private String newSerial = null;
	private String changeCardRemark = null;
	
	public void setNewSerial(String newSerial) {
		this.newSerial = newSerial;
	}
	
	public void setCost(float changeCardCost) {
		this.changeCardCost = changeCardCost;
	}
	
	public void setRemark(String changeCardRemark) {
		this.changeCardRemark = changeCardRemark;
	}
	
	@Override
	public void doAction(final CommonListActivity mActivity) {
		// The dialog title comes from getActionName, so it reads "open card" or "change card"
		// depending on the customer's current serial.
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null,  getActionName(customer));
		dialog.setHeader("id", String.valueOf(customer.getId()));
		dialog.setHeader("serial", newSerial);
		dialog.setHeader("fee", String.valueOf(changeCardCost));
		dialog.setHeader("remark", changeCardRemark);
		if (MMCUtil.isDebug) {
			// Only debug builds send a client-side date for the operation.
			dialog.setHeader("cdate", MMCUtil.dateFormat());
		}
		dialog.request(MMCUtil.getUrl("api/customer/opencard.do"), new ApiResponseIAsyncPostTask() {
			
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt(ChangeCardAction.getActionName(customer)+"成功");
				mActivity.notifyBackToPreviousLevel(mActivity, 3);
				
				MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, null);
				// The option is written to PreferenceCache before setoption.do is posted, so the
				// local value changes even if that second request fails.
				StoreOption option=new StoreOption();
				option.setKey(Option.LAST_NEW_CARDNO.getKey());
				option.setValue(newSerial);
				PreferenceCache.changeStoreOption(option);
				dialog.setHeader("option", option.toJSONString());
				dialog.request(MMCUtil.getUrl("api/store/setoption.do"), new ApiResponseIAsyncPostTask() {
					
					@Override
					public boolean onSuccess() {
						return true;
					}
				});
				return true;
			}
		});
	}
	
	/**
	 * An empty current serial means the customer has no card yet, giving 开卡 (open card); any other
	 * serial gives 换卡 (change card).
	 */
	public static String getActionName(Customer customer) {
		return Fusion.isEmpty(customer.getSerial())?"开卡":"换卡";
	}
}
