/*
 * Shows a ranking list for the start/end range given at construction, fetched once from the server
 * and kept in memory. While the list is still null, fillListView starts the fetch and adds
 * nothing. The success callback stores the items and calls refreshListView, so fillListView runs
 * again and adds them. A failed request shows the server's message when there is one and always
 * leaves the screen.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.statistics.RankEmployee;

import java.util.List;

public class RankCustomerListFragment extends CommonListFragment {
    private List<RankEmployee> rankEmployees = null;
    /**
     * Sent unchanged as the "start" and "end" request headers, as decimal strings.
     */
    private final long start, end;

    public RankCustomerListFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (rankEmployees == null) {
            syncRankEmployees();
        } else {
            listModel.addAll(rankEmployees);
        }
    }

    private void syncRankEmployees() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "\u83B7\u53D6\u65E5\u949F\u6570\u6392\u884C");
        postDialog.setHeader("start", String.valueOf(start));
        postDialog.setHeader("end", String.valueOf(end));
        postDialog.request(MMCUtil.getUrl("api/audit2/rankemployee.do"), new AsyncPostDialog.IAsyncPostTask() {

            // Set by handleResponse and read later by onSuccess or onFail. It stays null if
            // parsing failed.
            QueryResponse<RankEmployee> response = null;

            @Override
            public boolean onSuccess() {
                rankEmployees = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // The finally block runs mActivity.back() on every failure path, whether or not a
                // message was shown. The method returns true only when the server supplied a
                // result message.
                try {
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String content) throws Exception {
                try {
                    Log.d("rank daily response:" + content);
                    // The anonymous TypeReference subclass keeps the generic element type, so
                    // fastjson builds items of the right class. A null result or any parse
                    // exception falls through to HANDLE_EXCEPTION. Otherwise the server's own code
                    // is returned to the post dialog.
                    response = JSON.parseObject(content, new TypeReference<QueryResponse<RankEmployee>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "\u65E5\u949F\u6570\u6392\u884C\u754C\u9762";
    }

}
