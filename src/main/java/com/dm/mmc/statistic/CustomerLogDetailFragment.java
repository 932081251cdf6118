/*
 * Shows member top-up and spending records for one store between start and end, one page at a
 * time. The paged base class calls syncItems with a page number, and the items and page in each
 * response go to setItems. An empty page shows the server's result text instead.
 */
package com.dm.mmc.statistic;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.SecureLog;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StatisticModel;

public class CustomerLogDetailFragment extends CommonPageListFragment implements ApiCallback<QueryResponse<SecureLog>> {
    private final long start, end;
    private final int storeId;

    public CustomerLogDetailFragment(CommonListActivity activity, int storeId, long start, long end) {
        super(activity);
        this.storeId = storeId;
        this.start = start;
        this.end = end;
    }

    @Override
    protected void syncItems(int page) {
        ApiModel.Builder.getInstance(StatisticModel.class).context(mActivity).get().customerLogDetail(start, end, storeId, page, this);
    }

    @Override
    public void syncSuccess(QueryResponse<SecureLog> result) {
        // With an empty or missing item list, the screen closes only if no page was loaded before,
        // when currentPagination is still null. On later pages the rows already loaded stay.
        if (Fusion.isEmpty(result.getItems())) {
            MMCUtil.syncPrompt(result.getResult());
            if (currentPagination == null) {
                mActivity.back();
            }
        } else {
            setItems(result.getItems(), result.getPage());
        }
    }

    @Override
    public String getPromptText() {
        return "会员充值消费明细";
    }

    @Override
    public void syncError(Throwable e) {}

    @Override
    public void syncFailed() {}

    /**
     * A failure shows the server's message; the screen is left only when no page has been loaded yet.
     */
    @Override
    public void syncFailed(String errInfo) {
        MMCUtil.syncPrompt(errInfo);
        if (currentPagination == null) {
            mActivity.back();
        }
    }

    @Override
    public void syncSuccess() {}
}
