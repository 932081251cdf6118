/*
 * Lists wage-prepay records, either for one month or all of them in a single request, depending on
 * the constructor flags. Clicking a record opens an operation menu. Delete asks for confirmation
 * and removes the record on the server and in the list, while any other operation opens the info
 * screen for that record. syncItems builds the filter and paging headers, then feeds the parsed
 * response into setItems or a spoken error.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.LoanItem;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class WageprepaytLogConditionListFragment extends CommonPageListFragment{

    /**
     * When true, the month filter is dropped and page -1 is requested.
     */
    private boolean isLoadAll;
    /**
     * Month value used in the equality filter on the "month" field.
     */
    private String month;

    public WageprepaytLogConditionListFragment(CommonListActivity activity, boolean isLoadALl, String month) {
        super(activity);
        this.isLoadAll = isLoadALl;
        this.month = month;
    }

    @Override
    public void onDataItemClicked(final ListItem item) {
        if (item instanceof LoanItem) {
            // Captured per click, so each menu works on its own record without a shared field.
            LoanItem currentLoanItem =  (LoanItem) item;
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
                                    // Deletes by the clicked record's own id and removes that same
                                    // object from items.
                                    deleteWageprepayItem((LoanItem) item);
                                }
                            }
                        });
                    }else{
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

    private void deleteWageprepayItem(final LoanItem item) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "删除工资预提记录");
        request.setHeader("id", String.valueOf(item.getId()));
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
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "获取列表");
        String criteria1 = CriteriaUtil.eq("month",month);
        // Sets the criteria header to null when loading everything, so no month filter is applied.
        request.setHeader("criteria", criteria1 = isLoadAll?null:criteria1);
        // -1 requests all pages at once
        request.setHeader("page", String.valueOf(isLoadAll?-1:page));
        // Sorted by cdate with rule 1, sent as a JSON OrderPair.
        request.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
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
                try {
                    if (response != null) {
                        if (response.getResult() != null)
                            MMCUtil.syncForcePrompt(response.getResult());
                        else
                            return false;
                    } else return false;
                }finally {
                    // Leaves the screen only when currentPagination is null. Runs on every failure
                    // path, including the return false ones.
                    if (currentPagination == null)
                        mActivity.back();
                }
                return true;
            }

            @Override
            public int handleResponse(String response) throws Exception {
                // Stores the parsed response for onSuccess and onFail and returns its code.
                // Returns HANDLE_EXCEPTION if parsing throws or gives null.
                try {
                    Log.d("LoanItem querylist response:" + response);
                    this.response = JSON.parseObject(response, new TypeReference<QueryResponse<LoanItem>>() {
                    });
                    if (this.response != null)
                        return this.response.getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "员工预提记录详情界面";
    }
}
