/*
 * Builds the statistics menu and opens the matching report screen. fillListView shows the customer
 * statistics entry only for BOSS, or for MANAGER or CASHIER holding its show_vip_business key. The
 * date-based reports push a P3A4DateListFragment, and their handlers read the range and month from
 * that class's static getters, not from the callback argument. The ranking entry is gated by
 * isMonthInRange and uses YearSelectListFragment.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 统计业务
 * 
 */
public class DataStatisticsListFragment extends CommonListFragment {
	
	public DataStatisticsListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.stat_business, mActivity));
		listModel.add(new MmcListItem(R.string.stat_employee, mActivity));
		
		boolean show_vipbusiness = false;
		if (MemCache.getRole() == Role.BOSS || 
				(MemCache.getRole() == Role.MANAGER && RolePermission.getInstance().isAuthorized("m_show_vip_business"))|| 
				(MemCache.getRole() == Role.CASHIER && RolePermission.getInstance().isAuthorized("c_show_vip_business"))) {
			show_vipbusiness = true;
		}
		if(show_vipbusiness){
			listModel.add(new MmcListItem(R.string.stat_customer, mActivity));
		}
		listModel.add(new MmcListItem(R.string.statisticsranking, mActivity));
		listModel.add(new MmcListItem(R.string.stat_cashier, mActivity));
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.statisticsranking:
			// When isMonthInRange fails, it has already shown a prompt and nothing is entered.
			if(isMonthInRange()){
				mActivity.enter(new YearSelectListFragment(mActivity, new RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object object) {
						Calendar calendar = (Calendar) object;
						// The Calendar is formatted as the four-digit year followed by the
						// two-digit month. Locale.ENGLISH keeps the digits ASCII.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
						String month = format.format(calendar.getTime());
						mActivity.enter(new StatisticsRankingListFragment(mActivity, month));
					}
				}));
			}
			break;
		case R.string.stat_business:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					long start = P3A4DateListFragment.getStartTimeMillis();
					long end = P3A4DateListFragment.getEndTimeMillis(); 
					String month = null;
					//选择月份
					if (P3A4DateListFragment.isMonthSelected()) {
						month = P3A4DateListFragment.getMonth();
					}
					mActivity.enter(new StatBusinessListFragment(mActivity, month, start, end));
				}
			}));
			break;
		case R.string.stat_employee:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					long start = P3A4DateListFragment.getStartTimeMillis();
					long end = P3A4DateListFragment.getEndTimeMillis(); 
					String month = null;
					//选择月份
					if (P3A4DateListFragment.isMonthSelected()) {
						month = P3A4DateListFragment.getMonth();
					}
					mActivity.enter(new StatEmployeeListFragment(mActivity, month, start, end));
				}
			}));
			break;
		case R.string.stat_cashier:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					long start = P3A4DateListFragment.getStartTimeMillis();
					long end = P3A4DateListFragment.getEndTimeMillis(); 
					mActivity.enter(new StatEmployeeCashierFragment(mActivity, start, end));
				}
			}));
			break;
		case R.string.stat_customer:
			mActivity.enter(new StatCustomerListFragment(mActivity));
			break;
		default:
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_DATASTATISTICS");
			break;
		}
	}
	/**
	 * 检查是否在有效月份
	 */
	private boolean isMonthInRange() {
		//1.获取系统时间
		Calendar ca = Calendar.getInstance(); 
		// Ranking is allowed only from the month after the store's creation month. Both sides use
		// zero-based Calendar.MONTH. Example: with a store created at month index 4 of year Y,
		// index 4 of Y fails, index 5 passes, a later year passes, and an earlier year fails.
		int systemyear = ca.get(Calendar.YEAR);
		int systemmonth = ca.get(Calendar.MONTH);
		
		//2.获取门店注册时间
		Date sdate = PreferenceCache.getCurrentStore(mActivity).getCdate();
		// ca is reused here, so the system fields must be read before setTime overwrites them. A
		// current store with a creation date is required.
		ca.setTime(sdate);
		int storeyear = ca.get(Calendar.YEAR);
		int storemonth = ca.get(Calendar.MONTH);
		
		if (systemyear >= storeyear && !(storeyear == systemyear && systemmonth <= storemonth)) {
			return true;
		}
		
		MMCUtil.syncForcePrompt("暂时没有统计数据");
		return false;
	}
	@Override
	public String getPromptText() {
		return "数据统计列表界面";
	}
}
