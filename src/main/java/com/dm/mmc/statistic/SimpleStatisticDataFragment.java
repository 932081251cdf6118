/*
 * A generic list screen that runs one statistic query for a range and month and shows the returned
 * beans as rows. The query path is chosen from a string resource id by the first constructor or
 * given directly to the second. fillListView requests the data while it is null, and syncSuccess
 * stores the list and refreshes so the next fillListView adds the rows. Errors and failures leave
 * the screen.
 */
package com.dm.mmc.statistic;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mms.entity.BeanListItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.StatisticModel;

import java.util.List;

public class SimpleStatisticDataFragment<T extends BeanListItem> extends CommonListFragment implements ApiCallback<List<T>> {
    private final String month;
    private final long start, end;
    /**
     * Set only by the first constructor; with the second it stays 0, and getPromptText then
     * returns an empty string.
     */
    private int resId;
    /**
     * Bean type handed to StatisticModel.statistic, so the reply can be parsed into T.
     */
    private final Class<T> clazz;
    private List<T> data;
    /**
     * Path passed to StatisticModel.statistic, set either by initializeUrl or by the second
     * constructor.
     */
    private String queryUrl;

    public SimpleStatisticDataFragment(CommonListActivity activity,
                                       long start, long end, String month,
                                       int resId, Class<T> clazz) {
        super(activity);
        this.start = start;
        this.end = end;
        this.month = month;
        this.resId = resId;
        this.clazz = clazz;
        initializeUrl();
    }

    public SimpleStatisticDataFragment(CommonListActivity activity,
                                       long start, long end, String month,
                                       String queryUrl, Class<T> clazz) {
        super(activity);
        this.start = start;
        this.end = end;
        this.month = month;
        this.queryUrl = queryUrl;
        this.clazz = clazz;
    }

    private void initializeUrl() {
        // Maps three known resource ids to their paths; any other id leaves queryUrl null.
        switch (resId) {
            case R.string.stat_cashier_business:
                queryUrl = "api/excel/cashierallstat.do";
                break;
            case R.string.stat_cashier_business_daily:
                queryUrl = "api/excel/cashierstat.do";
                break;
            case R.string.stat_service_detail:
                queryUrl = "api/excel/servicestat.do";
                break;
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (null == data) {
            StatisticModel.getInstance(mActivity).statistic(queryUrl, start, end, month, clazz, this);
        } else {
            listModel.addAll(data);
        }
    }

    @Override
    public String getPromptText() {
        // Zero means no title, so getString is called only for a real id.
        return resId == 0 ? "" : mActivity.getString(resId);
    }

    @Override
    public void syncError(Throwable e) {
        // Errors are sent through the message path, so they also prompt and go back.
        syncFailed(e.toString());
    }

    @Override
    public void syncFailed() {
        // Without a message, this failure leaves without prompting.
        mActivity.back();
    }

    @Override
    public void syncSuccess() {
    }

    @Override
    public void syncSuccess(List<T> serverResult) {
        data = serverResult;
        refreshListView();
    }

    @Override
    public void syncFailed(String errInfo) {
        MMCUtil.syncForcePrompt(errInfo);
        mActivity.back();
    }
}
