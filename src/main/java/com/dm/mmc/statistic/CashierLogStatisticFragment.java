/*
 * Shows cashier collection totals for either a date range or a month. The first fill only starts
 * the request. syncSuccess sorts the items, stamps each with a period label, stores them and
 * refreshes, and a later fill copies them in. A failure shows a forced prompt and leaves the
 * screen.
 */
package com.dm.mmc.statistic;

import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.statistics.CashierLogStatisticItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.StatisticModel;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CashierLogStatisticFragment extends CommonListFragment implements ApiCallback<List<CashierLogStatisticItem>> {
    private final long start, end;
    private final String month;
    private List<CashierLogStatisticItem> data;

    public CashierLogStatisticFragment(CommonListActivity activity, long start, long end, String month) {
        super(activity);
        this.start = start;
        this.end = end;
        this.month = month;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (data == null) {
            StatisticModel.getInstance(mActivity).cashierLogStatistic(start, end, month, this);
        } else {
            listModel.addAll(data);
        }
    }

    @Override
    public void syncSuccess(List<CashierLogStatisticItem> result) {
        data = result;
        // Orders rows by operator id, then by payment id within the same operator: (2,5), (1,9),
        // (2,1) becomes (1,9), (2,1), (2,5). result and data are the same list, so this sorted
        // order is what gets shown.
        Collections.sort(result, (c1, c2) ->{
            if (c1.getOperatorId() == c2.getOperatorId()) {
                return c1.getPaymentId() - c2.getPaymentId();
            } else {
                return c1.getOperatorId() - c2.getOperatorId();
            }
        });
        String timeText;
        // With no month, the label spans start to end as full dates; with a month, it shows only
        // the year and month of start. Both formats use the device's default time zone.
        if (TextUtils.isEmpty(month)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            timeText = String.format(Locale.CHINA, "%s至%s", sdf.format(new Date(start)), sdf.format(new Date(end)));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
            timeText = sdf.format(new Date(start));
        }
        for (int i = 0, count = data.size(); i < count; i++) {
            data.get(i).setDisplayTime(timeText);
        }
        refreshListView();
    }

    @Override
    public void syncFailed(String errInfo) {
        MMCUtil.syncForcePrompt(errInfo);
        mActivity.back();
    }

    @Override
    public String getPromptText() {
        return "收银员收款数据统计";
    }

    @Override
    public void syncError(Throwable e) {}

    @Override
    public void syncFailed() {}

    @Override
    public void syncSuccess() {}
}
