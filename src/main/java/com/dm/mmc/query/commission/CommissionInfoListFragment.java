/*
 * Shows one commission record as a form and, in update mode, lets the user change the recommender,
 * amount and date, then posts the change. Edits are held in recommander, money and vDate and
 * flagged with setChanged. The Commission object itself is written only after the server accepts
 * the update, and then it is passed to the caller's handler. Date editing is a chain of activity
 * results: a day step and then a time step, through either the pickers or the simple time input,
 * both writing into the shared mCalendar.
 */
package com.dm.mmc.query.commission;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.ui.CommonListActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.WorkerStateListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Commission;
import com.dm.mms.entity.Employee;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.TimePickerSelector;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommissionInfoListFragment extends CommonInfoListFragment{

	/**
	 * Pending edits; they start as the commission's values and are copied back into it only in the
	 * update success callback.
	 */
	private float money;
	private Date vDate;
	/**
	 * Working calendar built up across the date and time steps. It starts from vDate, so fields a
	 * step leaves untouched keep the record's original values.
	 */
	private Calendar mCalendar;
	/**
	 * Request codes that route picker results in onActivityResult.
	 */
	private static final int date_selected = 0x102;
	private static final int time_selected = 0x103;
	private static final int simple_time_selected = 0x104;
	/**
	 * Formats the date row after a picker edit; fillListView uses MMCUtil's common format instead,
	 * so the row text can differ before and after an edit.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
	
	private Employee recommander;
	private Commission commission;

	public CommissionInfoListFragment(CommonListActivity mActivity, Commission commission, InfoOperate operate,
			RefreshRequestHandler handler) {
		super(mActivity, handler, operate);
		this.commission = commission;
		this.recommander = commission.getRefer();
		this.money = commission.getMoney();
		vDate = commission.getCdate();
		mCalendar = Calendar.getInstance();
		mCalendar.setTime(vDate);
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.recommender, mActivity, recommander.getName()));
		listModel.add(new MmcListItem(R.string.laddervalue, mActivity, MMCUtil.getFloatToStr(money) + "元"));
		listModel.add(new MmcListItem(R.string.type, mActivity, commission.getType().getDescription()));
		listModel.add(new MmcListItem(R.string.date, mActivity, MMCUtil.getCommonDateFormat(this.vDate)));
		if(operate == InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity));
		}
	}
	
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Check mode is read-only, so command clicks are ignored.
		if(operate == InfoOperate.CHECK) {
			return;
		}
		
		switch(item.cmdStrId) {
		case R.string.recommender: {
			WorkerStateListFragment workerStateFragment = new WorkerStateListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					// Picking an employee stores it as the pending recommender and returns from
					// the picker screen.
					setChanged(true);
					recommander = (Employee)object;
					mActivity.back();
				}
			}, false);
			mActivity.enter(workerStateFragment);
			break;
		}
		case R.string.laddervalue: {
			MmcInputDialog.openInput(this, "请输入提成金额", MMCUtil.getFloatStr(money), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), value -> {
				setChanged(true);
				// The number validator given to openInput screens the text before this parse.
				money = Float.parseFloat(value);
				item.cmdDes = MMCUtil.getFloatToStr(money) + "元";
				MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				refreshModel();
			});
			break;
		}
		case R.string.date: {
			dateSelect(mActivity);
			break;
		}
		case R.string.confirmupdate: {
			// With no edits, no request is sent; the screen still reports success and closes.
			if(changed) {
				updateCommission();
			} else {
				MMCUtil.syncPrompt("修改成功");
				mActivity.back();
			}
			break;
		}
		}
	}
	
	private void updateCommission() {
		// A date later than now is rejected on the device and nothing is posted.
		if (vDate.getTime() > System.currentTimeMillis()) {
			MMCUtil.syncPrompt("时间不能晚于当前时间！");
			return;
		}
		MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "修改充值办卡提成记录");
		
		// Values travel as request headers, with the time sent as epoch milliseconds.
		asyncPostDialog.setHeader("referid", String.valueOf(recommander.getId()));
        asyncPostDialog.setHeader("money", String.valueOf(money));
        asyncPostDialog.setHeader("id", String.valueOf(commission.getId()));
        asyncPostDialog.setHeader("time", String.valueOf(vDate.getTime()));
		
		asyncPostDialog.request(MMCUtil.getUrl("api/commission/update.do"), new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				MMCUtil.syncPrompt("修改成功");
				// The shared Commission changes only after the server succeeds, so a failed post
				// leaves the list's object as it was.
				commission.setRefer(recommander);
				commission.setMoney(money);
				commission.setCdate(vDate);
				if(handler != null) {
					handler.onRefreshRequest(commission);
				}
				mActivity.back();
				return true;
			}
		});
	}
	
	@Override
	public String getPromptText() {
		if (InfoOperate.CHECK == operate){
			return "充值办卡提成记录查看界面";
		}else{
			return "充值办卡提成记录修改界面";
		}
			
	}
	
	/**
	 * Opens the day picker, or the simple time input when that preference is on. The result
	 * arrives in onActivityResult, which then continues with timeSelect.
	 */
	private void dateSelect(ListTouchFormActivity mActivity) {
		Intent intent = new Intent(mActivity, TimePickerSelector.class);
		intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_DAY);
		intent.putExtra("KEY_OPTION_NEXT", true);
		if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
			MMCUtil.startSimpleTimeInputActivity(mActivity, simple_time_selected, false, false, true, null);
		} else {
			mActivity.startActivityForResult(intent, date_selected);
		}
	}
	
	/**
	 * Second step of a date edit. Only hour and minute are read back, and seconds are zeroed.
	 */
	private void timeSelect(ListTouchFormActivity mActivity) {
		Intent intent = new Intent(mActivity, TimePickerSelector.class);
		intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_SEC);
		if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
			MMCUtil.startSimpleTimeInputActivity(mActivity, simple_time_selected, false, true, false, null);
		} else {
			mActivity.startActivityForResult(intent, time_selected);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode ) { 
			if (requestCode == date_selected) {
				final int year = data.getIntExtra("SelectResult1", 0);
	    		final int month = data.getIntExtra("SelectResult2", 0);
	    		final int day = data.getIntExtra("SelectResult3", 0);
	    		mCalendar.set(Calendar.YEAR, year);
	    		// The picker's month is 1-based while Calendar.MONTH is 0-based, so March arrives
	    		// as 3 and is stored as 2.
	    		mCalendar.set(Calendar.MONTH, month - 1);
	    		mCalendar.set(Calendar.DATE, day);
		        // The date alone is not committed; vDate changes only when the time step returns.
		        timeSelect(mActivity);
			} else if (requestCode == time_selected) {
				final int hour = data.getIntExtra("SelectResult1", 0);
				final int minute = data.getIntExtra("SelectResult2", 0);

				mCalendar.set(Calendar.HOUR_OF_DAY, hour);
				mCalendar.set(Calendar.MINUTE, minute);
				mCalendar.set(Calendar.SECOND, 0);
				vDate = mCalendar.getTime();
				
				setChanged(true);
				// Finds the date command row and rewrites its text in place before refreshModel.
				for(ListItem listItem : getListModel()) {
					if (!(listItem instanceof CmdListItem)) {
						continue;
					}
					CmdListItem cmdItem = (CmdListItem) listItem;
					if(cmdItem.cmdStrId == R.string.date) {
						cmdItem.cmdDes = this.sdf.format(vDate);
						break;
					}
				}
				refreshModel();
			}
		} else if(resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT && requestCode == simple_time_selected) {
		    SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                @Override
                public void onInputTime(int hour, int minute) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mCalendar.set(Calendar.MINUTE, minute);
                    mCalendar.set(Calendar.SECOND, 0);
                    vDate = mCalendar.getTime();
                    
                    setChanged(true);
                    for(ListItem listItem : getListModel()) {
                        if (!(listItem instanceof CmdListItem)) {
                            continue;
                        }
                        CmdListItem cmdItem = (CmdListItem) listItem;
                        if(cmdItem.cmdStrId == R.string.date) {
                            cmdItem.cmdDes = sdf.format(vDate);
                            break;
                        }
                    }
                    refreshModel();
                }

                @Override
                public void onInputDate(Date date) {
                    // Replaces the whole calendar, old time included, then asks for the time,
                    // which overwrites the hour, minute and second.
                    mCalendar.setTime(date);
                    timeSelect(mActivity);
                }
            });
		}
	}
	
}
