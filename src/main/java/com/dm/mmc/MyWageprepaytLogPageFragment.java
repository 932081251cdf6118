/*
 * Pages through the current employee's wage prepayment (LoanItem) records from
 * api/loan/querylist.do. The filter is fixed when the fragment is built: the employee plus a
 * month, or the employee alone when isLoadAll is true. Each fetched page is initialised item by
 * item and passed to setItems. Tapping a record opens it read-only.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.LoanItem;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * 我的工资预提记录列表页面.
 */
public class MyWageprepaytLogPageFragment extends CommonPageListFragment {

    /**
     * When true, the month is ignored and page -1 is requested.
     */
    private boolean isLoadAll;
    /**
     * Used only when isLoadAll is false.
     */
    private String month;

    public MyWageprepaytLogPageFragment(CommonListActivity activity,boolean isLoadAll,String month) {
        super(activity);
        this.isLoadAll = isLoadAll;
        this.month = month;
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Only LoanItem rows open a detail view; other rows, such as paging commands, are ignored
        // here.
        if (item instanceof LoanItem) {
            LoanItem loanItem = (LoanItem) item;
            mActivity.enter(new WageprepayInfoListFragment(mActivity, loanItem, InfoOperate.CHECK, null));
        }
    }

    @Override
    protected void syncItems(int page) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "获取列表");
        // The employee id is read from MemCache on every fetch, not at construction.
        String criteria = CriteriaUtil.and(CriteriaUtil.eq("employeeId", MemCache.getEmployeeId()),
                CriteriaUtil.eq("month", month));
        request.setHeader("criteria", isLoadAll ? CriteriaUtil.eq("employeeId", MemCache.getEmployeeId()) : criteria);
        // In load-all mode every call sends -1, whatever page number the list asks for.
        request.setHeader("page", String.valueOf(isLoadAll ? -1 : page));
        request.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

        request.request(MMCUtil.getUrl("api/loan/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<LoanItem> response = null;

            @Override
            public boolean onSuccess() {

                List<LoanItem> timeOrders = response.getItems();
                // initItem runs on each record before setItems stores the page.
                for (LoanItem info : timeOrders) {
                    info.initItem();
                }
                Pagination pagination = response.getPage();
                setItems(timeOrders, pagination);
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
                    // If the very first fetch fails, currentPagination is still null, so the empty
                    // page is popped; failures after that leave the loaded pages in place.
                    if (null == currentPagination) {
                        mActivity.back();
                    }
                }

            }

            @Override
            public int handleResponse(String result) throws Exception {
                try {
                    Log.d("LoanItem querylist response:" + result);
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<LoanItem>>() {
                    });
                    // A non-null parse returns the server's code, which selects onSuccess or
                    // onFail; a null result or exception yields HANDLE_EXCEPTION.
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
        return "我的工资预提记录详情界面";
    }

}
