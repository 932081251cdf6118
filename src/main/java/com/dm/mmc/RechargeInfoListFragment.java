/*
 * Shows one recharge record as a list of labelled values and, when editAble is set, lets the user
 * change the amounts, points, remark, date and payment before posting them back. The constructor
 * copies the record's values into fields; each edit dialog writes one field, marks the screen
 * changed and refreshes the list. Confirming sends the fields as request headers, and only after
 * the server accepts them are they written back into the record. Date changes take two steps, date
 * then time, with the chosen date held in year, month and day between the two activity results.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.SecureLog;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.okhttp.model.NotificationModel;
import com.dm.xprinter.XPrinterHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RechargeInfoListFragment extends CommonInfoListFragment {

	/**
	 * Working copies start from the record: fee1 is the charge, fee4 the bonus, fee7 the points
	 * and fee5 the debt. The charge and its baseline start equal, so the first fill makes no
	 * points adjustment.
	 */
	public RechargeInfoListFragment(CommonListActivity parent, final SecureLog recharge, boolean editAble) {
		super(parent);
		rechargeLog = recharge;
		this.editAble = editAble;
		orginChargeValue = recharge.getFee1();
		chargeValue = recharge.getFee1();
		addValue = recharge.getFee4();
		points = recharge.getFee7();
		remark = recharge.getRemark();
		calendar = Calendar.getInstance();
		paymentId = recharge.getPaymentId();
		debtValue = recharge.getFee5();
		calendar.setTimeInMillis(recharge.getCdate().getTime());
	}

	@Override
	public void fillListView(final List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.customername, mActivity, rechargeLog.getCustomer().getName()));
		listModel.add(new MmcListItem(R.string.chargevalue, mActivity, chargeValue + "元"));
		listModel.add(new MmcListItem(R.string.addvalue, mActivity, addValue + "元"));
		listModel.add(new MmcListItem(R.string.debtvalue, mActivity, MMCUtil.getFloatToStr(debtValue) + "元"));
		listModel.add(new MmcListItem(R.string.paytype, mActivity, rechargeLog.getPaymentName()));
		float absChangedvalue;
		int absChangedPoints;
		// Points follow the charge: the change since the baseline is divided by the configured
		// exchange value and truncated. For example, baseline 100, new charge 150 and exchange
		// value 10 give 50 / 10 = 5 points added; lowering to 50 removes 5. A non-positive
		// exchange value leaves points unchanged, and the result never drops below zero.
		if(chargeValue != orginChargeValue){
			absChangedvalue = chargeValue - orginChargeValue;
			absChangedPoints = 0;
			if(MemCache.getVip_storedcard_chargepoints_exchangevalue() > 0){
				absChangedPoints = (int) (Math.abs(absChangedvalue) / MemCache.getVip_storedcard_chargepoints_exchangevalue());
			}
			if(absChangedvalue > 0){
				points = points + absChangedPoints;
			}else{
				points = points - absChangedPoints;
			}
			if(points <= 0){
				points = 0;
			}
		}
		listModel.add(new MmcListItem(R.string.points, mActivity, String.valueOf(points)));
		listModel.add(new MmcListItem(R.string.remark, mActivity, remark));
		listModel.add(new MmcListItem(R.string.rechargedate, mActivity, MMCUtil.getCommonDateFormat(calendar.getTime())));
		if (editAble) {
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity));
		} else {
			listModel.add(new MmcListItem(R.string.printreceipt, mActivity));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// A read-only record reacts only to the print command; every other click is ignored.
		if(!editAble) {
			if(R.string.printreceipt== item.cmdStrId) {
				XPrinterHelper.getInstance().changeActivity(mActivity);
				XPrinterHelper.getInstance().printRechargeById(rechargeLog.getId());
			}
			return;
		}
		
		switch(item.cmdStrId) {
		case R.string.chargevalue:
			if (isCountsCardMember()) { //计次卡不允许更改
				break;
			}
			MmcInputDialog.openInput(this, "请输入充值金额", String.valueOf(chargeValue), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
						@Override
						public void onInput(String data) {
							setChanged(true);
							// The baseline is moved to the old charge first, so the points
							// adjustment in fillListView covers only this edit's change, not the
							// change since the record was opened.
							orginChargeValue = chargeValue;
							chargeValue = Float.parseFloat(data);
							item.cmdDes = data + "元";
							// The whole list is rebuilt rather than just this row, because the
							// points row depends on the new charge.
							List<ListItem> listModels = getListModel();
							listModels.clear();
							fillListView(listModels);
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.addvalue:
			if (isCountsCardMember()) { //计次卡不允许更改
				break;
			}
			MmcInputDialog.openInput(this, "请输入赠送金额", String.valueOf(addValue), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					MMCUtil.getNumberInputValidator(),
					new InputDialog.IInputHandler() {
						@Override
						public void onInput(String data) {
							setChanged(true);
							addValue = Float.parseFloat(data);
							item.cmdDes = data + "元";
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.debtvalue:
			if (isCountsCardMember()) { //计次卡不允许更改
				break;
			}
			MmcInputDialog.openInput(this, "请输入充值欠款", String.valueOf(debtValue), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					MMCUtil.getNumberInputValidator(),
					new InputDialog.IInputHandler() {
						@Override
						public void onInput(String data) {
							setChanged(true);
							debtValue = Float.parseFloat(data);
							item.cmdDes = data + "元";
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.rechargedate:
			// This local copy shadows the edit field; the picker is seeded with the record's
			// stored date, and the edit field only changes once the time step completes in
			// onActivityResult.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(rechargeLog.getCdate());
			if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false, false, true, calendar);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.REQUESTCODE_DATESELECT, false, false, calendar);
			}
			break;
		case R.string.remark:
			MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String data) {
					setChanged(true);
					remark = data;
					item.cmdDes = data;
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.confirmupdate:
			// With nothing changed, no request is made and the screen closes with the success
			// prompt.
			if (changed) {
				rechargeUpdate();
			} else {
				MMCUtil.syncForcePrompt("修改成功");
				mActivity.back();
			}
			break;
		case R.string.points:
			if (isCountsCardMember()) { //计次卡不允许更改
				break;
			}
			MmcInputDialog.openInput(this, "请输入积分数", String.valueOf(points), InputType.TYPE_CLASS_NUMBER,
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
						@Override
						public void onInput(String data) {
							setChanged(true);
							// Typed points replace the computed value outright.
							points = Integer.valueOf(data);
							item.cmdDes = data;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.paytype:
			// A payment id of -3 keeps the payment fixed and the picker is not opened.
			if(paymentId == -3) break;
			mActivity.enter(new PaymentManagerListFragment(mActivity, true, paymentId,(object)->{
				setChanged(true);
				Payment payment = (Payment) object;
				// The picker callback stores the chosen id and name on this screen, then calls
				// back() to leave the picker.
				RechargeInfoListFragment.this.paymentId = payment.getId();
				rechargeLog.setPaymentName(payment.getName());
				mActivity.back();
			}));
			break;
		default:
			break;
		}
	}

	private void rechargeUpdate() {
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改充值记录");
		dialog.setHeader("id", String.valueOf(rechargeLog.getId()));
		dialog.setHeader("remark", remark);
		// The date goes as epoch milliseconds from the edited calendar.
		dialog.setHeader("cdate", String.valueOf(calendar.getTimeInMillis()));
		dialog.setHeader("paymentid", String.valueOf(paymentId));
		dialog.setHeader("sendWx", "false");
		String url = MMCUtil.getUrl("api/cashier/update.do");
		// A counts-card record posts to its own endpoint with only id, remark, date and payment;
		// the money, debt, bonus and points headers are sent only for other records.
		if(isCountsCardMember()){
			url = MMCUtil.getUrl("api/cashier/updateoncecard.do");
		}else{
			dialog.setHeader("money", String.valueOf(chargeValue));
			dialog.setHeader("debt", String.valueOf(debtValue));
			dialog.setHeader("bonus", String.valueOf(addValue));
			dialog.setHeader("points", String.valueOf(points));
		}
		dialog.request(url, new ApiResponseIAsyncPostTask() {
			@SuppressWarnings("unchecked")
			@Override
			public int handleResponse(String wholeResponse) {
				try {
					Log.d("------update secureLog response:" + wholeResponse);
					// The parsed reply is kept in the task's response field; its code decides
					// between success and failure handling, and a parse error or null reply yields
					// HANDLE_EXCEPTION.
					response = JSON.parseObject(wholeResponse, new TypeReference<DataResponse<SecureLog>>() {
					});
					if (null != response) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("修改充值记录成功");
				// The record is updated only after the server accepts the change, so a failed
				// request leaves it as it was; resetItem is called after all setters.
				rechargeLog.setFee1(chargeValue);
				rechargeLog.setFee4(addValue);
				rechargeLog.setFee7(points);
				rechargeLog.setFee5(debtValue);
				rechargeLog.setCdate(calendar.getTime());
				rechargeLog.setRemark(remark);
				rechargeLog.setPaymentId(paymentId);
				rechargeLog.resetItem();
				mActivity.back();
				// The notification call passes an empty callback, so its outcome does not affect
				// this screen.
				NotificationModel.rechargeWechatNotify(mActivity, rechargeLog.getCustomer().getId(), rechargeLog.getId(), 1, response -> {
				});
				return true;
			}
		});

	}

	/**
	 * Date parts from the first picker step, held until the time step; month is 1-based here,
	 * hence the minus one when written back into a Calendar.
	 */
	private int year, month, day;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == StartActivityRequestCode.REQUESTCODE_DATESELECT) {
				// Missing extras read as 0.
				year = data.getIntExtra("SelectResult1", 0);
				month = data.getIntExtra("SelectResult2", 0);
				day = data.getIntExtra("SelectResult3", 0);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(rechargeLog.getCdate());
				// Second step: open the time picker, seeded with the record's stored time.
				MMCUtil.timeSelect(mActivity, StartActivityRequestCode.REQUESTCODE_TIMESELECT, false, calendar);
				return;
			} else if (requestCode == StartActivityRequestCode.REQUESTCODE_TIMESELECT) {
				int hour = data.getIntExtra("SelectResult1", 0);
				int minute = data.getIntExtra("SelectResult2", 0);
				int second = data.getIntExtra("SelectResult3", 0);
				// The edited calendar changes only here, combining the held date with the picked
				// time; the date row's text is then updated in place rather than rebuilding the
				// list.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month - 1);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, second);
				setChanged(true);
				for (ListItem item : getListModel()) {
					if (!(item instanceof CmdListItem)) {
						continue;
					}
					CmdListItem cmdListItem = (CmdListItem) item;
					if (cmdListItem.cmdStrId == R.string.rechargedate) {
						cmdListItem.cmdDes = MMCUtil.getCommonDateFormat(calendar.getTime());
						break;
					}
				}
				refreshModel();
				return;
			}
		}else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
			SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
				@Override public void onInputDate(Date date) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					year = calendar.get(Calendar.YEAR);
					// Calendar.MONTH is 0-based, so one is added to match the 1-based value the
					// other path stores.
					month = calendar.get(Calendar.MONTH) + 1;
					day = calendar.get(Calendar.DAY_OF_MONTH);
					calendar.setTime(rechargeLog.getCdate());
					MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME, false, true, false, calendar);
				}
				@Override public void onInputTime(int hour, int min) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month - 1);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, min);
					// This selector supplies no seconds, so they are reset to zero.
					calendar.set(Calendar.SECOND, 0);
					setChanged(true);
					for (ListItem item : getListModel()) {
						if (!(item instanceof CmdListItem)) {
							continue;
						}
						CmdListItem cmdListItem = (CmdListItem) item;
						if (cmdListItem.cmdStrId == R.string.rechargedate) {
							cmdListItem.cmdDes = MMCUtil.getCommonDateFormat(calendar.getTime());
							break;
						}
					}
					refreshModel();
				}
			});
			return;
		}
	}

	/**
	 * 是否计次卡
	 */
	private boolean isCountsCardMember() {
		// A missing record or customer counts as not a counts card, so the money fields stay
		// editable.
		if (rechargeLog == null) {
			return false;
		}
		if (rechargeLog.getCustomer() == null) {
			return false;
		}
		return rechargeLog.getCustomer().isCountsCard();
	}

	private final SecureLog rechargeLog;

	private boolean editAble;

	/**
	 * Edited recharge time; sent on update and written back to the record on success.
	 */
	private Calendar calendar;

	/**
	 * Baseline for the points adjustment in fillListView; when it equals chargeValue no adjustment
	 * is made.
	 */
	private float orginChargeValue = 0;
	private float chargeValue = 0;
	private float addValue = 0;
	private int points = 0;
	private float debtValue = 0;
	private String remark = null;

	private int paymentId ;

	@Override
	public String getPromptText() {
		return "充值记录修改界面";
	}

}
