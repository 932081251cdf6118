/*
 * Shows the result pages of one store log query. The constructor fixes the criteria and the log
 * kind. syncItems asks the query model for a page of that kind, with this fragment as the
 * callback. An empty answer while currentPagination is still null is handled like an error: a
 * prompt is shown and the screen is left.
 */
package com.dm.mmc.query.storeaction;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.Pagination;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.query.storeaction.entity.ActionLogType;
import com.dm.mms.entity.BeanListItem;
import com.dm.support.okhttp.inter.PageApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.QueryModel;

import java.util.List;

public class StoreActionListFragment extends CommonPageListFragment implements PageApiCallback<BeanListItem> {

    private final QueryModel model;

    private final ActionLogType actionLogType;
    private final String criteria;

    public StoreActionListFragment(CommonListActivity mainActivity, String criteria, ActionLogType actionLogType) {
        super(mainActivity);
        this.criteria = criteria;
        model = ApiModel.Builder.getInstance(QueryModel.class).context(mainActivity).progress(false).get();
        this.actionLogType = actionLogType;
    }

    @Override
    protected void syncItems(int nextPage) {
        // The switch covers all three ActionLogType constants, and criteria and nextPage are
        // passed through unchanged.
        switch (actionLogType) {
            case STORE_ACTION:
                model.queryStoreActions(criteria, nextPage, this);
                break;
            case WORK_ORDER_LOG:
                model.queryWorkOrderActions(criteria, nextPage, this);
                break;
            case QUEUE_CHANGE_LOG:
                model.queryQueueActionLogs(criteria, nextPage, this);
                break;
        }
    }

    @Override
    public void onListData(List<? extends BeanListItem> content, Pagination pagination) {
        // Only an empty answer before any pagination is known counts as no data; an empty later
        // page still goes to setItems.
        if (currentPagination == null && Fusion.isEmpty(content)) {
            onError("");
        } else {
            setItems(content, pagination);
        }
    }

    @Override
    public void onError(String error) {
        MMCUtil.syncForcePrompt("没有查询到数据！");
        // Once a page is on screen, a failure only shows the prompt and keeps the list.
        if (currentPagination == null) {
            mActivity.back();
        }
    }

    @Override
    public String getPromptText() {
        return "店内操作日志";
    }
}
