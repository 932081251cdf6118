/*
 * A list screen offering two rows, remote linkage or this device, for getting a card number or a
 * password or for printing, with the labels picked by requestCode. Choosing the device row reports
 * a LinkageManualResult in manual mode straight to the handler. Choosing the linkage row opens a
 * LinkageTaskDialog with the requestCode and the fastjson text of printBean, and on success
 * reports linkage mode with the remote text. For print requests, setConsumeId or setRechargeId
 * must be called before the click, or no print content is set.
 */
package com.dm.mmc.linkage;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MmcListItem;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.PrintBean;

import java.util.List;

/**
 * 用于本机和联动选择界面
 *
 */
@SuppressWarnings("serial")
public class LinkageManualSelector extends CommonListFragment {
	
	/**
	 * MANUAL is 1 and LINKAGE is 2. They are used as the row command ids, which onCmdItemClicked
	 * switches on.
	 */
	public static final int SELECTMODE_MANUAL = 1;
	public static final int SELECTMODE_LINKAGE = SELECTMODE_MANUAL + 1;
	
	private final int requestCode;//用于区别进入当前页面的请求来源
	/**
	 * Null until a setter runs. It is serialized when the linkage row is clicked, not when it is
	 * set.
	 */
	private PrintBean printBean = null;

	
	public LinkageManualSelector(CommonListActivity activity, int requestCode, RefreshRequestHandler handler) {
		super(activity, handler);
		this.requestCode = requestCode;
	}
	
	/**
	 * 对于打印来源，需设置消费记录的打印内容
	 * @param consumeId
	 */
	public void setConsumeId(long consumeId) {
		// Each setter replaces the whole bean, so only the last consume or recharge choice is
		// kept.
		printBean = new PrintBean();
		printBean.setType("consume");
		printBean.setId(consumeId);
	}

	/**
	 * 对于打印来源，需设置充值的打印内容
	 * @param rechargeId
	 * @param customer
	 */
	public void setRechargeId(long rechargeId, Customer customer) {
		printBean = new PrintBean();
		printBean.setType("charge");
		printBean.setId(rechargeId);
		// The customer's vdate is copied as epoch milliseconds only when it exists, and is
		// otherwise left unset.
		if (customer.getVdate() != null) printBean.setVdate(customer.getVdate().getTime());
	}

	@Override
	public String getPromptText() {
		// A requestCode outside the three REQUEST_FOR_* values gives a null prompt and null row
		// labels.
		if (requestCode == LinkageTaskDialog.REQUEST_FOR_CARDNUMBER) {
			return "卡号获取方式选择界面";
		}else if (requestCode == LinkageTaskDialog.REQUEST_FOR_PASSWORD) {
			return "密码获取方式选择界面";
		}else if (requestCode == LinkageTaskDialog.REQUEST_FOR_PRINT) {//打印功能可选则该选择列表
			return "打印方式选择界面";
		}

		return null;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// The linkage row is added first, so it appears above the manual row.
		listModel.add(new MmcListItem(SELECTMODE_LINKAGE, getLinkageItem()));
		listModel.add(new MmcListItem(SELECTMODE_MANUAL, getManualItem()));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
			case SELECTMODE_MANUAL://本机获取卡号或密码
				LinkageManualResult result = new LinkageManualResult();
				result.setSelectMode(SELECTMODE_MANUAL);
				if (handler != null) handler.onRefreshRequest(result);

				break;
			case SELECTMODE_LINKAGE://联动获取卡号或密码
				// The dialog gets a null title, and the clicked row's text becomes its content.
				LinkageTaskDialog ltd = new LinkageTaskDialog(mActivity, null, item.cmdStr);
				String printBeanStr = JSON.toJSONString(printBean);
				// Only the success callback is passed, so failures end with the dialog's own
				// prompts and the handler hears nothing.
				ltd.open(requestCode, printBeanStr, new LinkageTaskDialog.ILinkageTask() {
					
					@Override
					public boolean success(String result) {
						LinkageManualResult result2 = new LinkageManualResult();
						result2.setSelectMode(SELECTMODE_LINKAGE);
						result2.setLinkageResult(result);
						
						if (handler != null) handler.onRefreshRequest(result2);
						// The returned true goes back to the dialog as the result of onSuccess.
						return true;
					}
				});
				break;
		}
	}
	
	private String getLinkageItem() {
		if (requestCode == LinkageTaskDialog.REQUEST_FOR_CARDNUMBER) {
			return "联动获取卡号";
		}else if (requestCode == LinkageTaskDialog.REQUEST_FOR_PASSWORD) {
			return "联动获取密码";
		}else if (requestCode == LinkageTaskDialog.REQUEST_FOR_PRINT) {//打印功能可选则该选择列表
			return "联动打印";
		}

		return null;
	}
	
	private String getManualItem() {
		if (requestCode == LinkageTaskDialog.REQUEST_FOR_CARDNUMBER) {
			return "本机获取卡号";
		}else if (requestCode == LinkageTaskDialog.REQUEST_FOR_PASSWORD) {
			return "本机获取密码";
		}else if (requestCode == LinkageTaskDialog.REQUEST_FOR_PRINT) {//打印功能可选则该选择列表
			return "本机打印";
		}

		return null;
	}
	
	/**
	 * linkageResult stays null in manual mode. In linkage mode it holds the client's result, which
	 * may also be null.
	 */
	public static class LinkageManualResult {
		private int selectMode;
		private String linkageResult;
		
		public int getSelectMode() {
			return selectMode;
		}
		public void setSelectMode(int selectMode) {
			this.selectMode = selectMode;
		}
		public String getLinkageResult() {
			return linkageResult;
		}
		public void setLinkageResult(String linkageResult) {
			this.linkageResult = linkageResult;
		}
	}
}
