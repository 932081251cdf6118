/*
 * Lists commission totals per employee for goods sales in a chosen date range, and tapping an
 * employee opens that employee's deduction list. enter first opens a date picker; its callback
 * reads the criteria string, or "()" when none is returned, plus the picker's start and end times,
 * then opens this screen. doPreFillList requests the statistics while the list is empty. The
 * fragment is its own API callback: items fill the list, while an empty result or a failure shows
 * a prompt and steps back.
 */
package com.dm.mmc.query.commodity;

import android.os.Looper;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.SellDeductListFragmemt;
import com.dm.mmc.common.TableListFragment;
import com.dm.mmc.query.commodity.client.CommodityCommissionClient;
import com.dm.mmc.query.commodity.entity.CommoditySellCommissionStatisticItemEntity;
import com.dm.support.okhttp.inter.ApiCallback;

import java.util.List;

public class SellCommissionStatisticFragment extends TableListFragment
        implements ApiCallback<QueryResponse<CommoditySellCommissionStatisticItemEntity>> {

    private final String criteria;
    private final long startTime;
    private final long endTime;
    private final CommodityCommissionClient apiClient;

    private List<CommoditySellCommissionStatisticItemEntity> statisticItemEntityList;

    private SellCommissionStatisticFragment(CommonListActivity activity, String criteria, long startTime, long endTime) {
        super(activity);
        this.criteria = criteria;
        this.startTime = startTime;
        this.endTime = endTime;
        this.apiClient = CommodityCommissionClient.newInstance(activity);
    }

    public static void enter(CommonListActivity activity) {
        activity.enter(new P3A4DateListFragment(activity, true, object -> {
            String criteria = object instanceof String ? (String) object : "()";
            long startTime = P3A4DateListFragment.getStartTimeMillis();
            long endTime = P3A4DateListFragment.getEndTimeMillis();
            activity.enter(new SellCommissionStatisticFragment(activity, criteria, startTime, endTime));
        }));
    }

    @Override
    protected List<? extends ListItem> sectionData(int index) {
        return statisticItemEntityList;
    }

    @Override
    protected boolean doPreFillList() {
        // Returns true while the request runs, so the list waits for syncSuccess to store the
        // items.
        if (Fusion.isEmpty(statisticItemEntityList)) {
            apiClient.statisticSellCommission(startTime, endTime, this);
            return true;
        }
        return false;
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof CommoditySellCommissionStatisticItemEntity) {
            int employeeId = ((CommoditySellCommissionStatisticItemEntity) listItem).getEmployeeId();
            // Passes on the criteria string from the date picker together with the tapped
            // employee's id.
            mActivity.enter(new SellDeductListFragmemt(mActivity, criteria, employeeId));
        }
    }

    @Override
    public void syncSuccess(QueryResponse<CommoditySellCommissionStatisticItemEntity> result) {
        statisticItemEntityList = result.getItems();
        // An empty result is handled as a failure, which closes this screen.
        if (Fusion.isEmpty(statisticItemEntityList)) {
            syncFailed();
            return;
        }
        refreshListView();
    }

    @Override
    public void syncSuccess() {

    }

    @Override
    public void syncFailed() {
        // The prompt shows only on the main thread; back() runs on any thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            MMCUtil.syncPrompt("没有查询到商品销售提成数据...");
        }
        mActivity.back();
    }

    @Override
    protected boolean sectionIsData(int index) {
        return true;
    }

}
