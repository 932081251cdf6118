/*
 * Fetches income records for the selected date range, adds them up per service employee and shows
 * one line of totals per employee, with a grand total as the last line. The request is sent from
 * the constructor. The parsed response is kept in a field of the request task and read by its
 * success and failure callbacks. On success the records are summed into a map keyed by employee
 * id, with a total under the key -1, and the list is redrawn.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mms.entity.EmployeeInCome;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmployeeIncomeLogListFragment extends CommonListFragment {

    /**
     * Running sums for one employee or for the grand total; every counter starts at zero and grows
     * by one record at a time.
     */
    public static class EmployeeIncomeEntity {
        String shopName;
        String employeeNo;
        String employeeName;
        float count;
        float hours;
        float realMoney;
        float realPay;
        float deduct;

        public EmployeeIncomeEntity(String shopName, String employeeNo, String employeeName) {
            this.shopName = shopName;
            this.employeeNo = employeeNo;
            this.employeeName = employeeName;
            this.count = 0;
            this.hours = 0;
            this.realMoney = 0;
            this.realPay = 0;
            this.deduct = 0;
        }

        public String getItem() {
            StringBuilder sb = new StringBuilder();
            if (!Fusion.isEmpty(this.employeeNo))
                sb.append(this.employeeNo + "号");
            sb.append(this.employeeName)
                    .append("，服务次数")
                    .append(MMCUtil.getFloatToStr(this.count))
                    .append("次")
                    .append("，服务钟数")
                    .append(MMCUtil.getFloatToStr(this.hours))
                    .append("钟")
                    .append("，创收")
                    .append(MMCUtil.getFloatToStr(realPay))
                    .append("元")
                    .append("，创收本金")
                    .append(MMCUtil.getFloatToStr(realMoney))
                    .append("元")
                    .append("，创收赠金")
                    .append(MMCUtil.getFloatToStr(realPay - realMoney))
                    .append("元");
            // The rate is deduct over real money in percent and is 0 when either is not positive,
            // e.g. deduct 30 over realMoney 200 gives 15.0. It is appended as a plain float, not
            // through getFloatToStr.
            float percent = (this.deduct <= 0 || this.realMoney <= 0) ? 0.0f : (this.deduct / this.realMoney) * 100.0f;
            sb.append("，创收率")
                    .append(percent)
                    .append("%");
            return sb.toString();
        }
    }

    /**
     * Maps employee id to sums, with -1 reserved for the grand total.
     */
    private Map<Integer, EmployeeIncomeEntity> incomeEntityMap = new HashMap<>();

    public EmployeeIncomeLogListFragment(CommonListActivity mActivity) {
        super(mActivity);
        syncItems();
    }

    @Override
    public void fillListView(List<com.elvator.common.ListItem> listModel) {
        EmployeeIncomeEntity total = null;
        // Employee rows follow HashMap iteration order, which is not tied to when records arrive.
        for (Integer id : incomeEntityMap.keySet()) {
            if (id == null)
                continue;
            EmployeeIncomeEntity entity = incomeEntityMap.get(id);
            if (entity == null)
                continue;
            // The total is held back so it is always added after every employee row.
            if (id == -1) {
                total = entity;
                continue;
            }
            // The current list size is used as the item's index.
            listModel.add(new MmcListItem(listModel.size(), entity.getItem()));
        }
        if (total != null)
            listModel.add(new MmcListItem(listModel.size(), total.getItem()));
    }

    private void resetData(List<EmployeeInCome> inComeList) {
        EmployeeIncomeEntity total = new EmployeeIncomeEntity("", "", "总计");
        for (EmployeeInCome income : inComeList) {
            // Records without a service employee are left out of both the employee sums and the
            // total.
            if (income.getServiceEmployee() == null)
                continue;
            int id = income.getServiceEmployee().getId();
            EmployeeIncomeEntity entity = null;
            if (incomeEntityMap.containsKey(id)) {
                entity = incomeEntityMap.get(id);
            }

            if (entity == null) {
                // Each new entity takes the current store's shop name, so all rows share one shop.
                entity = new EmployeeIncomeEntity(AsyncMemCacheUtils.getCurrentStore().getShopName(),
                        income.getServiceEmployee().getSn(), income.getServiceEmployee().getName());
            }

            entity.hours += income.getHours();
            entity.count += income.getServiceCount();
            entity.deduct += income.getFixDeduct();
            entity.realPay += income.getRealPay();
            entity.realMoney += income.getRealMoney();

            // The total adds the same five values as the employee entry, so it matches the sum of
            // all rows.
            total.hours += income.getHours();
            total.count += income.getServiceCount();
            total.deduct += income.getFixDeduct();
            total.realPay += income.getRealPay();
            total.realMoney += income.getRealMoney();

            incomeEntityMap.put(id, entity);
        }
        //键-1存放总计
        incomeEntityMap.put(-1, total);
        refreshListView();
    }

    private void syncItems() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "获取服务列表");
        // The range is read from P3A4DateListFragment's start and end times and sent as
        // millisecond headers.
        postDialog.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
        postDialog.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
        postDialog.request(MMCUtil.getUrl("api/query/queryworksummarylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<EmployeeInCome> response = null;

            @Override
            public boolean onSuccess() {
                // Runs after handleResponse has set the response field.
                resetData(response.getItems());
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // When the server sent a result message, it is shown and the failure counts as
                    // handled.
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                } finally {
                    // The finally block leaves this screen on every failure, whether or not a
                    // message was shown.
                    mActivity.back();
                }
                return false;
            }

            @Override
            public int handleResponse(String result) {
                try {
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<EmployeeInCome>>() {
                    });
                    if (response != null) {
                        // The server's code decides whether onSuccess or onFail is called.
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both parse errors and a null parse result are reported as HANDLE_EXCEPTION.
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "员工创收记录统计";
    }
}
