/*
 * Adds, edits or displays one balance entry as a list of command rows. The constructor copies
 * money, remark, payment id and item from the Balance into fields. Row clicks change those fields
 * through input dialogs, picker fragments or date/time activities, and a confirm row posts them.
 * The payment row waits on syncPaymentData, which may load payments asynchronously and refresh
 * later. Date editing runs as two chained activity requests, date then time, answered in
 * onActivityResult; cdate and bUpdateTime are set only once the time step completes.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Balance;
import com.dm.mms.entity.BalanceItem;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.PaymentType;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.TimePickerSelector;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class BalanceInfoListFragment extends CommonInfoListFragment {
	private Balance balance = null;
	private int paymentId;
	private BalanceItem balanceItem;
	private Payment payment;
	private float money;
	private String remark;
	
	/**
	 * Holds the chosen date and time. It is set only after the time step of a picker flow, and it
	 * is sent or saved only when bUpdateTime is true.
	 */
	private Date cdate;
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	private boolean bUpdateTime;

	/**
	 * Created on the first date click and reset from the balance date on every click; it carries
	 * the chosen date across the date and time steps.
	 */
	private Calendar mCalendar;
	
	public BalanceInfoListFragment(CommonListActivity activity) {
		super(activity);
	}
	
	/**
	 * balance must be non-null here, since its fields are read straight away. The single-argument
	 * constructor leaves balance null and paymentId 0.
	 */
	public BalanceInfoListFragment(CommonListActivity activity, Balance balance,
			InfoOperate operate, RefreshRequestHandler handler) {
		super(activity, handler, operate);
		this.balance = balance;
		
		this.paymentId = balance.getPaymentId();
		this.balanceItem = balance.getBalanceItem();
		this.remark = balance.getRemark();
		this.money = balance.getMoney();
	}
	
	/**
	 * Returns true when the payment list is not cached yet and an asynchronous sync has started;
	 * payment is then resolved in the sync callback, followed by refreshListView. Returns false
	 * when payment was resolved immediately.
	 */
	private boolean syncPaymentData() {
		Runnable runnable = () -> {
			List<Payment> paymentList = PreferenceCache.getSafeAllPaymentsList(PaymentType.VIP, PaymentType.POINTS, PaymentType.MULTI, PaymentType.SQB);
			
			// paymentId 0 selects the first listed payment. Otherwise the matching id is used,
			// falling back to the first entry; for example, id 7 with no match gives the first
			// payment. Either way, paymentId is rewritten to the chosen payment's id.
			if (paymentId == 0) {
				payment = paymentList.get(0);
			} else {
				for (Payment payment : paymentList) {
					if (payment.getId() == paymentId) {
						this.payment = payment;
					}
				}
				
				if (payment == null) payment = paymentList.get(0);
			}
			
			paymentId = payment.getId();
		};
		
		if (PreferenceCache.getPaymentList() == null) {
			MMCUtil.syncPayMentList(mActivity, success -> {
				runnable.run();
				refreshListView();
			});
			
			return true;
		}
		
		runnable.run();

		return false;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (operate != InfoOperate.UPDATE) {
			// The type row is skipped when updating, because addUpdateBalance sends itemid only
			// for an add.
			listModel.add(new MmcListItem(R.string.type, mActivity.getString(R.string.type), balanceItem != null ? balanceItem.getItem() : null));
		}
		
		// A zero or negative amount leaves the description empty.
		listModel.add(new MmcListItem(R.string.money, mActivity.getString(R.string.money), 
				money > 0 ? MMCUtil.getFloatStr(money) : null));
		
		// the payment row is added on the refresh after the payment list has been synced
		if (!syncPaymentData()) {
			listModel.add(new MmcListItem(R.string.paytype, mActivity.getString(R.string.paytype), payment.getItem()));
		}

		listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));
		
		if (operate == InfoOperate.ADD) {
			listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
		} else if (operate == InfoOperate.UPDATE) {
			// Shows the Balance's stored date. A picked time is written into this row's
			// description directly by onActivityResult.
			listModel.add(new MmcListItem(R.string.date, mActivity.getString(R.string.date), sdf.format(balance.getCdate())));
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}
	}
	
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// CHECK mode ignores every command, so the screen is read-only.
		if (operate == InfoOperate.CHECK) return;
		
		switch (item.cmdStrId) {
		case R.string.confirmadd:
			// Only an add is validated here; an update posts the current fields as they are.
			if (balanceItem == null) {
				MMCUtil.syncPrompt("类型不能为空，请选择类型");
				return;
			}
			
			if (money <= 0) {
				MMCUtil.syncPrompt("金额不能为空，请输入金额");
				return;
			}
			
			addUpdateBalance(true);
			break;
		case R.string.confirmupdate:
			addUpdateBalance(false);
			break;
		case R.string.date:
			if (mCalendar == null) {
				mCalendar = Calendar.getInstance();
			}
			
			mCalendar.setTime(balance.getCdate());
			// The simple selector uses requests 12 then 13; the picker activity uses 8 then 9.
			if (PreferenceCache.isSimpleTimeSelector(mActivity))
				MMCUtil.startSimpleTimeInputActivity(mActivity, 12, 
						false, false, true, mCalendar);
			else
				dateSelect(mActivity, 8);
			break;
		case R.string.money:
			MmcInputDialog.openInput(this, "请输入金额", 
					MMCUtil.getFloatStr(money), 
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
						
						@Override
						public void onInput(String resultMoney) {
							// Compares the raw text with the float's string form; for example,
							// money 12.0 and input "12" count as a change.
							setChanged(!resultMoney.equals(String.valueOf(money)));
							// Accepts only digits with an optional fractional part: "12" and
							// "12.5" pass, while ".5", "12." and "-3" are rejected.
							if (!Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(resultMoney).matches()) {
								MMCUtil.syncPrompt("输入格式有误，请检查");
								return;
							}
							
							money = Float.valueOf(resultMoney);
							item.cmdDes = resultMoney + "元";
							
							refreshModel();
							
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.paytype:
			// Only an add may pick a payment, since the update request sends no payment id.
			if (operate != InfoOperate.ADD) break;
			
			mActivity.enter(new PaymentManagerListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					changed = true;
					payment = (Payment)object;
					paymentId = payment.getId();
					refreshListView();
					mActivity.back();
				}
			}, 0));
			
			break;
		case R.string.remark:
			MmcInputDialog.openInput(this, "请输入备注", remark, 
					InputType.TYPE_CLASS_TEXT, null, 
					new InputDialog.IInputHandler() {
						@Override
						public void onInput(String resultStr) {
							setChanged(!resultStr.equals(remark));
							remark = resultStr;
							item.cmdDes = resultStr;
							
							refreshModel();
							
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.type:
			mActivity.enter(new BalanceItemManagerListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					changed = true;
					balanceItem = (BalanceItem)object;
					refreshListView();
					mActivity.back();
				}
			}));
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Date step of the picker flow. The picker month is 1-based because dateSelect sends
			// MONTH+1, so 3 becomes Calendar.MONTH 2; the time picker is then launched as request
			// 9.
			if (requestCode == 8) {
				int year = data.getIntExtra("SelectResult1", 0);
				int month = data.getIntExtra("SelectResult2", 0);
				int day = data.getIntExtra("SelectResult3", 0);
				mCalendar.set(Calendar.YEAR, year);
				mCalendar.set(Calendar.MONTH, month-1);
				mCalendar.set(Calendar.DAY_OF_MONTH, day);
				
				timeSelect(mActivity, 9);
			} else if (requestCode == 9) {
				// Time step: seconds are zeroed, cdate and bUpdateTime are set, and the date row's
				// description is changed in place before refreshModel.
				int hour = data.getIntExtra("SelectResult1", 0);
				int minute = data.getIntExtra("SelectResult2", 0);
				mCalendar.set(Calendar.HOUR_OF_DAY, hour);
				mCalendar.set(Calendar.MINUTE, minute);
				mCalendar.set(Calendar.SECOND, 0);
				
				cdate = mCalendar.getTime();
				bUpdateTime = true;
				
				List<ListItem> listModel = getListModel();
				for (ListItem item : listModel) {
					if (!(item instanceof CmdListItem)) continue;
					CmdListItem cmdItem = (CmdListItem)item;
					if (cmdItem.cmdStrId == R.string.date) {
						cmdItem.cmdDes = sdf.format(cdate);
						break;
					}
				}
				
				refreshModel();
			}
		} else if (resultCode == 127) {
			if (requestCode == 12) {
				SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {

					@Override
					public void onError() {
						Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onInputDate(Date inputDate) {
						Calendar c = Calendar.getInstance();
						c.setTime(inputDate);
						mCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
						mCalendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
						mCalendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
						MMCUtil.startSimpleTimeInputActivity(mActivity, 13, 
								false, true, false, mCalendar);
					}
				});
			} else if (requestCode == 13) {
				SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {

					@Override
					public void onError() {
						Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onInputTime(int hourOfDay, int minute) {
						mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mCalendar.set(Calendar.MINUTE, minute);
						mCalendar.set(Calendar.SECOND, 0);
						
						cdate = mCalendar.getTime();
						bUpdateTime = true;
						
						List<ListItem> listModel = getListModel();
						for (ListItem item : listModel) {
							if (!(item instanceof CmdListItem)) continue;
							CmdListItem cmdItem = (CmdListItem)item;
							if (cmdItem.cmdStrId == R.string.date) {
								cmdItem.cmdDes = sdf.format(cdate);
								break;
							}
						}
						
						refreshModel();
					}
				});
			}
		}
	}
	
	private void dateSelect(ListTouchFormActivity activity, int requestCode) {
		Intent intent = new Intent(activity, TimePickerSelector.class);
		intent.putExtra("KEY_OPTION_TYPE", 177);
		intent.putExtra("KEY_OPTION_NEXT", true);
		intent.putExtra("KEY_CUR_YEAR", mCalendar.get(Calendar.YEAR));
		// Calendar months are 0-based, so the picker gets month+1 and onActivityResult subtracts 1
		// again.
		intent.putExtra("KEY_CUR_MONTH", mCalendar.get(Calendar.MONTH)+1);
		intent.putExtra("KEY_CUR_DAY", mCalendar.get(Calendar.DAY_OF_MONTH));
		intent.putExtra("KEY_ENABLE_DEFAULT", true);
		activity.startActivityForResult(intent, requestCode);
	}
	
	private void timeSelect(ListTouchFormActivity activity, int requestCode) {
		Intent intent = new Intent(activity, TimePickerSelector.class);
		intent.putExtra("KEY_OPTION_TYPE", 179);
		intent.putExtra("KEY_CUR_HOUR", mCalendar.get(Calendar.HOUR_OF_DAY));
		intent.putExtra("KEY_CUR_MINUTE", mCalendar.get(Calendar.MINUTE));
		intent.putExtra("KEY_CUR_SEC", mCalendar.get(Calendar.SECOND));
		intent.putExtra("KEY_ENABLE_DEFAULT", true);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * An add sends itemid and paymentid, and an update sends the balance id; both send money and
	 * remark (money 12.5 goes as "12.5"). cdate is sent as epoch milliseconds only when a time was
	 * picked.
	 */
	private void addUpdateBalance(boolean isAdd) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "添加收支");
		if (isAdd) {
			dialog.setHeader("itemid", String.valueOf(balanceItem.getId()));
		} else {
			dialog.setHeader("id", String.valueOf(balance.getId()));
		}
		dialog.setHeader("money", String.valueOf(money));
		dialog.setHeader("remark", remark);
		if (isAdd) dialog.setHeader("paymentid", String.valueOf(payment.getId()));
		
		if (bUpdateTime) {
			dialog.setHeader("cdate", String.valueOf(cdate.getTime()));
		}
		
		dialog.request(MMCUtil.getUrl(isAdd ? "api/balance/create.do" : "api/balance/update.do"), new DefaultIAsyncPostTask(balance, isAdd) {
			@Override
			public void onUpdate() {
				// Copies the edited values into the Balance passed in, so the caller's object
				// matches what was sent. The null check covers the single-argument constructor,
				// which leaves balance null.
				if (BalanceInfoListFragment.this.balance != null) {
					BalanceInfoListFragment.this.balance.setMoney(money);
					BalanceInfoListFragment.this.balance.setRemark(remark);
					if (bUpdateTime) BalanceInfoListFragment.this.balance.setCdate(cdate);
				}
				if (handler != null) handler.onRefreshRequest(null);
				mActivity.back();
			}
		});
	}

	@Override
	public String getPromptText() {
		if (operate == InfoOperate.ADD) {
			return "收支添加界面";
		} else if (operate == InfoOperate.UPDATE) {
			return "收支修改界面";
		} else if (operate == InfoOperate.CHECK) {
			return "收支查看界面";
		}
		
		// Any other operate value yields null.
		return null;
	}
}
