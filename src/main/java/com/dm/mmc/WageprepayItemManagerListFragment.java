/*
 * Lists wage-prepay records for the month chosen in the date picker, page by page, with an "add"
 * row above them. Adding opens the info screen in ADD mode, and the returned record is put at the
 * top of the list. Clicking a record opens an operation menu. Delete asks for confirmation and
 * calls the server, while any other operation opens the info screen for that record. syncItems
 * loads each page, and its callbacks turn the parsed response into list items or a spoken error.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.LoanItem;
import com.dm.support.CriteriaUtil;

import java.util.ArrayList;
import java.util.List;

public class WageprepayItemManagerListFragment extends CommonPageListFragment {

    public WageprepayItemManagerListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // The add row comes first, so it sits above the paged records that the parent adds.
        items.add(new MmcListItem(R.string.add_wageprepay, mActivity.getString(R.string.add_wageprepay)));
        super.fillListView(items);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
        case R.string.add_wageprepay: {
            mActivity.enter(new WageprepayInfoListFragment(mActivity, InfoOperate.ADD, new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object model) {
                    // Leaves the info screen before inserting, so the refreshed list is the one on
                    // screen.
                    mActivity.back();
                    if (model instanceof LoanItem) {
                        LoanItem item = (LoanItem) model;
                        // The new record is prepared with initItem, the same way syncItems
                        // prepares loaded records, and is put at index 0.
                        item.initItem();
                        if (items == null)
                            items = new ArrayList<>();
                        items.add(0, item);
                        refreshListView();
                    }
                }
            }));
            break;
        }
        }
    }

    /**
     * Record last clicked; deleteWageprepayItem sends its id, so it must be set before a delete.
     */
    private LoanItem currentLoanItem = null;
    @Override
    public void onDataItemClicked(final ListItem item) {
        if (item instanceof LoanItem) {
            currentLoanItem =  (LoanItem) item;
            mActivity.enter(new CommonOperateListFragment(mActivity, "预提工资操作界面", new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object operateType) {
                    mActivity.back();
                    final InfoOperate operateType1 = (InfoOperate) operateType;
                    if (operateType1 == InfoOperate.DELETE) {
                        ConfirmDialog.open(mActivity, "确定要删除该预提工资记录吗？", new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    deleteWageprepayItem(item);
                                }
                            }
                        });
                    }else{
                        // Other operations open the info screen with an empty handler, so nothing
                        // done there changes this list.
                        mActivity.enter(new WageprepayInfoListFragment(mActivity, currentLoanItem,
                                operateType1, new CommonListFragment.RefreshRequestHandler() {
                                    @Override
                                    public void onRefreshRequest(Object model) {
                                    }
                                }));
                    }
                }
            }, CommonOperateListFragment.ForSpecial.forNoUpdate));
        }
    }

    /**
     * Sends the id of currentLoanItem but removes the row that was passed in. From
     * onDataItemClicked both are the same object.
     */
    private void deleteWageprepayItem(final ListItem item) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "删除工资预提记录");
        request.setHeader("id", String.valueOf(currentLoanItem.getId()));
        request.request(MMCUtil.getUrl("api/loan/delete.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                items.remove(item);
                MMCUtil.syncForcePrompt("删除成功！");
                refreshListView();
                return true;
            }
        });
    }

    @Override
    protected void syncItems(final int page) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "加载工资预提列表");
        request.setHeader("page", String.valueOf(page));
        // Sorted by cdate with rule 1 and filtered to the month returned by getTheMonth.
        request.setHeader("order", CriteriaUtil.orderByRule("cdate",1));
        request.setHeader("criteria", CriteriaUtil.eq("month",P3A4DateListFragment.getTheMonth(mActivity)));
        request.request(MMCUtil.getUrl("api/loan/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<LoanItem> response = null;
            @Override
            public boolean onSuccess() {
                List<LoanItem> lists = response.getItems();
                for(LoanItem item : lists){
                    item.initItem();
                }
                setItems(lists, response.getPage());
                return true;
            }

            @Override
            public boolean onFail() {
                // An empty-list code counts as handled, with no prompt and no leaving the screen.
                if (MMCUtil.isListEmptyCode(response)) {
                    return true;
                }
                try {
                    if (response != null) {
                        if (response.getResult() != null)
                            MMCUtil.syncForcePrompt(response.getResult());
                        else
                            return false;
                    } else return false;
                }finally {
                    // Runs even on the return false paths, so any failure other than an empty list
                    // leaves this screen.
                    mActivity.back();
                }
                return true;
            }

            @Override
            public int handleResponse(String response) throws Exception {
                try {
                    Log.d("----------loan response:" + response);
                    this.response = JSON.parseObject(response, new TypeReference<QueryResponse<LoanItem>>() {
                    });
                    if (this.response != null) return this.response.getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });

    }

    @Override
    public String getPromptText() {
        return "工资预提列表界面";
    }

}
