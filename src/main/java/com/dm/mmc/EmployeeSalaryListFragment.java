/*
 * Shows one employee's salary and service statistics, either for a month or for a start/end range,
 * and loads them from the server the first time the list is shown. fillListView starts
 * syncAuditEmployee while no AuditEmployee is held. The success callback stores the result and
 * calls refreshListView, and the next fillListView pass builds the rows from it. Tapping a row
 * opens a detail list: either the service or commission log, narrowed by adding a type or
 * assignType condition to the stored criteria, or a paged list of add or minus items. Every
 * request takes the employee id from MemCache, not from the constructor.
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
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.query.commission.CommissionLogListFragment;
import com.dm.mms.entity.AddMinusItem;
import com.dm.mms.entity.statistics.AuditEmployee;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.CommissionType;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * 员工统计详情
 */
public class EmployeeSalaryListFragment extends CommonListFragment {

    /**
     * Stays null until the query succeeds, and fillListView checks it to decide between fetching
     * and rendering.
     */
    private AuditEmployee auditEmployee = null;
    private String criteria;
    private long start;
    private long end;
    /**
     * Selects the period sent to the salary query: true sends only the month header, false sends
     * start and end. The add/minus item query sends start and end in both modes.
     */
    private boolean isMonth;
    private String month;

    /**
     * Range mode; month is left null.
     */
    public EmployeeSalaryListFragment(CommonListActivity mActivity, String criteria, long start, long end) {
        super(mActivity);
        this.criteria = criteria;
        this.start = start;
        this.end = end;
        isMonth = false;
    }

    /**
     * Month mode; start and end are still stored because the add/minus item query reads them.
     */
    public EmployeeSalaryListFragment(CommonListActivity mActivity, String criteria, String month, long start, long end) {
        super(mActivity);
        this.criteria = criteria;
        this.month = month;
        this.start = start;
        this.end = end;
        isMonth = true;
    }


