/*
 * Lets the user pick a date, or all dates, and then lists their own wage prepayment (LoanItem)
 * records. The date picker's callback stores the chosen label, month and load-all flag, pops the
 * picker and calls query. query opens a paged list whose syncItems reads month and isLoadAll from
 * this fragment each time it fetches, so a later pick changes the next page request. Tapping a
 * record opens it read-only in WageprepayInfoListFragment.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Criteria;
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
public class MyWageprepaytLogListFragment extends CommonListFragment {

    /**
     * Label shown in the date row; null until the picker returns, then either the picked
     * criteria's name or "全部".
     */
    private String showDate = null;
    /**
     * True when the picker returned no criteria; the request then filters on the employee only and
     * asks for page -1.
     */
    private boolean isLoadAll = false;
    /**
     * Read from P3A4DateListFragment after a dated pick; the "全部" branch leaves it unchanged, but
     * it is not sent while isLoadAll is true.
     */
    private String month =null;

    public MyWageprepaytLogListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The row's id R.string.date is what routes a tap to the date case in onCmdItemClicked.
        listModel.add(new MmcListItem(R.string.date, mActivity, showDate == null ? null : showDate));
    }

    private void query() {
        // Without a pick there is no month to filter on, so the user gets a prompt instead of an
        // empty request.
        if (showDate == null) {
            MMCUtil.syncPrompt("查询的时间不能为空");
        } else {
            enterAddSubtractDeatil();
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.date:
                mActivity.enter(new P3A4DateListFragment(mActivity,
                        new RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object model) {
                                // The picker hands back a Criteria for a chosen date, or null for
                                // "all".
                                Criteria criteria = (Criteria) model;
                                if (criteria != null) {
                                    showDate = criteria.getName();
                                    month = P3A4DateListFragment.getMonth();
                                    isLoadAll = false;
                                } else {
                                    showDate = "全部";
                                    isLoadAll = true;
                                }
                                // Popping the picker first means query pushes the record list on
                                // top of this fragment rather than on top of the picker.
                                mActivity.back();
                                query();
                            }
                        }, true));
                break;
            case R.string.query:
                // Runs again with whatever date was picked last, with the same null guard.
                query();
                break;
        }
    }

    private void enterAddSubtractDeatil() {
        mActivity.enter(new CommonPageListFragment(mActivity) {

            @Override
            public void onDataItemClicked(ListItem item) {
                if (item instanceof LoanItem) {
                    LoanItem loanItem = (LoanItem) item;
                    mActivity.enter(new WageprepayInfoListFragment(mActivity, loanItem, InfoOperate.CHECK, null));
                }
            }

            @Override
            protected void syncItems(int page) {
                MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "获取列表");
                // The dated filter combines the employee id from MemCache with the stored month.
                String criteria = CriteriaUtil.and(CriteriaUtil.eq("employeeId", MemCache.getEmployeeId()),
                        CriteriaUtil.eq("month",month));
                request.setHeader("criteria", isLoadAll ? CriteriaUtil.eq("employeeId", MemCache.getEmployeeId()) : criteria);
                // A page of -1 goes with the "all" filter; otherwise the list's own page number is
                // sent.
                request.setHeader("page", String.valueOf(isLoadAll ? -1 : page));
                request.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

                request.request(MMCUtil.getUrl("api/loan/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
                    QueryResponse<LoanItem> response = null;

                    @Override
                    public boolean onSuccess() {

                        List<LoanItem> timeOrders = response.getItems();
                        // Each item is initialised before setItems hands the list over for
                        // display.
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
                            // The finally step runs whether or not a message was shown; when no
                            // page has loaded yet, the empty list page is popped.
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
                            // The server's code decides success or failure; a parse error or null
                            // result maps to HANDLE_EXCEPTION.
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

        });
    }

    @Override
    public String getPromptText() {
        return "我的工资预提记录列表界面";
    }
}
