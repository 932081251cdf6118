/*
 * Queries orders page by page for a date range and a status filter, and lists them under three
 * editable header rows and optional page rows. The first fillListView call only starts
 * syncOrderList(0). Each response updates orderList and pagination and refreshes the view. Header
 * clicks open a date picker or a status list. Their results land in onActivityResult or a refresh
 * handler, which store the new start, end or status and reload page 0. The chosen status index is
 * kept in PreferenceCache, so the next screen starts with the same filter.
 */
package com.dm.mmc.wxmp;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Pagination;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.StartActivityRequestCode;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.MpListResponse;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.enumerate.Role;
import com.dm.support.SimpleTimeInputActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderQueryListFragment extends CommonListFragment{

	private Pagination pagination;
	/**
	 * Labels shown for each status filter; index 0 means all orders.
	 */
	private static final String[] sInfos = new String[]{"全部", "待使用", "已验证","退款", "待接单", "待退款"};
    /**
     * Index 0 sends an empty status. Index 3, for example, sends "Terminal,Refunding,RefundFail"
     * as one comma-joined header value.
     */
    private static final String[] status = new String[]{"", "Confirmed","Used,Done", "Terminal,Refunding,RefundFail", "Paid", "Refund"};//与sInfos一一对应
    private List<MpOrder> orderList;
    private int curStatusIndex;//对应status 下标
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * Stays true until the first response is handled. The automatic first load therefore stays
	 * silent on success, on an empty result and in onFail, while every later query prompts.
	 */
	private boolean shutup = true;
	private boolean isFirstEnter;
	private Date startTime;
	private Date endTime;
	/**
	 * Set only when a date row was clicked, so onActivityResult ignores results that did not
	 * follow such a click.
	 */
	private boolean enterTimeSelect;
	
	public OrderQueryListFragment(CommonListActivity parent) {
		super(parent);
		// Restores the last chosen status index.
		curStatusIndex=PreferenceCache.getWxOrderQueryType(mActivity);
		isFirstEnter = true;
		Calendar st = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		// Start is today at 00:00:00. The end then moves 6 days, 23 h, 59 min and 59 s ahead, so
		// the default range is seven calendar days ending at 23:59:59 on the sixth day after
		// today.
		now.set(st.get(Calendar.YEAR), st.get(Calendar.MONTH), st.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		startTime = now.getTime();
		now.add(Calendar.DAY_OF_YEAR, 6);
		now.add(Calendar.HOUR, 23);
		now.add(Calendar.MINUTE, 59);
		now.add(Calendar.SECOND, 59);
		endTime = now.getTime();
	}
	
	/***
	 * 检查查询时间，非老板店长不允许查询开始日期早于今天的数据
	 */
	@SuppressWarnings("deprecation")
	private boolean checkoutTime() {
		// Bosses and managers may query any range. For anyone else, a start set to yesterday
		// returns false, while a start of today at 00:00 passes because it is not earlier than d.
		if(MemCache.getRole()!=Role.BOSS && MemCache.getRole()!=Role.MANAGER) {
			Date now = Calendar.getInstance().getTime();
			Date d = new Date(now.getYear(), now.getMonth(), now.getDate(), 0, 0, 0);
			if(startTime.getTime()<d.getTime()) {
				return false;
			}
		}
		return true;
	}
	
	private void syncOrderList(int page) {
		// A rejected range still refreshes the view with the old rows before the forced prompt.
		if(!checkoutTime()) {
			refreshListView();
			MMCUtil.syncForcePrompt("非老板店长不允许查询往期的订单信息");
			return;
		}
		AsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
		// Dates go to the server as epoch milliseconds. The page is the server page number, with 0
		// for the first page.
		dialog.setHeader("page", String.valueOf(page));
		dialog.setHeader("status", status[curStatusIndex]);
		dialog.setHeader("start", String.valueOf(startTime.getTime()));
		dialog.setHeader("end", String.valueOf(endTime.getTime()));
		dialog.request(MMCUtil.getUrl("api/mp/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
			
			DataResponse<MpListResponse<MpOrder>> response;
			
			@Override
			public int handleResponse(String result) throws Exception {
				try {
					Log.d("----------submit queue response:" + result);
					response = JSON.parseObject(result, new TypeReference<DataResponse<MpListResponse<MpOrder>>>(){});
					
					if(response != null) {
						return response.getCode();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
			
			@Override
			public boolean onSuccess() {
				if(response != null && response.getObject() != null) {
					MpListResponse<MpOrder> order = response.getObject();
					// A non-OK code only shows the server's message and falls through to the
					// refresh below, leaving orderList and pagination as they were.
					if(response.getCode()!=IResponseCode.RC_OK){
						MMCUtil.syncPrompt(response.getResult());
					}else{
						if(pagination==null){
							pagination = new Pagination();
						}
						// Pagination mirrors the server's first and last flags and its page
						// number. fillListView reads it to decide which page rows to show.
						pagination.setHasNext(!order.getLast());
						pagination.setHasPrev(!order.getFirst());
						pagination.setPage(order.getNumber());
						orderList = order.getContent();
						refreshListView();
						// After the first load, an empty page prompts with the filter's label.
						// Index 1, for example, gives a not-found message naming 待使用.
						if(Fusion.isEmpty(orderList)){
							String text="未查询到"+sInfos[curStatusIndex]+"订单";
							if(shutup){
								shutup = false;
								return true;
							}else{
								MMCUtil.syncForcePrompt(text);
								return true;
							}
						}else{
							if(shutup){
								shutup = false;
								return true;
							}else{
								MMCUtil.syncForcePrompt("查询成功");
								return true;
							}
						}
					}
				}
				refreshListView();
				return true;
			}
			
			@Override
			public boolean onFail() {
				// The first load fails silently, but the view is still refreshed so that the
				// header rows appear.
				if(shutup){
					shutup = false;
				}else{
					MMCUtil.syncPrompt("没有找到订单信息！");
				}
				refreshListView();
				return false;
			}
		});
	}
	
	@Override
	public void fillListView(List<ListItem> list) {
		// The first call starts the query and leaves the list empty; the rows are built on later
		// calls.
		if(isFirstEnter) {
			isFirstEnter = false;
			syncOrderList(0);
			return;
		}
		list.add(new CmdListItem(R.string.wxmp_time_start, "开始日期：" + sdf.format(startTime)));
		list.add(new CmdListItem(R.string.wxmp_time_end, "结束日期：" + sdf.format(endTime)));
		list.add(new CmdListItem(R.string.wxmp_order_type, "状态：" + sInfos[curStatusIndex]));
		if(orderList == null || orderList.isEmpty()) {
			String text;
			if(curStatusIndex!=0){
				text = "未查询到"+sInfos[curStatusIndex]+"订单";
			}else{
				text = "未查询到订单";
			}
			// Command id 0 is only a placeholder row, because Android resource ids are never 0 and
			// so no case in onCmdItemClicked matches it.
			list.add(new CmdListItem(0, text));
		} else {
			for(MpOrder o : orderList) {
				// The status column is shown only for the all filter (index 0) and the refund
				// filter (index 3).
				o.setNeedShowStatus(curStatusIndex==0||curStatusIndex== 3);
				list.add(o);
			}
		}
		// pagination stays null until the first successful response, so no page rows appear before
		// then.
		if(pagination!=null){
			if(pagination.isHasPrev()){
				list.add(new CmdListItem(R.string.previouspage,mActivity.getString(R.string.previouspage)));
			}
			if(pagination.isHasNext()){
				list.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
			}
		}
	}

	@Override
	public void onDataItemClicked(final ListItem item) {
		if(item instanceof MpOrder) {
			// The detail screen gets storeId -1. Its refresh request closes it and reloads the
			// current page, so changed orders are shown.
			mActivity.enter(new OrderInfoListFragment(mActivity, (MpOrder)item, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object param) {
					mActivity.back();
					syncOrderList(pagination.getPage());
				}
			}, -1));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Cleared on every click, so only a date-row click lets the next onActivityResult through.
		enterTimeSelect = false;
		switch(item.cmdStrId) {
		case R.string.wxmp_time_start:
		// wxmp_order_time opens the same start-date picker as the start row.
		case R.string.wxmp_order_time:
			enterTimeSelect = true;
			// A user preference chooses between the simple time input screen and the date picker.
			// Each uses its own request code, which onActivityResult branches on.
			if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_START, false, false, false, null);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAYSTART_VALUE_RESULT, false);
			}
			break;
		case R.string.wxmp_time_end:
			enterTimeSelect = true;
			if(PreferenceCache.isSimpleTimeSelector(mActivity)) {
				MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_END, false, false, false, null);
			} else {
				MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.GET_DAYEND_VALUE_RESULT, false);
			}
			break;
		case R.string.wxmp_order_type:
			// Inline status list: row i carries command id i, so the handler receives the index
			// into sInfos and status.
			mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object param) {
					if(param instanceof Integer) {
						mActivity.back();
						// The new index is saved to preferences and the list reloads from page 0,
						// since the old page number may not exist under the new filter.
						curStatusIndex = (int)param;
						PreferenceCache.setWxOrderQueryType(mActivity, (int)param);
						syncOrderList(0);
					}
				}
			}) {

				@Override
				public void fillListView(List<ListItem> list) {
					int size = status.length;
					for (int i = 0; i < size; i++) {
						list.add(new CmdListItem(i, sInfos[i]));
					}
				}

				@Override
				public void onCmdItemClicked(CmdListItem item) {
					if(handler != null) {
						handler.onRefreshRequest(item.cmdStrId);
					}
				}

				@Override
				public String getPromptText() {
					return "订单状态选择界面";
				}
			});
			break;
		case R.string.previouspage:
			// Only reachable while hasPrev is true, so the requested page stays at 0 or above.
			syncOrderList(pagination.getPage()-1);
			break;
		case R.string.nextpage:
			// Asks for the page after the current one; from page 0 that is page 1.
			if(pagination.getPage()==0){
				syncOrderList(1);
			}else{
				syncOrderList(pagination.getPage()+1);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if(!enterTimeSelect) {
			return;
		}
		// Codes 6 and 7 come from the date picker. The month is
		// shifted because Calendar months start at 0, so a picked 3 becomes Calendar.MARCH (2).
		if(requestCode==StartActivityRequestCode.GET_DAYSTART_VALUE_RESULT){
			if (resultCode == Activity.RESULT_OK) {
				int year=data.getIntExtra("SelectResult1", 0);
				int month=data.getIntExtra("SelectResult2", 0);
				int day=data.getIntExtra("SelectResult3", 0);
				Calendar calendar = Calendar.getInstance();
				// The end-date branch below uses 23:59:59 instead, so the chosen end day is
				// included in full.
				calendar.set(year, month-1, day, 0, 0, 0);
				startTime = calendar.getTime();
				syncOrderList(0);
			}
		}else if (requestCode==StartActivityRequestCode.GET_DAYEND_VALUE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				int year=data.getIntExtra("SelectResult1", 0);
				int month=data.getIntExtra("SelectResult2", 0);
				int day=data.getIntExtra("SelectResult3", 0);
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month-1, day, 23, 59, 59);
				endTime = calendar.getTime();
				syncOrderList(0);
			}
		}else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
			SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
				
				@Override
				public void onInputDate(Date date) {
					if(requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_START) {
						startTime=date;
						syncOrderList(0);
					} else if(requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATA_END) {
						Calendar calendar=Calendar.getInstance();
						calendar.setTime(date);
						// Adds 23:59:59 to the returned date, so a date at midnight becomes the
						// last second of that day.
						calendar.add(Calendar.HOUR_OF_DAY, 23);
						calendar.add(Calendar.MINUTE, 59);
						calendar.add(Calendar.SECOND, 59);
						endTime=calendar.getTime();
						syncOrderList(0);
					}
				}
				
				@Override
				public void onError() {
					// Invalid input only shows a toast; start and end stay unchanged and no query
					// runs.
					Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public String getPromptText() {
		return "订单查询界面";
	}
}
