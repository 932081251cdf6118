/*
 * Shows a daily ranking list for the start/end range given at construction, fetched once from the
 * server and cached in rankDailies. The first fillListView call, made while the list is null,
 * sends the request and adds no rows. onSuccess stores the items and calls refreshListView, and
 * the second fillListView pass adds them. On failure the server's message is shown if present, and
 * the screen always goes back.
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
import com.dm.mms.entity.statistics.RankDaily;

import java.util.List;

public class RankDailyListFragment extends CommonListFragment {
    private List<RankDaily> rankDailies = null;
    /**
     * Passed to the server unchanged as the "start" and "end" headers, in decimal string form.
     */
    private final long start, end;

    public RankDailyListFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (rankDailies == null) {
            syncRankDailies();
        } else {
            listModel.addAll(rankDailies);
        }
    }

    private void syncRankDailies() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "\u83B7\u53D6\u65E5\u949F\u6570\u6392\u884C");
        postDialog.setHeader("start", String.valueOf(start));
        postDialog.setHeader("end", String.valueOf(end));
        postDialog.request(MMCUtil.getUrl("api/audit2/rankdaily.do"), new AsyncPostDialog.IAsyncPostTask() {

            // Holds the parsed reply between handleResponse and the success or failure callback.
            // It is null when parsing failed.
            QueryResponse<RankDaily> response = null;

            @Override
            public boolean onSuccess() {
                rankDailies = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // mActivity.back() sits in finally so the screen is left on every failure path.
                // The method returns true only after showing a server result message.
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
                    // The TypeReference subclass preserves the generic type so the items
                    // deserialize as RankDaily. A null parse or any exception yields
                    // HANDLE_EXCEPTION. Otherwise the server's code is handed back to the post
                    // dialog.
                    response = JSON.parseObject(content, new TypeReference<QueryResponse<RankDaily>>() {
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
