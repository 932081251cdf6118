/*
 * Shows the cashier log detail between start and end as a list, loading it once through
 * StatisticModel. The first fill, with data still null, only starts the request; syncSuccess
 * stores the result and refreshes, and a later fill copies the stored items in. A failure shows a
 * forced prompt and leaves the screen.
 */
package com.dm.mmc.statistic;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.statistics.CashierLogStatisticItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.StatisticModel;

import java.util.List;

public class CashierLogDailyFragment extends CommonListFragment implements ApiCallback<List<CashierLogStatisticItem>> {
    private final long start, end;
    private List<CashierLogStatisticItem> data;

    public CashierLogDailyFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // A null result also leaves data null, so the next fill requests it again.
        if (data == null) {
            StatisticModel.getInstance(mActivity).cashierLogDetail(start, end, this);
        } else {
            listModel.addAll(data);
        }
    }

    @Override
    public void syncSuccess(List<CashierLogStatisticItem> result) {
        data = result;
        refreshListView();
    }

    @Override
    public void syncFailed(String errInfo) {
        MMCUtil.syncForcePrompt(errInfo);
        mActivity.back();
    }

    @Override
    public String getPromptText() {
        return "";
    }

    @Override
    public void syncError(Throwable e) {}

    @Override
    public void syncFailed() {}

    @Override
    public void syncSuccess() {}
}
