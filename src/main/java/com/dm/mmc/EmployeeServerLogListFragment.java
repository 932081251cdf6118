/*
 * Lists per-employee service and salary statistics matching a criteria string, with a totals row
 * at the top. The first fillListView call fetches the list ordered by cdate. The success callback
 * stores it and refreshes, and the next pass adds each employee and then a summed row. Tapping an
 * employee row opens that employee's consume detail log with the same criteria.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.query.consume.ConsumedetailLogListFragment;
import com.dm.mms.entity.statistics.AuditEmployee;

import java.util.List;

/**
 * 员工服务记录
 */
public class EmployeeServerLogListFragment extends CommonListFragment {

    /**
     * A null value means the list has not been loaded yet; fillListView tests it to choose between
     * fetching and rendering.
     */
    private List<AuditEmployee> auditEmployees = null;

    private final String criteria;

    public EmployeeServerLogListFragment(CommonListActivity mActivity, String criteria) {
        super(mActivity);
        this.criteria = criteria;
    }

    @Override
    public void fillListView(List<ListItem> rootLists) {
        if (auditEmployees == null) {
            syncEmployeServerLog();
        } else {
            // Only these thirteen figures are summed; other fields, such as condition, temp or
            // add-work counts, are not set on the total row.
            float totalSalary = 0, addSalary = 0, minusSalary = 0, baseSalary = 0, deductSalary = 0, chargeDeductSalary = 0, cardDeductSalary = 0,
                    appointCount = 0, queueCount = 0, appointHour = 0, queueHour = 0, addCount = 0, addHour = 0;

            for (AuditEmployee auditEmployee : auditEmployees) {
                totalSalary += auditEmployee.getTotalSalary();
                addSalary += auditEmployee.getAddSalary();
                minusSalary += auditEmployee.getMinusSalary();
                baseSalary += auditEmployee.getBaseSalary();
                deductSalary += auditEmployee.getDeductSalary();
                chargeDeductSalary += auditEmployee.getChargeDeductSalary();
                cardDeductSalary += auditEmployee.getCardDeductSalary();
                appointCount += auditEmployee.getAppointCount();
                queueCount += auditEmployee.getQueueCount();
                appointHour += auditEmployee.getAppointHour();
                queueHour += auditEmployee.getQueueHour();
                addCount += auditEmployee.getAddCount();
                addHour += auditEmployee.getAddHour();
                // Each employee's initItem runs before it is added, and the total row gets the
                // same call.
                auditEmployee.initItem();
                rootLists.add(auditEmployee);
            }
            AuditEmployee auditEmployee = new AuditEmployee();
            auditEmployee.setName("总计");
            auditEmployee.setTotalSalary(totalSalary);
            auditEmployee.setAddSalary(addSalary);
            auditEmployee.setMinusSalary(minusSalary);
            auditEmployee.setBaseSalary(baseSalary);
            auditEmployee.setDeductSalary(deductSalary);
            auditEmployee.setChargeDeductSalary(chargeDeductSalary);
            auditEmployee.setCardDeductSalary(cardDeductSalary);
            auditEmployee.setAppointCount(appointCount);
            auditEmployee.setQueueCount(queueCount);
            auditEmployee.setAppointHour(appointHour);
            auditEmployee.setQueueHour(queueHour);
            auditEmployee.setAddCount(addCount);
            auditEmployee.setAddHour(addHour);
            auditEmployee.initItem();
            // Inserted at index 0 after the loop so the totals come first; e.g. two employees with
            // total salaries 100 and 250 give a first row of 350.
            rootLists.add(0, auditEmployee);
        }
    }


    private void syncEmployeServerLog() {
        MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "获取员工服务记录");
        dlg.setHeader("criteria", criteria);
        // The order header is an OrderPair on cdate serialized to JSON.
        dlg.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

        dlg.request(MMCUtil.getUrl("api/query/queryemployeelist.do"), new AsyncPostDialog.IAsyncPostTask() {

            QueryResponse<AuditEmployee> response = null;

            @Override
            @SuppressWarnings("unchecked")
            public boolean onSuccess() {
                auditEmployees = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                boolean prompted = false;
                try {
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        prompted = true;
                    }
                } finally {
                    // Runs in finally, so the screen is left on any failure whether or not a
                    // message was shown.
                    mActivity.back();
                }
                return prompted;
            }

            @Override
            public int handleResponse(String responseBody) throws Exception {
                try {
                    Log.d("employeeserverloglist  query employee response:" + responseBody);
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

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof AuditEmployee) {
            AuditEmployee employee = (AuditEmployee) item;
            // Only rows with a positive employee id open a detail list; the total row never has
            // its id set here.
            if (employee.getEmployeeId() > 0) {
                mActivity.enter(new ConsumedetailLogListFragment(mActivity, criteria, employee.getEmployeeId()));
            }
        }
    }

    @Override
    public String getPromptText() {
        return "员工服务记录列表界面";
    }
}
