/*
 * Shows member top-up and spending totals between start and end, fetched through the ApiModel
 * builder for StatisticModel. The first fill only starts the request; syncSuccess stores the list
 * and refreshes, and a later fill copies it into the list model. A failure shows a forced prompt
 * and leaves the screen.
 */
package com.dm.mmc.statistic;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.statistics.CustomerLogStatisticItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StatisticModel;

import java.util.List;

public class CustomerLogStatisticFragment extends CommonListFragment implements ApiCallback<List<CustomerLogStatisticItem>> {
    private final long start, end;
    private List<CustomerLogStatisticItem> data;

    public CustomerLogStatisticFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // An empty result list counts as loaded and is not fetched again, but a null one is.
        if (data == null) {
            ApiModel.Builder.getInstance(StatisticModel.class).context(mActivity).get().customerLogStatistic(start, end, this);
        } else {
            listModel.addAll(data);
        }
    }

    @Override
    public void syncSuccess(List<CustomerLogStatisticItem> result) {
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
        return "会员充值消费统计";
    }

    @Override
    public void syncError(Throwable e) {}

    @Override
    public void syncFailed() {}

    @Override
    public void syncSuccess() {}
}
