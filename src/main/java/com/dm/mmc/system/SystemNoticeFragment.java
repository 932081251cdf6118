/*
 * A paged list of system notices, fetched page by page through NoticeApiClient with this fragment
 * as the callback. enter pushes a new instance, syncItems forwards each page index, and onListData
 * and onError handle the replies. An empty first page or a first-page error leaves the screen.
 */
package com.dm.mmc.system;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.Pagination;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.system.client.NoticeApiClient;
import com.dm.mmc.system.entity.SystemNoticeEntity;
import com.dm.support.okhttp.inter.PageApiCallback;

import java.util.List;

/**
 * 系统公告
 */
public class SystemNoticeFragment extends CommonPageListFragment
        implements PageApiCallback<SystemNoticeEntity> {
    private final NoticeApiClient apiClient;

    private SystemNoticeFragment(CommonListActivity activity) {
        super(activity);
        // The client is built with the activity, so its progress flag is on.
        apiClient = NoticeApiClient.newInstance(activity);
    }

    public static void enter(CommonListActivity activity) {
        activity.enter(new SystemNoticeFragment(activity));
    }

    @Override
    protected void syncItems(int pageIndex) {
        apiClient.listSystemNotice(pageIndex, this);
    }

    @Override
    public void onListData(List<? extends SystemNoticeEntity> listData, Pagination pagination) {
        // An empty first page prompts and leaves. It returns there, so setItems does not run
        // afterwards.
        if (Fusion.isEmpty(listData) && currentPagination == null) {
            MMCUtil.syncPrompt("当前没有系统公告信息...");
            mActivity.back();
            return;
        }
        setItems(listData, pagination);
    }

    @Override
    public void onError(String errorInfo) {
        MMCUtil.syncPrompt(errorInfo);
        // After a page has loaded, an error only prompts and keeps the list shown; only a failure
        // before any page was shown leaves.
        if (currentPagination == null) {
            mActivity.back();
        }
    }
}
