/*
 * Collects two query conditions, a record type and a date criterion, and opens a paged list of
 * cashier log records that match both. The type is picked on a sub-screen built in enterLogtypeSel
 * and the date on P3A4DateListFragment. Both are kept in the fields logType and dateCriteria,
 * which query() reads. query() will not run until a date has been chosen. It then joins the date
 * and type criteria with CriteriaUtil.and and hands the result to enterLogListFragment, whose page
 * fragment posts it to the cashier log API for each page it loads.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.CashierLog;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * 交班相关记录查询条件设置界面
 */
public class ChangeShiftsLogQueryConditionListFragment extends CommonListFragment {
    // 查询条件
    private LogType logType = LogType.CHANGESHIFTS;
    /**
     * Holds the criterion string returned by the date screen. It stays null until a date is
     * picked, and while it is null the date row shows no description and query() only prompts.
     */
    private String dateCriteria = null;

    /**
     * Each constant pairs the numeric action code stored on cashier log records with its display
     * text. The codes are 0, 1, 3 and 4, so no constant has code 2. BOSS must stay the last
     * constant, because the type picker hides the last entry from non-boss roles.
     */
    public enum LogType {
        CHANGESHIFTS(0, "交班记录"),
        EXTRACT(1, "提款记录"),
        SUPPLEMENT(3, "放款记录"),
        BOSS(4, "老板提款记录");

        private int action;
        private String description;

        private LogType(int action, String description) {
            this.action = action;
            this.description = description;
        }

        /**
         * Builds an equality criterion on the action field through CriteriaUtil; for example,
         * EXTRACT gives the criterion for action = 1.
         */
        public String getCriteria() {
            return CriteriaUtil.eq("action", getAction());
        }

        public String getDescription() {
            return description;
        }

        public int getAction() {
            return action;
        }
    }

    /**
     * 交班相关记录查询条件设置界面
     */
    public ChangeShiftsLogQueryConditionListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public String getPromptText() {
        return "交班相关记录查询条件设置界面";
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.type, "记录类型", logType.getDescription()));// 查询记录的类型
        // The date row's value text comes from P3A4DateListFragment.getDateDes, not from
        // dateCriteria itself; dateCriteria only decides whether any text is shown.
        listModel.add(new MmcListItem(R.string.date, mActivity, dateCriteria == null ? null : P3A4DateListFragment.getDateDes(mActivity))); // 设置查询日期
        listModel.add(new MmcListItem(R.string.query, mActivity));

    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.date:
                // The date screen hands its result back as a String criterion. After storing it,
                // the handler pops that screen and runs query() at once, so picking a date opens
                // the record list without pressing the query row.
                mActivity.enter(new P3A4DateListFragment(mActivity, true, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object dates) {
                        dateCriteria = (String) dates;
                        mActivity.back();
                        query();
                    }
                }));
                break;

            case R.string.type:
                enterLogtypeSel();
                break;

            case R.string.query:
                query();
                break;
            default:
                break;
        }
    }

    /**
     * 进入记录类型选择界面
     */
    private void enterLogtypeSel() {
        // Each row's command id is its index in LogType.values(), which onCmdItemClicked below
        // uses to pick the type back out.
        mActivity.enter(new CommonListFragment(mActivity) {
            private LogType[] logTypes = LogType.values();

            @Override
            public void fillListView(List<ListItem> listModel) {
                int logTypeLen = logTypes.length;
                // 只有老板能查询老板提款记录（最后一项）

                if (MemCache.getRole() != Role.BOSS) {
                    // For a non-boss role the loop stops one short of the end and drops BOSS; with
                    // four constants it lists indexes 0 to 2.
                    logTypeLen = logTypeLen - 1;
                }
                for (int i = 0; i < logTypeLen; i++) {
                    listModel.add(new MmcListItem(i, logTypes[i].getDescription()));
                }
            }

            @Override
            public String getPromptText() {
                return "记录类型选择界面";
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                // The id is an index set in fillListView above, so it lies inside the listed
                // range. The choice is written straight into the outer logType before leaving.
                int index = item.cmdStrId;
                logType = logTypes[index];
                mActivity.back();
            }
        });
    }

    /**
     * 进入记录列表界面
     */
    private void enterLogListFragment(final String criteria) {
        // criteria is fixed when the list opens, so changing the conditions afterwards needs a new
        // query() call. The prompt text, however, reads the outer logType whenever it is built.
        mActivity.enter(new CommonPageListFragment(mActivity) {

            @Override
            public String getPromptText() {
                return logType.getDescription() + "列表界面";
            }

            @Override
            protected void syncItems(int page) {
                // Each page request sends the same criteria, the page number, nvm set to 1 and an
                // order pair on cdate. handleResponse stores the parsed reply in the task's field,
                // where onSuccess or onFail read it.
                MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "获取" + logType.getDescription() + "列表");
                postDialog.setHeader("criteria", criteria);
                postDialog.setHeader("nvm", String.valueOf(1));
                postDialog.setHeader("page", String.valueOf(page));
                postDialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

                // API:收银日志查询
                String url = MMCUtil.getUrl("api/cashier/querycashierlist.do");
                postDialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
                    private QueryResponse<CashierLog> response = null;

                    @Override
                    public boolean onSuccess() {
                        // Every record gets init() before the list is handed to setItems together
                        // with the page info from the response.
                        List<CashierLog> items = response.getItems();
                        // 处理数据
                        for (CashierLog ci : items) {
                            ci.init();
                        }
                        // 将请求到的分页设置到列表中
                        setItems(items, response.getPage());
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        try {
                            // When there is no result message, false is returned to the dialog;
                            // otherwise the message is shown and true is returned.
                            if (response == null || response.getResult() == null) {
                                return false;
                            }
                            MMCUtil.syncForcePrompt(response.getResult());
                        } finally {
                            // The finally block runs on both paths. If no page has loaded yet
                            // (currentPagination is null), the list screen is closed so the user
                            // is back on the condition screen.
                            if (currentPagination == null) {
                                mActivity.back();
                            }
                        }
                        return true;
                    }

                    @Override
                    public int handleResponse(String httpResult) throws Exception {
                        try {
                            // A parse failure or a null result yields HANDLE_EXCEPTION instead of
                            // a response code.
                            response = JSON.parseObject(httpResult, new TypeReference<QueryResponse<CashierLog>>() {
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
        });
    }

    /**
     * 根据logType和dateCriteria进行查询，并将查询结果显示在一个新的界面
     */
    private void query() {
        if (dateCriteria == null) {
            MMCUtil.syncPrompt("查询的时间不能为空");
            return;
        }
        String criteria = logType.getCriteria();
        // For the boss, a withdrawal query also takes action 4, the same code as BOSS, so boss
        // withdrawals appear in this list too.
        if (logType == LogType.EXTRACT && MemCache.getRole() == Role.BOSS) {
            criteria = CriteriaUtil.or(criteria, CriteriaUtil.eq("action", 4)); // 老板提款
        }
        // Example: EXTRACT with a boss role and a chosen date gives and(date, or(action = 1,
        // action = 4)).
        enterLogListFragment(CriteriaUtil.and(dateCriteria, criteria));

    }

}
