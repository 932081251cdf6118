/*
 * Lists business audit records per day for the range held by P3A4DateListFragment. The first fill
 * has no data, so it posts the range as start and end headers. The success callback stores the
 * items and refreshes, and that second fill adds the stored items. If the request fails, the
 * server's result text is shown when there is one, and the screen goes back either way.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.BusinessAuditByDay;

import java.util.List;

/**
 * 资金流按天统计
 * 
 */
public class MoneyFlowListFragment extends CommonListFragment {

    /**
     * Null until a successful response; while null, every fill starts a new fetch.
     */
    private List<BusinessAuditByDay> dataList;

    public MoneyFlowListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (null != dataList) {
            listModel.addAll(dataList);
        } else {
            // This pass leaves the list empty; onSuccess fills dataList and refreshes.
            syncItems();
        }
    }

    private void syncItems() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取数据");

        dialog.setHeader("start", String.valueOf(P3A4DateListFragment
                .getStartTimeMillis()));
        dialog.setHeader("end", String.valueOf(P3A4DateListFragment
                .getEndTimeMillis()));

        dialog.request(MMCUtil.getUrl("api/audit2/auditbusinessbyday.do"),
                new AsyncPostDialog.IAsyncPostTask() {

                    // Set by handleResponse and read later by onSuccess and onFail.
                    QueryResponse<BusinessAuditByDay> response = null;

                    @Override
                    public boolean onSuccess() {
                        dataList = response.getItems();

                        refreshListView();
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        try {
                            if (response == null
                                    || response.getResult() == null)
                                return false;
                            MMCUtil.syncForcePrompt(response.getResult());
                            return true;
                        } finally {
                            // In finally, so the screen is left whether or not a result message
                            // was shown.
                            mActivity.back();
                        }
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public int handleResponse(String responseContent) {
                        try {

                            response = JSON
                                    .parseObject(
                                            responseContent,
                                            new TypeReference<QueryResponse<BusinessAuditByDay>>() {
                                            });

                            // The parsed code is handed back to the base dialog; a null parse or
                            // an exception yields HANDLE_EXCEPTION instead.
                            if (response != null)
                                return response.getCode();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return AsyncPostDialog.HANDLE_EXCEPTION;
                    }
                });
    }

    @Override
    public String getPromptText() {
        return "资金流统计";
    }
}
