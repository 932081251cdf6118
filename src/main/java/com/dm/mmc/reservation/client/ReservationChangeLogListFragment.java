/*
 * Shows the change log of one reservation set as a list, fetched from the server on first display.
 * fillListView starts the request while logList is still null. The request's success callback
 * stores the returned items and calls refreshListView, so a later fill adds them. On failure a
 * message is prompted and the screen is left.
 */
package com.dm.mmc.reservation.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mms.entity.ReservationChangeLog;

import java.util.List;

/**
 * 预约修改日志列表
 */
public class ReservationChangeLogListFragment extends CommonListFragment {

    private List<ReservationChangeLog> logList;

    private String criteria;

    public ReservationChangeLogListFragment(CommonListActivity activity, String criteria) {
        super(activity);
        this.criteria = criteria;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Null means not yet loaded, so the first fill adds nothing and only starts the request.
        if (logList == null) {
            syncItems();
        } else {
            listItems.addAll(logList);
        }
    }

    private void syncItems() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取预约修改日志数据");
        dialog.setHeader("page", String.valueOf(-1));
        // criteria is passed through unchanged from the constructor as a request header, and page
        // is always sent as -1.
        dialog.setHeader("criteria", criteria);
        dialog.request(MMCUtil.getUrl("api/reservation/queryrecordlist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<ReservationChangeLog> response = null;

            @Override
            public int handleResponse(String result) {
                try {
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<ReservationChangeLog>>(){});
                    if (null != response) {
                        return response.getCode();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // A parse failure or a null result reports HANDLE_EXCEPTION instead of a server
                // code, so the failure path is taken.
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                logList = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                boolean isSuccess = false;
                try {
                    // An empty-list code is turned into a readable no-logs message, and true is
                    // returned only if some message was actually prompted.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("没有相关的预约修改日志信息");
                    }
                    if (null != response && null != response.getResult()) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        isSuccess = true;
                    }
                } finally {
                    mActivity.back();
                }
                return isSuccess;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "预约变更日志界面";
    }
}
