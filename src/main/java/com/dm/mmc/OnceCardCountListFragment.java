/*
 * Shows a paged list of CountsCardLog entries for the time range held statically by
 * P3A4DateListFragment. fillListView drives the loading: its first call starts a fetch, and
 * onSuccess stores the items and pagination, then calls refreshListView, which runs fillListView
 * again to draw them with previous and next rows. If a completed fetch brings no item list, the
 * next fill pops the fragment, and any failed fetch pops it as well.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.CountsCardLog;

import java.util.List;

public class OnceCardCountListFragment extends CommonInfoListFragment {

    /**
     * Null before the first response, or when the server sends no item list.
     */
    private List<CountsCardLog> items;
    /**
     * The last response's page info; the prev and next commands step from its page number.
     */
    private Pagination currentPagination;

    /**
     * Ensures fillListView starts only one initial fetch.
     */
    private boolean firstLoaded = true;

    public OnceCardCountListFragment(CommonListActivity activity) {
        super(activity);

    }

    @Override
    public void fillListView(List<ListItem> listModel) {

        // First call: flag true, items null, so a fetch for page 1 starts and the list stays empty
        // until the response arrives.
        if (firstLoaded && items == null) {
            firstLoaded = false;
            synItems(1);
            return;
        }

        if (!firstLoaded && items == null) {
            // the first load brought no items, leave the page
            mActivity.back();
            return;
        }

        // The previous-page row appears only when the server reports an earlier page.
        if (currentPagination != null && currentPagination.isHasPrev()) {
            listModel.add(new MmcListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
        }

        if (!Fusion.isEmpty(items)) {
            listModel.addAll(items);
        }

        if (currentPagination != null && currentPagination.isHasNext()) {
            listModel.add(new MmcListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
        }

    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.previouspage:
                // For example, on page 3 this requests page 2; the row exists only when
                // currentPagination is set.
                synItems(currentPagination.getPage() - 1);
                break;
            case R.string.nextpage:
                synItems(currentPagination.getPage() + 1);
                break;
        }
    }

    private void synItems(final int page) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "获取次卡充值消费统计");
        // Start and end are read from P3A4DateListFragment at request time, so every page uses the
        // same range only if those values stay unchanged.
        request.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
        request.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
        request.setHeader("page", String.valueOf(page));
        request.request(MMCUtil.getUrl("api/query/queryoncecardloglist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<CountsCardLog> response = null;

            @Override
            public int handleResponse(String result) throws Exception {
                try {
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<CountsCardLog>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                currentPagination = response.getPage();
                items = response.getItems();
                // Re-running fillListView with firstLoaded now false either draws the items or, if
                // items is null, goes back.
                OnceCardCountListFragment.this.refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response != null && response
                            .getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                } finally {
                    // Runs after any failure, including on a later page, so a failed next or
                    // previous fetch also leaves this fragment.
                    mActivity.back();
                }
            }
        });
    }

    @Override
    public String getPromptText() {
        return null;
    }

}
