/*
 * A paged list of app update log entries. enter pushes a new instance, the parent page list calls
 * syncItems with a page index, and the client posts the request. Each reply comes back to
 * onListData or onError, and any error prompts and leaves the screen.
 */
package com.dm.mmc.system;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.Pagination;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.system.client.UpdateApiClient;
import com.dm.mmc.system.entity.AppUpdateLogEntity;
import com.dm.support.okhttp.inter.PageApiCallback;

import java.util.List;

public class AppUpdateLogFragment extends CommonPageListFragment implements PageApiCallback<AppUpdateLogEntity> {
    private final UpdateApiClient apiClient;

    /**
     * Private, so the screen is opened only through enter.
     */
    private AppUpdateLogFragment(CommonListActivity activity) {
        super(activity);
        apiClient = UpdateApiClient.newInstance(activity);
    }

    public static void enter(CommonListActivity activity) {
        activity.enter(new AppUpdateLogFragment(activity));
    }

    @Override
    protected void syncItems(int pageIndex) {
        // This fragment is the callback, so the page comes back to onListData.
        apiClient.listAppUpdateLog(pageIndex, this);
    }

    @Override
    public void onListData(List<? extends AppUpdateLogEntity> listData, Pagination pagination) {
        // A null currentPagination means no page has been shown yet, so an empty first result ends
        // the screen; an empty later page still goes to setItems.
        if (Fusion.isEmpty(listData) && currentPagination == null) {
            MMCUtil.syncPrompt("没有查询到软件更新日志...");
            mActivity.back();
        } else {
            setItems(listData, pagination);
        }
    }

    @Override
    public void onError(String errorInfo) {
        MMCUtil.syncPrompt(errorInfo);
        mActivity.back();
    }
}
