/*
 * Lists store member business statistics for the range held by P3A4DateListFragment. fillListView
 * shows the cached dataList when present and otherwise calls syncItems. The anonymous callback
 * stores the result and calls refreshListView, which leads to another fillListView that adds the
 * rows. A failed request pops the screen.
 */
package com.dm.mmc.statistic;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mms.entity.statistics.StoreVipBusinessStatistic;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StatisticModel;

import java.util.List;

/**
 * description 会员数据统计列表
 */
public class StoreVipBusinessStatisticFragment extends CommonListFragment {

    /**
     * Null until the first successful request; afterwards it is reused on every refresh without
     * fetching again.
     */
    private List<StoreVipBusinessStatistic> dataList;

    public StoreVipBusinessStatisticFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (dataList != null) {
            listModel.addAll(dataList);
        } else {
            syncItems();
        }
    }

    private void syncItems() {
        // Obtains a StatisticModel bound to this activity through ApiModel's builder, rather than
        // through getInstance as the other statistic screens do.
        StatisticModel model = ApiModel.Builder.getInstance(StatisticModel.class).context(mActivity).get();
        // The range is read from static getters when the request is made, so it follows whatever
        // the date list holds at that moment.
        model.storeVipStatistic(P3A4DateListFragment.getStartTimeMillis(), P3A4DateListFragment.getEndTimeMillis(),
                new DefaultApiCallback<List<StoreVipBusinessStatistic>>() {
                    @Override
                    public void syncSuccess(List<StoreVipBusinessStatistic> result) {
                        dataList = result;
                        refreshListView();
                    }

                    @Override
                    public void syncFailed() {
                        mActivity.back();
                    }
                });
    }

    @Override
    public String getPromptText() {
        return "会员数据统计";
    }
}
