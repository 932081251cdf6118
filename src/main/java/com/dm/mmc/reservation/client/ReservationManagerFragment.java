/*
 * Builds the reservation management menu and routes each menu command to a screen for creating
 * reservations, querying them or managing refuse reasons. Filling the list first starts a sync of
 * the service and employee caches when either is empty, then adds four entries. Query commands
 * build a date criteria string around a cutoff from getTodayCalendar and pass it to the list
 * screen.
 */
package com.dm.mmc.reservation.client;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;

import java.util.Calendar;
import java.util.List;

public class ReservationManagerFragment extends CommonListFragment {
    public ReservationManagerFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Each sync is started only when its cached list is empty, so an already filled cache is
        // not reloaded on every menu build.
        if (Fusion.isEmpty(PreferenceCache.getServiceList())) {
            AsyncMemCacheUtils.syncServiceList(-1, false, new AsyncMemCacheUtils.DefaultAsyncPostCallback());
        }

        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
            AsyncMemCacheUtils.syncEmployeeList(mActivity, new AsyncMemCacheUtils.DefaultAsyncPostCallback());
        }

        listItems.add(new MmcListItem(R.string.reservation_create, mActivity));
        listItems.add(new MmcListItem(R.string.reservation_query_henceforth, mActivity
                .getString(R.string.reservation_query_henceforth)));
        listItems.add(new MmcListItem(R.string.reservation_query_before, mActivity
                .getString(R.string.reservation_query_before)));
        listItems.add(new MmcListItem(R.string.reservation_refuse_reason, mActivity
                .getString(R.string.reservation_refuse_reason)));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            // Non-member create and plain create share the same path; the flag given to
            // ReservationInfoListFragment is true only for VIP create.
            case R.string.reservation_create:
            case R.string.reservation_nonmember_create:
                mActivity.enter(new ReservationInfoListFragment(mActivity, false));
                break;
            case R.string.reservation_vip_create:
                mActivity.enter(new ReservationInfoListFragment(mActivity, true));
                break;
            case R.string.reservation_query_henceforth: {
                // Upcoming reservations are those with vdate at or after the cutoff; the
                // earlier-reservations query uses the strict opposite, so the two never overlap.
                String criteria = CriteriaUtil.ge("vdate", getTodayCalendar().getTime());
                mActivity.enter(new ReservationManagerListFragment(mActivity, criteria, false));
                break;
            }
            case R.string.reservation_query_before: {
                String criteria = CriteriaUtil.lt("vdate", getTodayCalendar().getTime());
                mActivity.enter(new ReservationManagerListFragment(mActivity, criteria, true));
                break;
            }
            case R.string.reservation_query_cancelled: {
                // Cancelled reservations are also limited to vdate at or after the cutoff.
                String criteria = CriteriaUtil.and(
                        CriteriaUtil.eq("state", ReservState.CANCELED.ordinal()),
                        CriteriaUtil.ge("vdate", getTodayCalendar().getTime()));
                mActivity.enter(new ReservationManagerListFragment(mActivity, criteria, false));
                break;
            }
            case R.string.reservation_refuse_reason: {
                mActivity.enter(new ReservationRefuseReasonManageFragment(mActivity));
                break;
            }
        }
    }

    /**
     * Returns the cutoff time: a 03:00 day boundary for a boss or when keep is not positive,
     * otherwise the current time minus keep hours.
     */
    private Calendar getTodayCalendar() {
        Calendar today = Calendar.getInstance();
        // parseInt throws NumberFormatException if the stored option is not a whole number.
        int keep = Integer.parseInt(PreferenceCache.getStoreOption(Option.RESERVATION_KEEP_VALID));
        // For example, a non-boss with keep 2 at 14:30 gets 12:30 today, while a boss at 01:30 on
        // the 10th gets 03:00 on the 9th.
        boolean isroot = MemCache.getRole() != Role.BOSS && keep > 0 ? false : true;
        if (isroot) {
            if (today.get(Calendar.HOUR_OF_DAY) < 3) { // 0:00-3:00归属前一天
                today.add(Calendar.DAY_OF_MONTH, -1);
            }
            today.set(Calendar.HOUR_OF_DAY, 3);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
        } else {
            // A negative hour offset rolls back across midnight, so 01:00 minus 2 hours gives
            // 23:00 the day before.
            today.add(Calendar.HOUR_OF_DAY, -keep);
        }
        return today;
    }

    @Override
    public String getPromptText() {
        return "预约管理界面";
    }
}
