/*
 * Lists report periods for the current store: an optional "this month" entry (-2), a "last month"
 * entry (-1), and years counting down from the current year to the year the store was created.
 * Clicking -2 or -1 sends a refresh to the handler, with null or last month's calendar; clicking a
 * year opens `MonthSelectListFragment` for that year.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Store;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @ClassName: YearSelectListFragment
 */
public class YearSelectListFragment extends CommonListFragment {

	private boolean includeThisMonth = false;

	public YearSelectListFragment(CommonListActivity host, RefreshRequestHandler refreshRequestHandler, boolean includeThisMonth) {
		super(host, refreshRequestHandler);
		this.includeThisMonth = includeThisMonth;
	}

	public YearSelectListFragment(CommonListActivity host,
			RefreshRequestHandler refreshRequestHandler) {
		this(host, refreshRequestHandler, false);
	}

	@Override
	public void fillListView(List<ListItem> model) {
		Store currentStore = PreferenceCache.getCurrentStore(mActivity);

		// 获得当前及门店创建年月
		Calendar today = Calendar.getInstance();
		int curYear = today.get(Calendar.YEAR);
		// `Calendar.MONTH` is zero-based, so January is 0.
		int curMonth = today.get(Calendar.MONTH);
		Date openingDate = currentStore.getCdate();
		today.setTime(openingDate);
		int openingYear = today.get(Calendar.YEAR);
		int openingMonth = today.get(Calendar.MONTH);
		if (includeThisMonth) {
			model.add(new MmcListItem(-2, "当月"));
		}
		if (openingYear < curYear) { // 不仅有本年
			model.add(new MmcListItem(-1, "上月"));	
			// In January (curMonth 0), the current-year entry is omitted, and the list shows "last
			// month" followed by the earlier years.
			if (curMonth>0) {// 本年至少有两月
				model.add(new MmcListItem(curYear, String.format(Locale.ENGLISH, "%d年", curYear)));
			}
			for (int i = curYear - 1; i >= openingYear; i--) {
				model.add(new MmcListItem(i, String.format(Locale.ENGLISH, "%d年", i)));
			}
		} else {
			// For a store created this year, "last month" appears only if it opened before the
			// current month; the opening year is always listed.
			if(openingYear == curYear && openingMonth < curMonth){
				model.add(new MmcListItem(-1, "上月"));
			}
			model.add(new MmcListItem(openingYear, String.format(Locale.ENGLISH, "%d年", openingYear)));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// `cmdStrId` carries either a year or one of the -2/-1 markers.
		int year=item.cmdStrId;
		Calendar selectedDate = Calendar.getInstance();
		if (year==-2) {
			// A null calendar signals the current month to the refresh handler.
			handler.onRefreshRequest(null); // 当前月
		}else if(year==-1){
			selectedDate.add(Calendar.MONTH, -1);
			handler.onRefreshRequest(selectedDate); //上个月
		}else{
			// Only the year is changed; the month and day stay as today's.
			selectedDate.set(Calendar.YEAR, year);
			mActivity.enter(new MonthSelectListFragment(mActivity, handler,selectedDate));
		}
	}
	
	@Override
	public String getPromptText() {
		return "年份选择界面";
	}
}