    @Override
    public void fillListView(List<ListItem> rootLists) {
        // The first pass only starts the asynchronous fetch and adds no rows; rows appear on the
        // refresh that follows a successful response.
        if (auditEmployee == null) {
            syncAuditEmployee();
        } else {
            // The total and base salary rows appear only in month mode.
            if (isMonth) {
                // The shown total adds paid salary to the total, e.g. a total of 300 with 200 paid
                // displays as 500元.
                rootLists.add(new MmcListItem(R.string.totalsalary, mActivity, MMCUtil.getFloatToStr(auditEmployee.getTotalSalary() +
                        auditEmployee.getPaidSalary()) + "元"));
                rootLists.add(new MmcListItem(R.string.basesalary, mActivity, MMCUtil.getFloatToStr(auditEmployee.getBaseSalary()) + "元"));
            }
            // Sums counts and hours over six assignment kinds, each of which also gets its own row
            // below; e.g. appoint 2, queue 1 and add 1 with the rest 0 give 4次.
            rootLists.add(new MmcListItem(R.string.totalcount, mActivity, MMCUtil.getFloatToStr(auditEmployee.getAppointCount() + auditEmployee.getQueueCount()
                    + auditEmployee.getConditionCount() + auditEmployee.getTempCount() + auditEmployee.getAddCount() + auditEmployee.getAddWorkCount()
            ) + "次" + MMCUtil.getFloatToStr(auditEmployee.getAppointHour() + auditEmployee.getQueueHour() + auditEmployee.getConditionHour() + auditEmployee.getTempHour()
                    + auditEmployee.getAddHour() + auditEmployee.getAddWorkHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.deductsalary, mActivity, MMCUtil.getFloatToStr(auditEmployee.getDeductSalary()) + "元"));
            rootLists.add(new MmcListItem(R.string.appointcount, mActivity, MMCUtil.getFloatToStr(auditEmployee.getAppointCount()) + "次" + MMCUtil.getFloatToStr(auditEmployee.getAppointHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.queuecount, mActivity, MMCUtil.getFloatToStr(auditEmployee.getQueueCount()) + "次" + MMCUtil.getFloatToStr(auditEmployee.getQueueHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.selectappoint, mActivity, MMCUtil.getFloatToStr(auditEmployee.getConditionCount()) + "次" + MMCUtil.getFloatToStr(auditEmployee.getConditionHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.add_service_count, mActivity, MMCUtil.getFloatToStr(auditEmployee.getAddCount()) + "次" + MMCUtil.getFloatToStr(auditEmployee.getAddHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.noqueue, mActivity, MMCUtil.getFloatToStr(auditEmployee.getTempCount()) + "次" + MMCUtil.getFloatToStr(auditEmployee.getTempHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.assign_addwork, mActivity, MMCUtil.getFloatToStr(auditEmployee.getAddWorkCount()) + "次" + MMCUtil.getFloatToStr(auditEmployee.getAddWorkHour()) + "钟"));
            rootLists.add(new MmcListItem(R.string.addsalary, mActivity, MMCUtil.getFloatToStr(auditEmployee.getAddSalary()) + "元"));
            // Math.abs shows the minus salary as a magnitude whatever sign the server stores.
            rootLists.add(new MmcListItem(R.string.minussalary, mActivity, MMCUtil.getFloatToStr(Math.abs(auditEmployee.getMinusSalary())) + "元"));
            rootLists.add(new MmcListItem(R.string.carddeductsalary, mActivity, MMCUtil.getFloatToStr(auditEmployee.getCardDeductSalary()) + "元"));
            rootLists.add(new MmcListItem(R.string.chargedeductsalary, mActivity, MMCUtil.getFloatToStr(auditEmployee.getChargeDeductSalary()) + "元"));
        }
    }

    /**
     * Cases use the same string ids that label the rows in fillListView; ids without a case, such
     * as totalcount, totalsalary and basesalary, do nothing when clicked.
     */
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.deductsalary:
                // The deduct salary row lists service logs under the unchanged criteria.
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, criteria, MemCache.getEmployeeId()));
                break;
            case R.string.carddeductsalary: {
                // Narrows the criteria by the enum ordinal, so the filter depends on the
                // declaration order of CommissionType constants.
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("type", CommissionType.CARD.ordinal()));
                mActivity.enter(new CommissionLogListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.chargedeductsalary: {
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("type", CommissionType.CHARGE.ordinal()));
                mActivity.enter(new CommissionLogListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.appointcount: {
                // Same pattern as the commission cases, keyed by AssignType ordinals on the
                // assignType field.
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("assignType", AssignType.APPOINT.ordinal()));
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.queuecount: {
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("assignType", AssignType.QUEUE.ordinal()));
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.selectappoint: {
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("assignType", AssignType.CONDITION.ordinal()));
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.add_service_count: {
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("assignType", AssignType.ADD.ordinal()));
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.noqueue: {
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("assignType", AssignType.TEMP.ordinal()));
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            case R.string.assign_addwork: {
                String c = CriteriaUtil.and(criteria, CriteriaUtil.eq("assignType", AssignType.ADDWORK.ordinal()));
                mActivity.enter(new ServiceLogDetailListFragment(mActivity, c, MemCache.getEmployeeId()));
            }
            break;
            // Add and minus rows open a paged item list instead of a criteria-filtered log.
            case R.string.addsalary:
                enterAddMinusItemsListFragMent(true);
                break;
            case R.string.minussalary:
                enterAddMinusItemsListFragMent(false);
                break;
        }
    }

    /**
     * Builds the request headers: the employee id, then either the month or start and end, plus
     * the liliang flag only in special mode.
     */
    private void syncAuditEmployee() {
        MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "获取统计数据");
        dlg.setHeader("employeeid", String.valueOf(MemCache.getEmployeeId()));

        if (isMonth) {
            dlg.setHeader("month", month);
        } else {
            dlg.setHeader("start", String.valueOf(start));
            dlg.setHeader("end", String.valueOf(end));
        }
        if (MemCache.isSpecialMode()) {
            dlg.setHeader("liliang", String.valueOf(1));
        }
        // handleResponse parses the body into response and returns its code to the dialog, and the
        // callbacks below read that same response field.
        dlg.request(MMCUtil.getUrl("api/audit2/queryemployeesalary.do"), new AsyncPostDialog.IAsyncPostTask() {

            QueryResponse<AuditEmployee> response = null;

            @Override
            public boolean onSuccess() {
                // Only the first returned item is used, since the query is for a single employee.
                List<AuditEmployee> items = response.getItems();
                auditEmployee = items.get(0);
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // The return value tells the dialog whether a message has already been shown.
                boolean prompted = false;

                try {
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        prompted = true;
                    }
                } finally {
                    // Sits in finally so the screen is left even if the prompt throws; without
                    // statistics this fragment has nothing to show.
                    mActivity.back();
                }
                return prompted;
            }

            @Override
            public int handleResponse(String responseBody) {
                // A parse exception or a null parse result both end as HANDLE_EXCEPTION.
                try {
                    Log.d("query employee response:" + responseBody);
                    response = JSON.parseObject(responseBody, new TypeReference<QueryResponse<AuditEmployee>>() {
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

    /**
     * The anonymous page list captures isAddItems, which picks the titles and messages and is sent
     * in the add header as "true" or "false".
     */
    private void enterAddMinusItemsListFragMent(final boolean isAddItems) {
        mActivity.enter(new CommonPageListFragment(mActivity) {

            @Override
            public String getPromptText() {
                return isAddItems ? "加项详细界面" : "减项详细界面";
            }

            // Runs once per page with the page number to fetch; start and end come from the
            // enclosing fragment.
            @Override
            protected void syncItems(int currentPageNum) {
                MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, isAddItems ? "获取加项详细" : "获取减项详细");
                dlg.setHeader("add", String.valueOf(isAddItems));
                dlg.setHeader("employeeid", String.valueOf(MemCache.getEmployeeId()));
                dlg.setHeader("start", String.valueOf(EmployeeSalaryListFragment.this.start));
                dlg.setHeader("end", String.valueOf(EmployeeSalaryListFragment.this.end));
                dlg.setHeader("page", String.valueOf(currentPageNum));

                dlg.request(MMCUtil.getUrl("api/addminus/queryemployeeitems.do"), new AsyncPostDialog.IAsyncPostTask() {

                    QueryResponse<AddMinusItem> response = null;

                    @Override
                    @SuppressWarnings("unchecked")
                    public boolean onSuccess() {
                        // initItem runs on each item before the page and its Pagination are passed
                        // to setItems.
                        List<AddMinusItem> addMinusItems = response.getItems();
                        for (AddMinusItem item : addMinusItems) {
                            item.initItem();
                        }
                        Pagination pagination = response.getPage();
                        setItems(addMinusItems, pagination);
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        try {
                            // When the code marks an empty list, the result text is swapped for
                            // 没有加项 or 没有减项 so that the prompt below shows it.
                            if (MMCUtil.isListEmptyCode(response)) {
                                response.setResult(isAddItems ? "没有加项" : "没有减项");
                            }

                            if (response != null && response.getResult() != null) {
                                MMCUtil.syncForcePrompt(response.getResult());
                            } else {
                                // With no message to show, the method returns false; the finally
                                // block still runs first.
                                return false;
                            }
                        } finally {
                            // Leaves the screen only when no page has loaded yet, so a failure on
                            // a later page keeps the pages already shown.
                            if (currentPagination == null) {
                                mActivity.back();
                            }
                        }
                        return true;
                    }

                    @Override
                    public int handleResponse(String responseBody) {
                        try {
                            Log.d("----------------EmployeeSalaryAddMinusItemsListFragMent-response:" + responseBody);
                            response = JSON.parseObject(responseBody, new TypeReference<QueryResponse<AddMinusItem>>() {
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

    @Override
    public String getPromptText() {
        return "统计状况列表界面";
    }
}
