/*
 * Shows a ranking list for the start/end range given at construction, fetched once from the server
 * and kept in rankCustomers. fillListView sends the request while the list is null and adds
 * nothing. The success callback stores the items and calls refreshListView, so the next
 * fillListView pass adds them. A failed request shows the server's result message if one came
 * back, then leaves the screen in every case.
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
import com.dm.mms.entity.statistics.RankCustomer;

import java.util.List;

public class RankEmployeeListFragment extends CommonListFragment {
    private List<RankCustomer> rankCustomers = null;
    /**
     * Sent to the server unchanged as the "start" and "end" headers, as decimal strings.
     */
    private final long start, end;

    public RankEmployeeListFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (rankCustomers == null) {
            syncRankCustomers();
        } else {
            listModel.addAll(rankCustomers);
        }
    }

    private void syncRankCustomers() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "\u83B7\u53D6\u65E5\u949F\u6570\u6392\u884C");
        postDialog.setHeader("start", String.valueOf(start));
        postDialog.setHeader("end", String.valueOf(end));
        postDialog.request(MMCUtil.getUrl("api/audit2/rankcustomer.do"), new AsyncPostDialog.IAsyncPostTask() {

            // Written by handleResponse and read by onSuccess or onFail. It remains null if the
            // reply could not be parsed.
            QueryResponse<RankCustomer> response = null;

            @Override
            public boolean onSuccess() {
                rankCustomers = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // Because mActivity.back() is in finally, the screen is left on every failure
                // path. The return value is true only when a server result message was shown.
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
                    Log.d("rank customer response:" + content);
                    // The anonymous TypeReference keeps the generic element type for fastjson, so
                    // items come back as RankCustomer. A null parse or any exception returns
                    // HANDLE_EXCEPTION. Otherwise the server's own code is passed back to the post
                    // dialog.
                    response = JSON.parseObject(content, new TypeReference<QueryResponse<RankCustomer>>() {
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
