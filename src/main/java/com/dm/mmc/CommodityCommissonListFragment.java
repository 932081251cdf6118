/*
 * Loads an employee's commodity sales commission records for a start and end value and a criterion
 * supplied by the caller, and shows them under a summary row. syncItems posts one request to the
 * employee sell list API. The request carries the current employee id from MemCache, adds a filter
 * on vs = 1 to the given criteria and orders by cdate. On success it looks up each record's
 * payment name, totals the commissions and goods counts, and puts a summary row before the
 * records. On failure it shows the server message and leaves the screen if nothing has been
 * loaded.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.SupplyExpense;
import com.dm.support.CriteriaUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品销售提成列表
 */
public class CommodityCommissonListFragment extends CommonPageListFragment {

    /**
     * Sent as plain strings in the start and end headers. The one-argument constructor leaves both
     * at 0 and criteria null.
     */
    private long start, end;
    private String criteria = null;

    public CommodityCommissonListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }


    public CommodityCommissonListFragment(CommonListActivity mActivity, String criteria, long start, long end) {
        super(mActivity);
        this.criteria = criteria;
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        super.fillListView(listModel);

    }


    @Override
    public void syncItems(int currentPage) {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "获取统计数据");
        // A fixed page value of -1 is sent in place of currentPage, and setItems below gets null
        // page info.
        postDialog.setHeader("page", String.valueOf(-1));
        postDialog.setHeader("employeeid", String.valueOf(MemCache.getEmployeeId()));
        postDialog.setHeader("start", String.valueOf(start));
        postDialog.setHeader("end", String.valueOf(end));
        // The vs = 1 condition is always added, joined by CriteriaUtil.and with whatever criteria
        // the caller gave.
        postDialog.setHeader("criteria", CriteriaUtil.and(CriteriaUtil.eq("vs", "1"), criteria));
        postDialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
        // API:员工销售提成列表查询
        String url = MMCUtil.getUrl("api/query/queryemployeeselllist.do");
        postDialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
            private QueryResponse<SupplyExpense> response = null;

            @Override
            public int handleResponse(String httpResult) throws Exception {
                try {
                    response = JSON.parseObject(httpResult, new TypeReference<QueryResponse<SupplyExpense>>() {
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
                // 将数据组织
                List<SupplyExpense> items = response.getItems();

                List<SupplyExpense> dataRows = new ArrayList<>();
                // Commissions are summed as a float and counts as an int across all returned
                // records. Example: two records with commissions 2.5 and 3.0 and counts 1 and 2
                // give num 3 and total 5.5 in the summary text.
                float total = 0;
                int num = 0;
                for (SupplyExpense se : items) {// 处理对应字段的相关初始化工作
                    // Each record gets its payment name from PaymentManagerListFragment, and that
                    // name is then passed to initDeductItem.
                    String paymentName = PaymentManagerListFragment.getPaymentNameById(se.getPaymentId());
                    float commission = se.getCommission();
                    int goodCount = se.getGoodCount();
                    total += commission;
                    num += goodCount;
                    se.initDeductItem(paymentName);
                    dataRows.add(se);
                }
                List<SupplyExpense> rows = new ArrayList<>();
                // The summary row is a new SupplyExpense carrying only the item text. It is placed
                // first so it heads the list.
                SupplyExpense summaryRow = new SupplyExpense();
                summaryRow.setItem("总计：总销售数量" + num + "次，总销售提成" + total + "元");
                rows.add(summaryRow);
                rows.addAll(dataRows);
                setItems(rows, null);

                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // When the response code marks an empty list, the message is replaced with a
                    // no-records text before the null checks below.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("没有相关的购买记录");
                    }
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                } finally {
                    // Runs on every exit path. If no pagination has loaded yet, the screen is
                    // closed instead of being left empty.
                    if (currentPagination == null) {
                        mActivity.back();
                    }
                }
                return true;

            }
        });


    }

    @Override
    public String getPromptText() {

        return "商品销售提成列表展示界面";
    }
}
