/*
 * Offers a month picker for the year held in the caller's calendar. The list is bounded below by
 * the store's creation month and above by the month before the current one. Picking a month moves
 * that same calendar object to it and passes it to the refresh handler.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Store;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 月份选择界面
 * 
 * 
 */
public class MonthSelectListFragment extends CommonListFragment {

    private Calendar mCalendar = null;

    public MonthSelectListFragment(CommonListActivity activity,
            RefreshRequestHandler eventHandler, Calendar calendar) {
        super(activity, eventHandler);
        this.mCalendar = calendar;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        Store store = PreferenceCache.getCurrentStore(mActivity);
        Calendar curCalendar = Calendar.getInstance();
        int nowYear = curCalendar.get(Calendar.YEAR);
        // Months are zero-based here (0 = January), and the label shows i + 1.
        int nowMonth = curCalendar.get(Calendar.MONTH);

        curCalendar.setTime(store.getCdate());
        int storeCreateYear = curCalendar.get(Calendar.YEAR);
        int storeCreateMonth = curCalendar.get(Calendar.MONTH);

        int curYear = mCalendar.get(Calendar.YEAR);

        // Example: store created in March (2) this year, now July (6): i runs 5 down to 2, listing
        // 6月 to 3月; a store created this month lists nothing.
        if (storeCreateYear == curYear && storeCreateYear == nowYear) {
            for (int i = nowMonth - 1; i >= storeCreateMonth; i--) {
                listModel
                        .add(new MmcListItem(i, String.format(Locale.ENGLISH,
                                "%s月", (i + 1))));
            }
        } else if (storeCreateYear == curYear && curYear < nowYear) {
            for (int i = 11; i >= storeCreateMonth; i--) {
                listModel
                        .add(new MmcListItem(i, String.format(Locale.ENGLISH,
                                "%s月", (i + 1))));
            }
        } else if (storeCreateYear < curYear && curYear == nowYear) {
            for (int i = nowMonth - 1; i >= 0; i--) {
                listModel
                        .add(new MmcListItem(i, String.format(Locale.ENGLISH,
                                "%s月", (i + 1))));
            }
        } else {
            for (int i = 11; i >= 0; i--) {
                listModel
                        .add(new MmcListItem(i, String.format(Locale.ENGLISH,
                                "%s月", (i + 1))));
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {

        // cmdStrId was set to the zero-based month index when the item was built.
        int mon = item.cmdStrId;
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        // The day is set to 1 before the month changes, so a long day cannot roll into the next
        // month. Example: 31 March, pick February: month becomes 1, actual maximum is 28 (or 29),
        // day becomes 28.
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.MONTH, mon);
        mCalendar.set(Calendar.DAY_OF_MONTH,
                Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

        // The calendar passed to the constructor is itself changed, so the caller sees the new
        // date.
        handler.onRefreshRequest(mCalendar);
    }

    @Override
    public String getPromptText() {
        return "月份选择界面";
    }

}
