/*
 * Collects the new card number, card fee and remark for changing a member's card, or for opening
 * one when the member has no serial, and passes them to ChangeCardAction after a confirmation
 * dialog. The action is created in the constructor with the customer, and the three values are
 * copied into it only when the dialog returns true. Each input dialog updates its field and row
 * text, then refreshModel redraws. actionName, from ChangeCardAction.getActionName, fills the
 * prompts and messages.
 */
package com.dm.mmc;

import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.action.ChangeCardAction;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Customer;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 * @Description 换卡/开卡信息界面
 */
public class ChangeCardInfoListFragment extends CommonInfoListFragment {

	private String newSerial = null;
	/**
	 * Starts as "0". Input is stored even when it fails the number check, so confirm parses
	 * whatever text is held.
	 */
	private String changeCardCost = "0";
	private String remark = null;

	private Customer currentCustomer = null;
	private ChangeCardAction changeCardAction = null;
	
	private String actionName = null;
	
	public ChangeCardInfoListFragment(CommonListActivity activity, Customer currentCustomer, String serial) {
		super(activity);
		
		this.currentCustomer = currentCustomer;
		changeCardAction = new ChangeCardAction();
		changeCardAction.setCustomer(currentCustomer);
		this.newSerial = serial;
		
		actionName = ChangeCardAction.getActionName(currentCustomer);
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		String autoCalcCardno = PreferenceCache.getStoreOption( Option.AUTO_CALC_CARDNO);
		// This applies only while no serial was passed in or typed and AUTO_CALC_CARDNO reads as
		// true (Boolean.valueOf gives false for null). In that case the next number is derived
		// from LAST_NEW_CARDNO.
		if((newSerial==null) && Boolean.valueOf(autoCalcCardno)) {
			//用户没有指定
			//自动生成卡号
			String lastUsed = PreferenceCache.getStoreOption(Option.LAST_NEW_CARDNO);
			newSerial = MMCUtil.StringAddOne(lastUsed);
		}
		
		listModel.add(new MmcListItem(R.string.newcardnumber, mActivity.getString(R.string.newcardnumber), newSerial==null?null:newSerial));
		
		Log.e("xx " + currentCustomer.getSerial());
		// An empty serial means a card is being opened, so the fee row uses the costopencard id.
		// Both fee ids share one input branch below.
		if (Fusion.isEmpty(currentCustomer.getSerial())) {
			listModel.add(new MmcListItem(R.string.costopencard, mActivity.getString(R.string.costopencard), Fusion.isEmpty(changeCardCost) ? null : changeCardCost + "元"));
		} else {
			listModel.add(new MmcListItem(R.string.costchangecard, mActivity.getString(R.string.costchangecard), changeCardCost + "元"));
		}

		listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));

		listModel.add(new MmcListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.confirm: {
			
			if(Fusion.isEmpty(newSerial)){
				MMCUtil.syncForcePrompt("新卡卡号不能为空,请输入新卡卡号");
				return;
			}
			if(Fusion.isEmpty(changeCardCost)){
				MMCUtil.syncForcePrompt(MessageFormat.format("{0}费用不能为空,请输入{1}费用", actionName,actionName));
				return;
			}
				
			// Balance is money plus bonus. Example: money 50, bonus 10, fee 20 gives 60, which
			// passes, and the message shows a new balance of 40.
			float totalMoney = currentCustomer.getMoney() + currentCustomer.getBonus();
			final float cost = Float.valueOf(changeCardCost);
			if(totalMoney<cost) {
				MMCUtil.syncForcePrompt("会员卡余额不足，不允许" + actionName);
				return;
			}

			String message = null;
			// The opening message omits the old card number; the change message lists it first.
			if (Fusion.isEmpty(currentCustomer.getSerial())) {
				message = MessageFormat.format("会员姓名：{0}，余额：{1}元，卡费：{2}元，新卡卡号：{3}，新卡余额:{4}元，{5}确定要{6}吗？", 
						currentCustomer.getName(),
						totalMoney,
						changeCardCost,
						newSerial,
						totalMoney - cost,
						TextUtils.isEmpty(remark) ? "" : MessageFormat.format("备注：{0}，", remark),
						actionName);
			}
			else {
				message = MessageFormat.format("旧卡卡号：{0}，会员姓名：{1}，旧卡余额：{2}元，卡费：{3}元，新卡卡号：{4}，新卡余额:{5}元，{6}确定要{7}吗？", 
						currentCustomer.getSerial(),
						currentCustomer.getName(),
						totalMoney,
						changeCardCost,
						newSerial,
						totalMoney - cost,
						TextUtils.isEmpty(remark) ? "" : MessageFormat.format("备注：{0}，", remark),
						actionName);
			}

			ConfirmDialog.open(mActivity, message, new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						// The values are copied into the action only here, after confirmation, so
						// cancelling leaves the action untouched.
						changeCardAction.setNewSerial(newSerial);
						changeCardAction.setCost(cost);
						changeCardAction.setRemark(remark);
						changeCardAction.doAction(mActivity);
					}
				}
			});

			break;
		}
		case R.string.costchangecard:
		case R.string.costopencard: {
			MmcInputDialog.openInput(this, MessageFormat.format("请输入{0}费用", actionName), changeCardCost, EditorInfo.TYPE_NUMBER_FLAG_DECIMAL | EditorInfo.TYPE_CLASS_NUMBER,
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
						@Override
						public void onInput(String content) {
							changed = true;
							changeCardCost = content;
							//仅允许非负整数与小数
							boolean isNumber = Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(content).matches();	     
							if(isNumber) {
								item.cmdDes = content+"元";
								refreshModel();
								MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
							}
							else{
								MMCUtil.syncPrompt("输入格式有误，请检查");
							}
						}
					});
			break;
		}
		
		case R.string.newcardnumber: {
			MmcInputDialog.openInput(this, "请输入新卡卡号", newSerial, EditorInfo.TYPE_CLASS_TEXT,
					true,
					MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {

						@Override
						public void onInput(String content) {
							changed = true;
							newSerial = content;
							item.cmdDes = content;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			
			break;
		}
		
		case R.string.remark: {
			// The dialog opens with no initial text rather than the current remark.
			MmcInputDialog.openInput(this, "请输入备注", null, EditorInfo.TYPE_CLASS_TEXT,
					null, new InputDialog.IInputHandler() {

						@Override
						public void onInput(String content) {
							changed = true;
							remark = content;
							item.cmdDes = content;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		}
		}
	}

	@Override
	public String getPromptText() {
		return ChangeCardAction.getActionName(currentCustomer) + "界面";
	}

}
