/*
 * Shows per-employee commission statistics for a time range (epoch milliseconds, as passed to
 * Date) and opens the matching commission log when a row is clicked. The first fillListView call
 * starts an asynchronous query with this fragment as the callback. syncSuccess keeps only rows
 * with a positive deduct salary total, caches them in statistics and refreshes the list; from then
 * on fillListView adds the cached rows instead of querying again. An error code or an empty
 * filtered result shows a prompt and leaves the page.
 */
package com.dm.mmc.query.commission;

import android.widget.Toast;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.support.CriteriaUtil;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.QueryModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommissionStatisticFragment extends CommonListFragment implements ApiCallback<QueryResponse<CommissionStatistic>> {

    private final long began, ended;
    /**
     * Null means not loaded yet, and fillListView uses that to choose between querying and adding
     * rows.
     */
    private List<CommissionStatistic> statistics = null;

    public CommissionStatisticFragment(CommonListActivity activity, long began, long ended) {
        super(activity);
        this.began = began;
        this.ended = ended;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (this.statistics == null) {
            ApiModel.Builder.getInstance(QueryModel.class)
                    .context(mActivity)
                    .progress(true)
                    .get()
                    .statisticCommission(began, ended, this);
        } else {
            listModel.addAll(statistics);
        }
    }

    @Override
    public void syncSuccess() {

    }

    @Override
    public void syncSuccess(QueryResponse<CommissionStatistic> response) {
        // A non-OK reply shows the server's result text and goes back, leaving statistics as it
        // was.
        if (response.getCode() != IResponseCode.RC_OK) {
            Toast.makeText(mActivity, response.getResult(), Toast.LENGTH_SHORT).show();
            mActivity.back();
        } else {
            // A repeat reply reuses the list and clears it, so rows from an earlier reply don't
            // pile up.
            if (this.statistics == null) {
                this.statistics = new ArrayList<>();
            } else {
                statistics.clear();
            }
            for (CommissionStatistic statistic : response.getItems()) {
                // Rows whose card and charge deduct salaries sum to zero or less are dropped, e.g.
                // 0 + 0 or 5 + -5.
                if (statistic.getCardDeductSalary() + statistic.getChargeDeductSalary() <= 0) { continue; }
                this.statistics.add(statistic);
            }
            if (statistics.isEmpty()) {
                MMCUtil.syncForcePrompt("没有查询到数据！");
                mActivity.back();
            } else {
                refreshListView();
            }
        }
    }

    @Override
    public void onDataItemClicked(final ListItem listItem) {
        if (listItem instanceof CommissionStatistic) {
            CommissionStatistic statistic = (CommissionStatistic) listItem;
            // Narrows the log to the same time range on cdate and to the clicked row's employee as
            // referId.
            String criteria = CriteriaUtil.and(
                    CriteriaUtil.between("cdate", new Date(began), new Date(ended)),
                    CriteriaUtil.eq("referId", statistic.getEmployeeId()));
            mActivity.enter(new CommissionLogListFragment(mActivity, criteria));
        }
    }

}
