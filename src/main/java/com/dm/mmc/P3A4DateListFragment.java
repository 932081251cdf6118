/*
 * Shows a list of time-range choices and turns the picked one into a query condition on "cdate",
 * optionally also offering filter items for a bound log query, a custom range and a remark
 * condition. Ranges follow business time: a day runs from 03:00 to 03:00 of the next day, and a
 * month starts on the store's start day (getSdate). Fixed choices are computed at once in
 * onCmdItemClicked, and picked dates come back through onActivityResult; both then go through
 * getDateCriteria. Every result then leaves by one of three routes: checkBindQuery opens a result
 * screen, onHandleBegin joins the time with a remark condition, or the handler receives the time
 * condition directly. getDateCriteria writes the static fields on each call, so the static getters
 * report whatever range was computed last, by any instance.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Criteria;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CashierLog;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;
import com.dm.support.SimpleTimeInputActivity;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class P3A4DateListFragment extends CommonListFragment {

	/**
	 * String-resource id of the item clicked last, written on every click, filter items included;
	 * getDateDes picks its label format from it and returns null while it is still 0.
	 */
	private static int dateType;
	
	/**
	 * Start of the latest range built by getDateCriteria, in milliseconds; being static, it stays
	 * readable after this screen has closed.
	 */
	private static long startTimeMillis;

	/**
	 * End of the latest range built by getDateCriteria, in milliseconds, exclusive of the next
	 * business day or month.
	 */
	private static long endTimeMillis;
	
	/**
	 * Cleared on every click and set only when a whole business month was chosen, by a month item
	 * or a month pick.
	 */
	private static boolean monthSelected;
	
	/**
	 * The chosen business month's start, formatted as yyyyMM by sdf; valid only while
	 * monthSelected is true.
	 */
	private static String month;

	/**
	 * Picked range start; in the two-step custom range it keeps the first pick until the second
	 * result arrives.
	 */
	private Calendar start;

	private Calendar end;
	
	/**
	 * Ids of the time items, rebuilt by each fillListView from isOnlyMonth.
	 */
	private int[] ids;
	
	private boolean isOnlyMonth = false;
	
	/**
	 * Shared static formatter for the yyyyMM month key.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMM", Locale.ENGLISH);
	
	/**
	 * When true, a custom start-to-end range item is listed after the fixed choices.
	 */
	private final boolean containCustomtime;
	
	private final boolean containAll;
	
	/**
	 * 0 means no bound query; otherwise a string-resource id that selects which filter items are
	 * listed and which result screen checkBindQuery opens.
	 */
	private int bindTypeQuery = 0;
	
	private BalanceLogQueryConditionListFragment.LogType balanceLogType = BalanceLogQueryConditionListFragment.LogType.ALL;
	
	/**
	 * Log-type code passed to LogTypeAgent for its display name and its extra condition; it starts
	 * at -1.
	 */
	private int cashierLogType = -1;
	
	/**
	 * Null means no payment filter, shown as the unspecified choice, and then queryCashierLog adds
	 * no paymentId condition.
	 */
	private Payment payment = null;
	
	/**
	 * Operator whose cashier log is queried; it defaults to the current user and is replaced by a
	 * pick in enterCashierSel.
	 */
	private int employeeId;
	
	/**
	 * Set together with employeeId by a cashier pick; fillListView reads its name only when
	 * employeeId differs from the current user's id.
	 */
	private Employee employee;
	
	private ChangeShiftsLogQueryConditionListFragment.LogType shiftsLogType = ChangeShiftsLogQueryConditionListFragment.LogType.CHANGESHIFTS;
	
	/**
	 * selected time criteria
	 */
	private String criteriaTime;
	
	/**
	 * selected remark criteria
	 */
	private String criteriaRemark;
	
	/**
	 * whether the remark criteria item is shown
	 */
	private boolean needRemark = false;
	
	/**
	 * Text shown on the remark item; set from a resource when needRemark is on, and replaced by
	 * the remark screen's non-empty display text.
	 */
	private String remarkStr = "";
	
	/**
	 * Receives a readable label of each time choice, passed before the condition is computed.
	 */
	private CriteriaByRemarkFragment.OnReceiveCriteriaInterface receiveCriteriaInterface;
	
	/**
	 * Month-only or full list, with the "all" item and without the custom range.
	 */
	public P3A4DateListFragment(CommonListActivity parent, RefreshRequestHandler handler, boolean isOnlyMonth) {
		super(parent, handler);
		containCustomtime = false;
		containAll = true;
		this.isOnlyMonth = isOnlyMonth;
	}
	
	public P3A4DateListFragment(CommonListActivity parent, RefreshRequestHandler handler, boolean isOnlyMonth, boolean containAll) {
		super(parent, handler);
		containCustomtime = false;
		this.containAll = containAll;
		this.isOnlyMonth = isOnlyMonth;
	}

	/**
	 * Base constructor that the constructors below chain to; isOnlyMonth keeps its false default
	 * here.
	 */
	public P3A4DateListFragment(CommonListActivity parent, boolean containCustomtime,
			RefreshRequestHandler handler, boolean containAll) {
		super(parent, handler);
		this.containCustomtime = containCustomtime;
		this.containAll = containAll;
	}

	public P3A4DateListFragment(CommonListActivity parent, boolean containCustomtime,
			RefreshRequestHandler handler) {
		this(parent, containCustomtime, handler, false);
	}
	
	/**
	 * For the cashier-log query the default operator is the store owner when the user is a boss,
	 * otherwise the logged-in employee, matching the "me" test in fillListView.
	 */
	public P3A4DateListFragment(CommonListActivity parent, boolean containCustomTime, 
			RefreshRequestHandler handler, int bindTypeQuery) {
		this(parent, containCustomTime, handler, false);
		this.bindTypeQuery = bindTypeQuery;
		if(bindTypeQuery == R.string.query_cashier_log) {
			if(MemCache.getRole() == Role.BOSS) {
				employeeId = MemCache.getCurrentStoreOwnerId(mActivity);
			} else {
				employeeId = MemCache.getEmployeeId();
			}
		}
	}

	/**
	 * Full time list without "all", with a listener that gets each choice's label.
	 */
	public P3A4DateListFragment(CommonListActivity parent, boolean containCustomtime,
            RefreshRequestHandler handler, CriteriaByRemarkFragment.OnReceiveCriteriaInterface receiveCriteriaInterface) {
        this(parent, containCustomtime, handler, false);
        this.receiveCriteriaInterface = receiveCriteriaInterface;
    }
	
	/**
	 * With needRemark, a remark item is listed, and time choices go through onHandleBegin unless a
	 * bound query takes them.
	 */
	public P3A4DateListFragment(CommonListActivity parent, boolean containCustomtime, 
			RefreshRequestHandler handler, boolean containAll, boolean needRemark) {
		this(parent, containCustomtime, handler, containAll);
		this.needRemark = needRemark;
		if(needRemark) {
			remarkStr = mActivity.getString(R.string.remark_select_null);
		}
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		switch (bindTypeQuery) {
		case R.string.query_balancelog:
			listModel.add(new MmcListItem(R.string.type, "收支类型", balanceLogType.getDescription()));
			break;
		case R.string.query_cashier_log:
			if(MemCache.getRole() == Role.BOSS) {
				// Shows "me" while the chosen operator is the current user; after another cashier
				// is picked, that employee's name is shown.
				listModel.add(new MmcListItem(R.string.cashier, mActivity, employeeId != MemCache.getCurrentStoreOwnerId(mActivity) ? employee.getName() : "我"));
			} else {
				listModel.add(new MmcListItem(R.string.cashier, mActivity, employeeId != MemCache.getEmployeeId() ? employee.getName() : "我"));
			}
			listModel.add(new MmcListItem(R.string.cashierlogtype, mActivity, CashierLogQueryConditionListFragment.LogTypeAgent.getLogTypeName(cashierLogType)));
			listModel.add(new MmcListItem(R.string.paytype, mActivity, payment == null ? "不指定" : payment.getName()));
			break;
		case R.string.query_changeshifts_log:
			listModel.add(new MmcListItem(R.string.type, "记录类型", shiftsLogType.getDescription()));
			break;
		default:
			break;
		}

		// Month-only mode drops the day choices and keeps the three recent months and the month
		// picker.
		if(isOnlyMonth) {
			ids = new int[] {R.string.thismonth, R.string.lastmonth, 
					R.string.last2month,R.string.selectmonth};
		} else {
			ids = new int[] {R.string.today, R.string.yesterday, 
					R.string.thedaybeforetomorrow, R.string.selectdate, R.string.thismonth,
					R.string.lastmonth, R.string.last2month,R.string.selectmonth};
		}
		
		for(int i = 0; i < ids.length; i++) {
			listModel.add(new MmcListItem(ids[i],mActivity.getString(ids[i])));
		}
		
		if(containCustomtime) {
			listModel.add(new MmcListItem(R.string.customtime, 
					mActivity.getString(R.string.customtime)));
		}
		
		// The goods-in query always gets "all", even when containAll is false.
		if(containAll || bindTypeQuery == R.string.query_goods_in) {
			listModel.add(new MmcListItem(R.string.all, mActivity));
		}
		
		if(needRemark) {
			listModel.add(new MmcListItem(R.string.criteria_by_remark, mActivity.getString(
					R.string.criteria_by_remark), remarkStr));
		}
	}

	@Override
	public String getPromptText() {
		return "时间选择界面" ;
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Reset first so that only a month choice made by this click leaves the flag set; the
		// month items set it again through getTheMonthCriteria.
		monthSelected = false;
		// Must be set before getDateDes runs, since the month-only branches name their Criteria
		// from it.
		dateType = item.cmdStrId;
        
		switch (item.cmdStrId) {

		case R.string.today:
			if(receiveCriteriaInterface != null) {
				receiveCriteriaInterface.getCriteria(item.cmdStr);
			}
			// Delta 0 is the business day containing now; before 03:00 that is still the previous
			// calendar day.
			criteriaTime = getTheDayCriteria(0);
			// checkBindQuery starts the bound query as a side effect, so a true result leaves
			// nothing more to do here.
			if(checkBindQuery()) {

			} else if(needRemark) {
				onHandleBegin();
			} else {
				handler.onRefreshRequest(criteriaTime);
			}
			break;

		case R.string.last2month:
			// Month-only mode sends a Criteria object holding the condition and its label instead
			// of a plain string, and returns without the label callback or bound query.
			if(isOnlyMonth) {
				Criteria criteria = new Criteria();
				criteria.setCriteria(getTheMonthCriteria(mActivity, -2));
				criteria.setName(getDateDes(mActivity));
				handler.onRefreshRequest(criteria);
				return;
			}
			
			if(receiveCriteriaInterface != null) {
				receiveCriteriaInterface.getCriteria(item.cmdStr);
			}
			// Delta -2 is the business month two before the current one, from the store start day
			// to the start day a month later.
			criteriaTime = getTheMonthCriteria(mActivity, -2);
			if(checkBindQuery()) {

			} else if(needRemark) {
				onHandleBegin();
			} else {
				handler.onRefreshRequest(criteriaTime);
			}
			break;

		case R.string.lastmonth:
			if(isOnlyMonth) {
				Criteria criteria = new Criteria();
				criteria.setCriteria(getTheMonthCriteria(mActivity, -1));				
				criteria.setName(getDateDes(mActivity));
				handler.onRefreshRequest(criteria);
				return;
			}
			
			if(receiveCriteriaInterface != null) {
				receiveCriteriaInterface.getCriteria(item.cmdStr);
			}
			criteriaTime = getTheMonthCriteria(mActivity, -1);
			if(checkBindQuery()) {

			} else if(needRemark) {
				onHandleBegin();
			} else {
				handler.onRefreshRequest(criteriaTime);
			}
			break;

		case R.string.thismonth:
			if(isOnlyMonth) {
				Criteria criteria = new Criteria();
				criteria.setCriteria(getTheMonthCriteria(mActivity, 0));
				criteria.setName(getDateDes(mActivity));
				handler.onRefreshRequest(criteria);
				return;
			}
			
			if(receiveCriteriaInterface != null) {
				receiveCriteriaInterface.getCriteria(item.cmdStr);
			}
			criteriaTime = getTheMonthCriteria(mActivity, 0);
			if(checkBindQuery()) {

			} else if(needRemark) {
				onHandleBegin();
			} else {
				handler.onRefreshRequest(criteriaTime);
			}
			break;

		// The day picker's result comes back in onActivityResult, under the simple-input code or
		// GET_DAY_VALUE_RESULT depending on the preference.
		case R.string.selectdate:
			if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_P3A4, false, false, false, null);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAY_VALUE_RESULT, false);
			}
			break;

		case R.string.selectmonth:
			if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
				// The extra true argument asks the simple input screen for a month;
				// onActivityResult reads it back as OPTION_KEY_MONTH.
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_P3A4, false, false, false, true, null);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_MONTH_VALUE_RESULT, true);
			}
			break;
		case R.string.customtime:
			if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_P3A4, true, false, false, null);
			} else {
				// Starts a two-step pick: the start day arrives under GET_DAYSTART_VALUE_RESULT,
				// which then opens the end-day picker.
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAYSTART_VALUE_RESULT, false, true);
			}
			break;

		case R.string.all:
			if(receiveCriteriaInterface != null) {
				receiveCriteriaInterface.getCriteria(item.cmdStr);
			}
		    // null means no time restriction. With needRemark, onHandleBegin then refuses, and a
		    // bound query prompts that the time may not be empty. Only the goods-in query gets a
		    // real range, from a fixed early start up to the end of the current business day (03:00
		    // of the next day, or of today before 3 a.m.), as today's range ends.
		    criteriaTime = null;
		    if(this.bindTypeQuery == R.string.query_goods_in) {
		        Calendar c = Calendar.getInstance();
		        c.set(2015, 0, 1);
		        Calendar end = Calendar.getInstance();
		        if (end.get(Calendar.HOUR_OF_DAY) >= 3) {
		            end.add(Calendar.DATE, 1);
		        }
		        criteriaTime = getDateCriteria(c, end);
		    }
			if(checkBindQuery()) {

			} else if(needRemark) {
			    
                onHandleBegin();
            } else {
                handler.onRefreshRequest(criteriaTime);
            }
			break;
		
		case R.string.yesterday:
			if(receiveCriteriaInterface != null) {
				receiveCriteriaInterface.getCriteria(item.cmdStr);
			}
			// Delta -1 is the business day before the current one.
			criteriaTime = getTheDayCriteria(-1);
			if(checkBindQuery()) {

			} else if(needRemark) {
				onHandleBegin();
			} else {
				handler.onRefreshRequest(criteriaTime);
			}
			break;
		
		case R.string.thedaybeforetomorrow:
		if(receiveCriteriaInterface != null) {
			receiveCriteriaInterface.getCriteria(item.cmdStr);
		}
        // Delta -2 is two business days back.
        criteriaTime = getTheDayCriteria(-2);
        if(checkBindQuery()) {

		} else if(needRemark) {
			onHandleBegin();
		} else {
			handler.onRefreshRequest(criteriaTime);
		}
			break;
			
		case R.string.cashier:
			// Cashiers cannot change the operator; other roles pick from the cached employee list,
			// fetching it first when the cache holds none.
			if(MemCache.getRole() != Role.CASHIER) {
				List<Employee> employees = PreferenceCache.getEmployeeList();
				if(employees == null) {
					MMCUtil.syncEmployeeList(this, new RefreshRequestHandler() {
						
						@SuppressWarnings("unchecked")
						@Override
						public void onRefreshRequest(Object object) {
							List<Employee> employees = (List<Employee>)object;
							enterCashierSel(employees);
						}
					});
				} else {
					enterCashierSel(employees);
				}
			}
			break;
			
		case R.string.type:
			// The same type item serves two bound queries, each opening its own selector.
			if(bindTypeQuery == R.string.query_balancelog) {
				enterBalanceLogTypeSel();
			} else if(bindTypeQuery == R.string.query_changeshifts_log) {
				enterShiftsLogTypeSel();
			}
			break;
			
		case R.string.cashierlogtype:
			enterCashierLogTypeSel();
			break;
			
		case R.string.paytype:
			// A payment pick stores the choice and returns here; the list below calls it for
			// payment rows.
			RefreshRequestHandler handler = new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object object) {
					payment = (Payment)object;
					mActivity.back();
				}
			};
			mActivity.enter(new PaymentManagerListFragment(mActivity, handler) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					// The parent list is extended with a synthetic mini-program payment and an
					// unspecified entry; the two inserts at index 0 leave the unspecified entry
					// first.
					super.fillListView(listModel);
					Payment payment = new Payment();
					payment.setId(PaymentType.MP.getId());
					payment.setCategory(PaymentType.MP);
					payment.setName("小程序支付");
					payment.setItem(payment.getName());
					payment.setSpeakString(payment.getName());
					listModel.add(0, payment);
					listModel.add(0, new MmcListItem(-1, "不指定"));
					
					// A trailing command item of the parent list is dropped so that only the
					// choices remain.
					ListItem lastItem = listModel.get(listModel.size() - 1);
					if(lastItem instanceof CmdListItem) {
						listModel.remove(lastItem);
					}
				}
				
				@Override
				public void onCmdItemClicked(CmdListItem item) {
					// Id -1 is the unspecified entry added above and clears the payment filter;
					// other command items go to the parent, and every path then returns here.
					if(item.cmdStrId == -1) {
						P3A4DateListFragment.this.payment = null;
					} else {
						super.onCmdItemClicked(item);
					}
					mActivity.back();
				}
				
				@Override
				public void onDataItemClicked(ListItem item) {
					if(item instanceof Payment) {
						Payment payment = (Payment)item;
						handler.onRefreshRequest(payment);
					} else {
						super.onDataItemClicked(item);
					}
				}
			});
			break;
		case R.string.criteria_by_remark:
        	// The first callback stores the remark condition used by onHandleBegin; the second
        	// only updates the text shown on the remark item.
        	mActivity.enter(new CriteriaRemarkFragment(mActivity, new RefreshRequestHandler() {
        		
        		@Override
        		public void onRefreshRequest(Object object) {
        			mActivity.back();
        			if(object instanceof String) {
        				criteriaRemark = (String)object;
        			}
        		}
        	}, criteriaStr -> {
        		// Empty display text keeps the previous label, so the item never shows a blank
        		// description.
        		if(!Fusion.isEmpty(criteriaStr)) {
        			remarkStr = criteriaStr;
        			item.cmdDes = remarkStr;
        			refreshModel();
        			refreshListView();
        		}
        	}));
        	break;
		default:
			break;
		}
	}
	
	/**
	 * Moves both ends to 03:00:00, the business day boundary, changing the calendars passed in;
	 * milliseconds are kept, which the static getters round away. It records both ends in the
	 * static fields, so every range computed in this class becomes the latest one reported.
	 */
	public static String getDateCriteria(Calendar start, Calendar end) {
		start.set(Calendar.HOUR_OF_DAY, 3);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		end.set(Calendar.HOUR_OF_DAY, 3);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		
		startTimeMillis = start.getTimeInMillis();
		endTimeMillis = end.getTimeInMillis();
		
		return CriteriaUtil.between("cdate", start.getTime(),
                end.getTime());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == StartActivityRequestCode.GET_DAY_VALUE_RESULT) {
			if(resultCode == Activity.RESULT_OK) {
				// SelectResult1 to SelectResult3 hold year, a month counted from 1 and a day;
				// Calendar counts months from 0, hence the minus one.
				int year2 = data.getIntExtra("SelectResult1", 0);
				int month2 = data.getIntExtra("SelectResult2", 0);
				int day2 = data.getIntExtra("SelectResult3", 0);		
				
				start = Calendar.getInstance();
				start.set(Calendar.YEAR, year2);
				start.set(Calendar.MONTH, month2 - 1);
				start.set(Calendar.DAY_OF_MONTH, day2);
				end = Calendar.getInstance();
				end.set(Calendar.YEAR, year2);
				end.set(Calendar.MONTH, month2 - 1);
				end.set(Calendar.DAY_OF_MONTH, day2);
				// A picked day D gives D 03:00 up to D+1 03:00 after getDateCriteria normalizes
				// the hours.
				end.add(Calendar.DATE, 1);
				if(receiveCriteriaInterface != null) {
			        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日", Locale.ENGLISH);
			        receiveCriteriaInterface.getCriteria(sdf2.format(start.getTime()));
			    }
				
				criteriaTime = getDateCriteria(start, end);
				
				if(checkBindQuery()) {

				} else if(needRemark) {
					onHandleBegin();
				} else {
					handler.onRefreshRequest(criteriaTime);
				}
			}
		} else if(requestCode == StartActivityRequestCode.GET_MONTH_VALUE_RESULT) {
			if(resultCode == Activity.RESULT_OK) {
				int year2 = data.getIntExtra("SelectResult1", 0);
				int month2 = data.getIntExtra("SelectResult2", 0);
				
				// A month pick ignores any day and uses the store start day: with start day 5 and
				// month M, the range runs from M/5 03:00 to (M+1)/5 03:00.
				int day2 = PreferenceCache.getCurrentStore(mActivity).getSdate();
				start = Calendar.getInstance();
				start.set(Calendar.YEAR, year2);
				start.set(Calendar.MONTH, month2 - 1);
				start.set(Calendar.DAY_OF_MONTH, day2);
				end = Calendar.getInstance();
				end.set(Calendar.YEAR, year2);
				end.set(Calendar.MONTH, month2 - 1);
				end.set(Calendar.DAY_OF_MONTH, day2);
				end.add(Calendar.MONTH, 1);
				
				monthSelected = true;
				month = sdf.format(start.getTime());
				
				// setCriteria's argument runs getDateCriteria first, so getDateDes reads the new
				// startTimeMillis when it builds the name.
				if(isOnlyMonth) {
					Criteria criteria = new Criteria();
					criteria.setCriteria(getDateCriteria(start, end));
					criteria.setName(getDateDes(mActivity));
					handler.onRefreshRequest(criteria);
					return;
				}
				
				if(receiveCriteriaInterface != null) {
			        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月", Locale.ENGLISH);
			        receiveCriteriaInterface.getCriteria(sdf2.format(start.getTime()) 
			                + "至" +sdf2.format(end.getTime()));
			    }
				
				criteriaTime = getDateCriteria(start, end);
				
				if(checkBindQuery()) {

				} else if(needRemark) {
					onHandleBegin();
				} else {
					handler.onRefreshRequest(criteriaTime);
				}
			}
		} else if(requestCode == StartActivityRequestCode.GET_DAYSTART_VALUE_RESULT) {
			// Only the start is stored here; the end picker opened next completes the range, and
			// the start field carries over to that result.
			if(resultCode == Activity.RESULT_OK) {
				int year2 = data.getIntExtra("SelectResult1", 0);
				int month2 = data.getIntExtra("SelectResult2", 0);
				int day2 = data.getIntExtra("SelectResult3", 0);		
				
				start = Calendar.getInstance();
				start.set(Calendar.YEAR, year2);
				start.set(Calendar.MONTH, month2 - 1);
				start.set(Calendar.DAY_OF_MONTH, day2);
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAYEND_VALUE_RESULT, false);
			}
		} else if(requestCode == StartActivityRequestCode.GET_DAYEND_VALUE_RESULT) {
			if(resultCode == Activity.RESULT_OK) {
				int year2 = data.getIntExtra("SelectResult1", 0);
				int month2 = data.getIntExtra("SelectResult2", 0);
				int day2 = data.getIntExtra("SelectResult3", 0);		
				
				end = Calendar.getInstance();
				end.set(Calendar.YEAR, year2);
				end.set(Calendar.MONTH, month2 - 1);
				end.set(Calendar.DAY_OF_MONTH, day2);
				// One day is added so the chosen end day is covered up to 03:00 of the following
				// day.
				end.add(Calendar.DATE, 1);
				if(receiveCriteriaInterface != null) {
			        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日", Locale.ENGLISH);
			        receiveCriteriaInterface.getCriteria(sdf2.format(start.getTime()) 
			                + "至" +sdf2.format(end.getTime()));
			    }
				
				criteriaTime = getDateCriteria(start, end);
				
				if(checkBindQuery()) {

				} else if(needRemark) {
					onHandleBegin();
				} else {
					handler.onRefreshRequest(criteriaTime);
				}
			}
		} else if(resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT 
				&& requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_P3A4) {
			// A missing intent counts as a day pick.
			final boolean inputMonth = (data == null ? false : data.getBooleanExtra("OPTION_KEY_MONTH", false));
			SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
				@Override
				public void onInputDate(Date time) {
					Calendar c = Calendar.getInstance();
					c.setTime(time);
					// The month branch matches GET_MONTH_VALUE_RESULT: it keeps only the year and
					// month of the input and starts on the store start day.
					if(inputMonth) {
						int nYear = c.get(Calendar.YEAR);
						int nMonth = c.get(Calendar.MONTH) + 1;
						int nDay = PreferenceCache.getCurrentStore(mActivity).getSdate();

						start = Calendar.getInstance();
						start.set(Calendar.YEAR, nYear);
						start.set(Calendar.MONTH, nMonth -1);
						start.set(Calendar.DAY_OF_MONTH, nDay);

						end = Calendar.getInstance();
						end.set(Calendar.YEAR, nYear);
						end.set(Calendar.MONTH, nMonth -1);
						end.set(Calendar.DAY_OF_MONTH, nDay);
						end.add(Calendar.MONTH, 1);

						monthSelected = true;
						month = sdf.format(start.getTime());

						if(isOnlyMonth) {
							Criteria criteria = new Criteria();
							criteria.setCriteria(getDateCriteria(start, end));
							criteria.setName(getDateDes(mActivity));
							handler.onRefreshRequest(criteria);
							return;
						}

						if(receiveCriteriaInterface != null) {
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月", Locale.ENGLISH);
							receiveCriteriaInterface.getCriteria(sdf2.format(start.getTime()) 
									+ "至" +sdf2.format(end.getTime()));
						}

						criteriaTime = getDateCriteria(start, end);

						if(checkBindQuery()) {

						} else if(needRemark) {
							onHandleBegin();
						} else {
							handler.onRefreshRequest(criteriaTime);
						}
					} else {
						// The day branch matches GET_DAY_VALUE_RESULT, giving one business day
						// from the input date.
						int nYear = c.get(Calendar.YEAR);
						int nMonth = c.get(Calendar.MONTH) + 1;
						int nDay = c.get(Calendar.DAY_OF_MONTH);

						start = Calendar.getInstance();
						start.set(Calendar.YEAR, nYear);
						start.set(Calendar.MONTH, nMonth -1);
						start.set(Calendar.DAY_OF_MONTH, nDay);

						end = Calendar.getInstance();
						end.set(Calendar.YEAR, nYear);
						end.set(Calendar.MONTH, nMonth -1);
						end.set(Calendar.DAY_OF_MONTH, nDay);
						end.add(Calendar.DATE, 1);
						if(receiveCriteriaInterface != null) {
					        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日", Locale.ENGLISH);
					        receiveCriteriaInterface.getCriteria(sdf2.format(start.getTime()));
					    }

						criteriaTime = getDateCriteria(start, end);

						if(checkBindQuery()) {

						} else if(needRemark) {
							onHandleBegin();
						} else {
							handler.onRefreshRequest(criteriaTime);
						}

					}
				}

				@Override
				public void onInputRange(Date startTime, Date endTime) {
					

					// The range runs from the start day's 03:00 to 03:00 of the day after the end
					// day, since getDateCriteria resets the hours after one day is added here.
					start = Calendar.getInstance();
					start.setTime(startTime);
					
					end = Calendar.getInstance();
					end.setTime(endTime);
					end.add(Calendar.DATE, 1);
					if(receiveCriteriaInterface != null) {
				        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日", Locale.ENGLISH);
				        receiveCriteriaInterface.getCriteria(sdf2.format(start.getTime()) 
				                + "至" +sdf2.format(end.getTime()));
				    }

					criteriaTime = getDateCriteria(start, end);

					if(checkBindQuery()) {

					} else if(needRemark) {
						onHandleBegin();
					} else {
						handler.onRefreshRequest(criteriaTime);
					}
				}

			});
		}
	}
	
	/**
	 * Refuses an empty time, which covers the "all" choice, then joins the remark condition with
	 * "and" when one was set.
	 */
	private void onHandleBegin() {
		Util.Log("Criteria", "this final criteriaTime is:" + criteriaTime);
		if(Fusion.isEmpty(criteriaTime)) {
			MMCUtil.syncForcePrompt("请选择时间查询条件，不可为空！");
			return;
		}
		Util.Log("Criteria", "this final criteriaRemark is:" + criteriaRemark);
		String criteria = "";
		if(Fusion.isEmpty(criteriaRemark)) {
			criteria = criteriaTime;
		} else {
			criteria = CriteriaUtil.and(criteriaTime, criteriaRemark);
		}
		
		Util.Log("Criteria", "this final criteria is:" + criteria);
		
		handler.onRefreshRequest(criteria);
	}
	
	/**
	 * Computes the business day that is deltaDay days from now. For example, at 01:30 on day D
	 * with delta 0 the range is D-1 03:00 to D 03:00, while at 10:00 with delta -1 the range is
	 * also D-1 to D.
	 */
	public static String getTheDayCriteria(int deltaDay) {
		// 一天从凌晨3点开始计算
		Calendar start = Calendar.getInstance();

		Calendar end = Calendar.getInstance();

		if (start.get(Calendar.HOUR_OF_DAY) < 3) {
			start.add(Calendar.DATE, deltaDay - 1);
			end.add(Calendar.DATE, deltaDay);
		} else {
			start.add(Calendar.DATE, deltaDay);
			end.add(Calendar.DATE, deltaDay + 1);
		}
		Log.d(MessageFormat.format("the day criteria:{0}-{1}", MMCUtil.getCommonDateFormat(start.getTime()),
				MMCUtil.getCommonDateFormat(end.getTime())));

		return getDateCriteria(start, end);
	}
	
	
	/**
	 * Computes the business month deltaMonth away from the current one. With start day 10 and
	 * today the 5th of month M, the current business month began in M-1, so delta 0 gives M-1/10
	 * to M/10 and delta -1 gives M-2/10 to M-1/10.
	 */
	public static String getTheMonthCriteria(CommonListActivity mActivity,int deltaMonth) {

		int sdate = PreferenceCache.getCurrentStore(mActivity).getSdate();

		Calendar start = Calendar.getInstance();

		Calendar end = Calendar.getInstance();

		// Before the start day the current business month began in the previous calendar month, so
		// both ends move back one month first.
		if (start.get(Calendar.DAY_OF_MONTH) < sdate) {
			start.add(Calendar.MONTH, -1);
			end.add(Calendar.MONTH, -1);
		}

		start.add(Calendar.MONTH, deltaMonth);
		start.set(Calendar.DAY_OF_MONTH, sdate);

		end.add(Calendar.MONTH, deltaMonth + 1);
		end.set(Calendar.DAY_OF_MONTH, sdate);

		// The month statics are updated only for the current or a past month.
		if(deltaMonth <= 0) {
			monthSelected = true;
			month = sdf.format(start.getTime());
		}
		
		Log.d(MessageFormat.format("the day criteria:{0}-{1}",
				MMCUtil.getCommonDateFormat(start.getTime()),
				MMCUtil.getCommonDateFormat(end.getTime())));

		return  getDateCriteria(start, end);
	}
	
	/**
	 * Returns the yyyyMM key of the current business month's start, using the same start-day shift
	 * as getTheMonthCriteria, and changes no static state.
	 */
	public static String getTheMonth(CommonListActivity mActivity) {

		int sdate = PreferenceCache.getCurrentStore(mActivity).getSdate();

		Calendar start = Calendar.getInstance();

		Calendar end = Calendar.getInstance();

		if (start.get(Calendar.DAY_OF_MONTH) < sdate) {
			start.add(Calendar.MONTH, -1);
			end.add(Calendar.MONTH, -1);
		}

		start.add(Calendar.MONTH, 0);
		start.set(Calendar.DAY_OF_MONTH, sdate);

		end.add(Calendar.MONTH, 1);
		end.set(Calendar.DAY_OF_MONTH, sdate);
		
		return sdf.format(start.getTime());
	}

	/**
	 * Drops the sub-second part that getDateCriteria keeps, for example 1234567 becomes 1234000.
	 */
	public static long getStartTimeMillis() {
		Log.d(MessageFormat.format("----------StartTimeMillis: {0}", MMCUtil.getCommonDateFormat(new Date(startTimeMillis))));
		return (startTimeMillis / 1000) * 1000;
	}

	public static long getEndTimeMillis() {
		Log.d(MessageFormat.format("----------EndTimeMillis: {0}", MMCUtil.getCommonDateFormat(new Date(endTimeMillis))));
		return (endTimeMillis / 1000) * 1000;
	}
	
	/**
	 * For the three picker choices the label is formatted from the stored range; for fixed choices
	 * it is that item's own text.
	 */
	public static String getDateDes(Context ctx) {
		Calendar calendar = Calendar.getInstance();
		if(dateType == 0) {
			return null;
		}
		
		if(dateType == R.string.selectdate) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			calendar.setTimeInMillis(startTimeMillis);
			return sdf.format(calendar.getTime());
		} else if(dateType == R.string.selectmonth){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月");
			calendar.setTimeInMillis(startTimeMillis);
			return sdf.format(calendar.getTime());
		} else if(dateType == R.string.customtime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			calendar.setTimeInMillis(startTimeMillis);
			String start = sdf.format(calendar.getTime());
			calendar.setTimeInMillis(endTimeMillis);
			return start + " " + "至" + " " + sdf.format(calendar.getTime());
		}
		
		return ctx.getString(dateType);	
	}

	public static boolean isMonthSelected() {
		return monthSelected;
	}

	public static String getMonth() {
		return month;
	}
	
	/**
	 * Each row's command id is its index into the enum values, so a click maps straight back to
	 * the type.
	 */
	private void enterBalanceLogTypeSel() {
		mActivity.enter(new CommonListFragment(mActivity) {
			
			private BalanceLogQueryConditionListFragment.LogType[] logTypes = BalanceLogQueryConditionListFragment.LogType.values();
			
			@Override
			public void fillListView(List<ListItem> listModel) {
				for(int i = 0; i < logTypes.length; i++) {
					listModel.add(new MmcListItem(i, logTypes[i].getDescription()));
				}
			}
			
			@Override
			public void onCmdItemClicked(CmdListItem item) {
				int index = item.cmdStrId;
				balanceLogType = logTypes[index];
				mActivity.back();
			}
			
			@Override
			public String getPromptText() {
				return "记录类型选择界面";
			}
		});
	}
	
	/**
	 * Relies on Role declaration order: any role whose ordinal is at least CASHIER's counts as a
	 * cashier; an empty list gives false.
	 */
	private boolean isCashierExist(List<Employee> employees) {
		if(!Fusion.isEmpty(employees)) {
			int cashierLevel = Role.CASHIER.ordinal();
			for(Employee employee : employees) {
				if(employee.getRole().ordinal() >= cashierLevel) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Lists the current user first as "me" with their id, then every other employee of cashier
	 * rank or above; a pick stores both the id and the employee.
	 */
	private void enterCashierSel(final List<Employee> employees) {
		if(isCashierExist(employees)) {
			RefreshRequestHandler handler = new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object object) {
					Employee employee = (Employee) object;
					employeeId = employee.getId();
					P3A4DateListFragment.this.employee = employee;
					mActivity.back();
				}
			};
			CommonListFragment fragment = new EmployeeManagerListFragment(mActivity, handler,
					Role.CASHIER) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					// Chooses the current id the same way as the constructor, so "me" maps to the
					// default operator.
					int currentId = (MemCache.getRole() == Role.BOSS ? MemCache.getCurrentStoreOwnerId(mActivity) : MemCache.getEmployeeId());
					Employee employee = new Employee();
					employee.setId(currentId);
					employee.setItem("我");
					listModel.add(employee);
					for(Employee emp : employees) {
						if(emp.getId() != currentId && emp.getRole().ordinal() >= Role.CASHIER.ordinal()) {
							listModel.add(emp);
						}
					}
				}
			};
			mActivity.enter(fragment);
		} else {
			MMCUtil.syncPrompt("店内没有其他收银员");
		}
	}
	
	private void enterCashierLogTypeSel() {
		// Only an Integer result replaces the log type; other results just return to this list.
		CashierLogQueryConditionListFragment.LogTypeAgent.selectedLogType(mActivity, new RefreshRequestHandler() {
			
			@Override
			public void onRefreshRequest(Object object) {
				mActivity.back();
				if(object instanceof Integer) {
					cashierLogType = ((Integer)object).intValue();
					refreshListView();
				}
			}
		});
	}
	
	private void enterShiftsLogTypeSel() {
		// Roles other than boss do not see the last log type in enum order.
		mActivity.enter(new CommonListFragment(mActivity) {
			
			private final ChangeShiftsLogQueryConditionListFragment.LogType[] logTypes = ChangeShiftsLogQueryConditionListFragment.LogType.values();
			
			@Override
			public void fillListView(List<ListItem> listModel) {
				int count = logTypes.length;
				if(MemCache.getRole() != Role.BOSS) {
					count--;
				}
				for(int i = 0; i < count; i++) {
					listModel.add(new MmcListItem(i, logTypes[i].getDescription()));
				}
			}
			
			@Override
			public void onCmdItemClicked(CmdListItem item) {
				int index = item.cmdStrId;
				shiftsLogType = logTypes[index];
				mActivity.back();
			}
			
			@Override
			public String getPromptText() {
				return "记录类型选择界面";
			}
		});
	}
	
	/**
	 * Opens a paged list of cashier log records for the given condition, with records ordered by
	 * the cdate pair passed as the order header.
	 */
	private void enterLogListFragment(final String criteria) {
		mActivity.enter(new CommonPageListFragment(mActivity) {
			@Override
			public String getPromptText() {
				return shiftsLogType.getDescription() + "列表界面";
			}
				
				@Override
				protected void syncItems(int page) {
					MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null,
							"获取" + shiftsLogType.getDescription() + "列表");
					dialog.setHeader("criteria", criteria);
					dialog.setHeader("nvm", String.valueOf(1));
					dialog.setHeader("page", String.valueOf(page));
					dialog.setHeader("order", JSON.toJSONString((new OrderPair("cdate",1))));
					
					dialog.request(MMCUtil.getUrl("api/cashier/querycashierlist.do"),
							new AsyncPostDialog.IAsyncPostTask() {
								QueryResponse<CashierLog> response = null;
								
						@Override
						public boolean onSuccess() {
							// Each record is initialized before the page and its pagination are
							// handed to the list.
							List<CashierLog> records = response.getItems();
							for(CashierLog c : records) {
								c.init();
							}
							Pagination pagination = response.getPage();
							 setItems(records, pagination);
							 return true;
						}
						
						@Override
						public boolean onFail() {
							// Shows the server's result message when there is one; either way the
							// finally block leaves the screen when no page has loaded yet.
							try {
								if(response != null && response.getResult() != null) {
									MMCUtil.syncForcePrompt(response.getResult());
									return true;
								}
							} finally {
								if(currentPagination == null) {
									mActivity.back();
								}
							}
							return false;
						}
						
						@Override
						public int handleResponse(String respBody) throws Exception {
							try{
							    response = JSON.parseObject(respBody,new TypeReference<QueryResponse<CashierLog>>(){});
							    if (response != null) {
							        return response.getCode();
							    }
							}catch(Exception e){e.printStackTrace();}
							return AsyncPostDialog.HANDLE_EXCEPTION;
						}
					});
				}
		});
	}
	
	private void queryBalanceLog() {
		// A null time, as from the "all" choice, is refused with a prompt; otherwise the type's
		// extra condition, when it has one, is joined with "and".
		String theCriteria = criteriaTime;
		if(theCriteria == null) {
			MMCUtil.syncPrompt("查询的时间不能为空");
		} else {
			String additionCriteria = balanceLogType.getCriteria();
			if(additionCriteria != null) {
				theCriteria = CriteriaUtil.and(theCriteria, additionCriteria);
			}
			mActivity.enter(new BalanceSummaryListFragment(mActivity, balanceLogType.getType(), theCriteria));
		}
	}
	
	private void queryCashierLog() {
		// Joins the time with the operator, then with the log type and payment conditions when
		// each is set.
		String theCriteria = criteriaTime;
		if(theCriteria == null) {
			MMCUtil.syncPrompt("查询的时间不能为空");
		} else {
			//拼接收银员的条件
			String additionCriteria = CriteriaUtil.and(theCriteria, CriteriaUtil.eq(
					"operatorId", Integer.valueOf(employeeId)));
			//拼接查询指定日志类型的条件
			String additionCriteriaLogType = CashierLogQueryConditionListFragment.LogTypeAgent.getLogTypeCriteria(cashierLogType);
			if(additionCriteriaLogType != null) {
				additionCriteria = CriteriaUtil.and(additionCriteria, additionCriteriaLogType);
			}
			if(payment != null) {
				//拼接支付方式的条件
				additionCriteria = CriteriaUtil.and(additionCriteria, CriteriaUtil.eq(
						"paymentId", Integer.valueOf(payment.getId())));
			}
			
			mActivity.enter(new CashierLogListFragment(mActivity, additionCriteria));
		}
	}
	
	private void queryShiftsLog() {
		// The time is joined with "and" after the type condition is built, so the time applies to
		// every type branch.
		String theCriteria = criteriaTime;
		
		if(theCriteria == null) {
			MMCUtil.syncPrompt("查询的时间不能为空");
		} else {
			String additionCriteria = shiftsLogType.getCriteria();
			//提取类型同时包含action为4的记录
			if(shiftsLogType ==  ChangeShiftsLogQueryConditionListFragment.LogType.EXTRACT) {
				additionCriteria = CriteriaUtil.or(additionCriteria, 
						CriteriaUtil.eq("action", Integer.valueOf(4)));
			}
			
			additionCriteria = CriteriaUtil.and(theCriteria, additionCriteria);
			enterLogListFragment(additionCriteria);
		}
	}
	
	/**
	 * Starts the bound query after a short delay when one is set.
	 * @return true if a bound query was started
	 */
	private boolean checkBindQuery() {
		switch (bindTypeQuery) {
		// The runnable reads criteriaTime after the 200 ms delay, on the looper of the thread that
		// created the Handler; the handler receives true first, then the result screen opens.
		case R.string.query_balancelog:
			new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    handler.onRefreshRequest(true);
                    queryBalanceLog();
                }
            }, 200);
			return true;
		case R.string.query_cashier_log:
			new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    handler.onRefreshRequest(true);
                    queryCashierLog();
                }
            }, 200);
			return true;
		case R.string.query_changeshifts_log:
			new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    handler.onRefreshRequest(true);
                    queryShiftsLog();
                }
            }, 200);
			return true;
		default:
			return false;
		}
	}

}
