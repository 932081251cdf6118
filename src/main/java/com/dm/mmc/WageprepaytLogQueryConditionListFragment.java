/*
 * Lets the user pick a month, or "all", for wage prepayment loan records, then opens a paged list
 * of those records from the loan query endpoint. The picker callback writes the label, month and
 * load-all flag into this fragment's fields. query() opens the list only once the label is set.
 * The anonymous list fragment reads month and isLoadAll each time it fetches a page. Tapping a
 * record opens an operation screen that either deletes the record after a confirmation or opens a
 * detail screen for the chosen operation.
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
import com.dm.bean.Criteria;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.LoanItem;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class WageprepaytLogQueryConditionListFragment extends CommonListFragment  {
    /**
     * Label for the date row. It is null until a date is picked, and it is the only thing query()
     * checks before opening the list.
     */
    private String showDate = null;
    /**
     * When true, the list request sends no criteria and page -1 instead of filtering by month.
     */
    private boolean isLoadAll = false;
    /**
     * Month copied from P3A4DateListFragment when a specific date is picked and used as the eq
     * criterion. Choosing "all" leaves it as it was, but isLoadAll then keeps it out of the
     * request.
     */
    private String month = null;
    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.date, mActivity, showDate == null ? null : showDate));
    }

    public WageprepaytLogQueryConditionListFragment(CommonListActivity activity) {
        super(activity);
    }

    private void query(){
        // Stops with a prompt when no date has been picked, so the list is never opened without a
        // label.
        if (showDate == null) {
            MMCUtil.syncPrompt("查询的时间不能为空");
            return;
        }

        enterAddSubtractDeatil();
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.date:
                // The picker callback sets the fields and runs query() at once, so picking a date
                // leads straight into the record list.
                mActivity.enter(new P3A4DateListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object data) {
                        Criteria criteria = (Criteria) data;
                        if (criteria != null) {
                            showDate = criteria.getName();
                            // The month comes from a static getter on the picker, not from the
                            // criteria object passed back.
                            month = P3A4DateListFragment.getMonth();
                            isLoadAll = false;
                        } else {
                            showDate = "全部";
                            isLoadAll = true;
                        }
                        // Leaves the picker before query(), so the list opens on top of this
                        // fragment rather than on top of the picker.
                        mActivity.back();
                        query();
                    }
                }, true));
                break;
            case R.string.query:
                query();
                break;
            default:
                break;
        }
    }

    private void enterAddSubtractDeatil() {
        mActivity.enter(new CommonPageListFragment(mActivity) {
            @Override
            public void onDataItemClicked(ListItem listItem) {
                if (listItem instanceof LoanItem) {
                    final LoanItem currentLoanItem = (LoanItem) listItem;
                    // The operation screen's callback returns the chosen InfoOperate, and
                    // forNoUpdate is passed to it.
                    mActivity.enter(new CommonOperateListFragment(mActivity, "预提工资操作界面", new RefreshRequestHandler() {
                        @Override
                        public void onRefreshRequest(Object data) {
                            // Pops the operation screen first, so the confirmation or the detail
                            // screen appears over the record list.
                            mActivity.back();
                            final InfoOperate operate = (InfoOperate) data;
                            if (operate == InfoOperate.DELETE) {
                                ConfirmDialog.open(mActivity, "确定要删除该预提工资记录吗？", new FullScreenDialog.onResultListener() {
                                    @Override
                                    public void onResult(boolean confirm) {
                                        if (confirm) {
                                            deleteWageprepayItem(currentLoanItem);
                                        }
                                    }
                                });
                            } else {
                                // Any operation other than DELETE opens the detail screen with
                                // that operation. Its refresh callback does nothing, so the list
                                // is not reloaded afterwards.
                                mActivity.enter(new WageprepayInfoListFragment(mActivity, currentLoanItem, operate, new RefreshRequestHandler() {
                                    @Override
                                    public void onRefreshRequest(Object data) {
                                    }
                                }));
                            }
                        }
                    }, CommonOperateListFragment.ForSpecial.forNoUpdate));
                }
            }

            private void deleteWageprepayItem(final LoanItem item) {
                // Sends the record id as a header to the delete endpoint.
                MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除工资预提记录");
                dialog.setHeader("id", String.valueOf(item.getId()));
                dialog.request(MMCUtil.getUrl("api/loan/delete.do"), new ApiResponseIAsyncPostTask() {
                    @Override
                    public boolean onSuccess() {
                        // On success the row is removed from the local items and the view is
                        // redrawn, without fetching the page again.
                        items.remove(item);
                        MMCUtil.syncForcePrompt("删除成功！");
                        refreshListView();
                        return true;
                    }
                });
            }

            @Override
            protected void syncItems(int page) {
                MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取列表");
                String criteria = CriteriaUtil.eq("month",month);
                // With isLoadAll, the criteria header is null and the page is -1. Otherwise the
                // month criterion and the requested page are sent; for example, page 2 sends "2".
                dialog.setHeader("criteria",isLoadAll ? null : criteria);
                dialog.setHeader("page", String.valueOf(isLoadAll ? -1 : page));
                dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
                dialog.request(MMCUtil.getUrl("api/loan/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {

                    // Filled by handleResponse and read afterwards by onSuccess and onFail.
                    QueryResponse<LoanItem> response = null;

                    @Override
                    public boolean onSuccess() {

                        List<LoanItem> loanItems = response.getItems();
                        for (LoanItem loanItem : loanItems) {
                            loanItem.initItem();
                        }

                        Pagination page = response.getPage();
                        setItems(loanItems, page);
                        return true;
                    }

                    @Override
                    public boolean onFail() {

                        try {
                            // Returns false when nothing was parsed or the server gave no result
                            // message; otherwise it shows the message and returns true.
                            if (response == null || response.getResult() == null) {
                                return false;
                            }

                            MMCUtil.syncForcePrompt(response.getResult());
                        } finally {
                            // Runs on every path, including the early return false: if
                            // currentPagination is still null, the list fragment is left.
                            if (currentPagination == null) {
                                mActivity.back();
                            }
                        }
                        return true;
                    }

                    @Override
                    public int handleResponse(String respStr) throws Exception {

                        try {
                            Log.d("LoanItem querylist response:" + respStr);

                            // Returns the server code when parsing yields an object, and
                            // HANDLE_EXCEPTION when parsing yields null or throws.
                            response = JSON.parseObject(respStr, new TypeReference<QueryResponse<LoanItem>>() {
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
                return "员工预提记录详情界面";
            }
        });
    }

    @Override
    public String getPromptText() {
        return "员工预提记录列表界面";
    }
}
