/*
 * Shows cashier statistics for one time range, grouped by operator. The first fillListView call
 * posts the start and end bounds as headers to the cashier stat endpoint, stores the returned
 * items and refreshes. Each later call regroups those items by operator name into mapData and adds
 * one clickable row per operator with the summed service count. Clicking an operator row enters an
 * inline list fragment that shows that operator's raw items.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.AuditCashierItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 员工收银列表显示
 */
public class StatEmployeeCashierFragment extends CommonListFragment {

    /**
     * Range bounds from the constructor, sent as decimal string headers with the request.
     */
    private long start;
    private long end;

    /**
     * Null until the request succeeds, and null is what makes fillListView send the request.
     */
    private List<AuditCashierItem> data;
    /**
     * Rebuilt from data on every render. It is cleared first so that repeated refreshes do not add
     * the same items to a group twice.
     */
    private Map<String, List<AuditCashierItem>> mapData;

    public StatEmployeeCashierFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;

        mapData = new HashMap<>();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (data == null) {
            MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null,
                    "加载排行列表");
            asyncPostDialog.setHeader("start", String.valueOf(start));
            asyncPostDialog.setHeader("end", String.valueOf(end));
            asyncPostDialog.request(MMCUtil.getUrl("api/query/querycashierstat.do"),
                    new AsyncPostDialog.IAsyncPostTask() {

                        QueryResponse<AuditCashierItem> response = null;

                        @Override
                        public boolean onSuccess() {
                            // Null items become an empty list, so the next render takes the
                            // grouping branch and shows no rows rather than requesting again.
                            data = response.getItems() != null ? response.getItems() : new ArrayList<AuditCashierItem>();
                            refreshListView();
                            return true;
                        }

                        @Override
                        public boolean onFail() {
                            // The screen is always left in finally. A server result message is
                            // shown first and reported as handled, and without one onFail returns
                            // false.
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
                                response = JSON.parseObject(content,
                                        new TypeReference<QueryResponse<AuditCashierItem>>() {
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
        } else {
            mapData.clear();

            for (AuditCashierItem item : data) {
                // Items are grouped by operator name, so operators with identical names share one
                // row.
                if (mapData.containsKey(item.getOperatorName())) {
                    mapData.get(item.getOperatorName()).add(item);
                } else {
                    List<AuditCashierItem> items = new ArrayList<>();
                    items.add(item);
                    mapData.put(item.getOperatorName(), items);
                }
            }

            // HashMap iteration gives operator rows no defined order.
            for (String key : mapData.keySet()) {
                List<AuditCashierItem> value = mapData.get(key); // 每个员工
                float totalCount = 0;
                for (AuditCashierItem item : value) {
                    // Service counts are summed as a float and printed with one decimal, for
                    // example counts 2 and 3.5 give "name 共 5.5单".
                    totalCount += item.getServiceCount();
                }

                listModel.add(new MyCashierItem(String.format(Locale.CHINA, "%s 共 %.1f单", key,
                        totalCount), value));
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem instanceof MyCashierItem) {
            final MyCashierItem cashierItem = (MyCashierItem) cmdItem;
            // The detail screen adds the stored AuditCashierItem objects directly as its rows.
            mActivity.enter(new CommonListFragment(mActivity) {
                @Override
                public void fillListView(List<ListItem> listModel) {
                    listModel.addAll(cashierItem.getItems());
                }

                @Override
                public String getPromptText() {
                    return "收银统计详情";
                }
            });
        }
    }

    @Override
    public String getPromptText() {
        return "收银状况统计界面";
    }

    /**
     * Row that keeps its operator's items, so a click can open their details. Every such row uses
     * id 0.
     */
    private class MyCashierItem extends MmcListItem {

        private List<AuditCashierItem> items;

        public MyCashierItem(String cmdStr, List<AuditCashierItem> items) {
            super(0, cmdStr);
            this.items = items;
        }

        public List<AuditCashierItem> getItems() {
            return items;
        }

        @Override
        protected String getSpeakString() {
            // The spoken text is the row text followed by a click-for-details hint.
            return getItem() + "，点击查看详情";
        }
    }
}
