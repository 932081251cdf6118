/*
 * Shows per-employee service statistics for the date range chosen in P3A4DateListFragment.
 * fillListView runs in stages: if the employee cache is empty it syncs employees and lists
 * nothing; if statistics are not loaded it posts a query; otherwise it lists the loaded rows. The
 * query's success handler merges records per employee through getAuditEmployeeList, then calls
 * refreshListView, which fills the list again. Each merged row keeps its source records, so a tap
 * opens either one summary or a per-shop list.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.statistics.AuditEmployee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmployeServerListFragment extends CommonListFragment {
    /**
     * Null until a query succeeds; after success it holds at least one merged row, because an
     * empty result goes back instead.
     */
    private List<AuditEmployee> auditEmployees = null;
    private String criteria;

    public EmployeServerListFragment(CommonListActivity parent, String criteria) {
        super(parent);
        this.criteria = criteria;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        //如果员工信息本地不存在，则需要从服务器上获得
        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
            // Lists nothing on this pass; statistics are not requested until the cache holds
            // employees.
            MMCUtil.syncEmployeeList(this);
            return;
        }

        if(auditEmployees == null) {
            doReferListView();
            return;
        }

        for(AuditEmployee e : auditEmployees) {
            e.initItemDescription();
            listModel.add(e);
        }


    }


    private void doReferListView() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取员工列表");
        // The query range comes from the static start and end times kept by P3A4DateListFragment,
        // sent as epoch-millisecond strings.
        dialog.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
        dialog.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));

        // Sent only in special mode.
        if(MemCache.isSpecialMode())
            dialog.setHeader("liliang", String.valueOf(1));

        dialog.request(MMCUtil.getUrl("api/query/queryallemployeelist.do"),new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<AuditEmployee> response = null;

            @Override
            public int handleResponse(String str) {
                try{
                    Log.d("employeesss query response:" + str);
                    response = JSON.parseObject(str, new TypeReference<QueryResponse<AuditEmployee>>(){});
                    if(response != null) return response.getCode();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                // Merges the raw records, then either redraws the list with them or leaves the
                // screen when nothing remains.
                auditEmployees = getAuditEmployeeList(response.getItems());
                if(!Fusion.isEmpty(auditEmployees)) {
                    refreshListView();
                } else {
                    mActivity.back();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                // The finally clause makes every failure path leave the screen, including the
                // early return true.
                try {
                    //错误提示
                    if (MMCUtil.isListEmptyCode(response))
                        response.setResult("没有相关的服务记录");
                    // A failed parse leaves response null, so it is checked before the message is
                    // read.
                    if(response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                } finally {
                    mActivity.back();
                }
            }
        });
    }

    /**
     * Groups raw records by employee, using refId when it is non-zero and employeeId otherwise,
     * then builds one aggregate per group with summed counts, hours and deduct salary. For
     * example, records (employeeId 5, refId 0, shop A) and (employeeId 9, refId 5, shop B) share
     * key 5 and yield one row whose shop names read "， A， B". The row's name and ids come from the
     * group's first record. Groups come from a HashMap, so row order is not defined.
     */
    public List<AuditEmployee> getAuditEmployeeList(List<AuditEmployee> auditEmployees) {
        List<AuditEmployee> employees = new ArrayList<>();
        Map<Integer, List<AuditEmployee>> mapAudits = new HashMap<>();

        for (AuditEmployee auditEmployee : auditEmployees) {
            // Same key rule as onDataItemClicked, which must match for the tap lookup to find the
            // group.
            int empId = auditEmployee.getRefId() == 0 ? auditEmployee.getEmployeeId() : auditEmployee.getRefId();
            List<AuditEmployee> group = mapAudits.get(empId);
            if (group == null) {
                group = new ArrayList<>();
                group.add(auditEmployee);
                mapAudits.put(empId, group);
            } else {
                group.add(auditEmployee);
            }
        }

        Set<Integer> keys = mapAudits.keySet();
        for (int key : keys) {
            List<AuditEmployee> auditEmployeesTemp = mapAudits.get(key);
            AuditEmployee auditEmployee = new AuditEmployee();
            float appointCount = 0;
            float queueCount = 0;
            float appointHour = 0;
            float queueHour = 0;
            float deductSalary = 0;
            float conditionCount = 0;
            float conditionHour = 0;
            float tempCount = 0;
            float tempHour = 0;
            float addCount = 0;
            float addHour = 0;
            float addWorkCount = 0;
            float addWorkHour = 0;

            StringBuilder shopNamesBuilder = new StringBuilder();
            List<AuditEmployee> list = new ArrayList<>();

            if (!Fusion.isEmpty(auditEmployeesTemp)) {
                for (AuditEmployee em : auditEmployeesTemp) {
                    appointCount += em.getAppointCount();
                    queueCount += em.getQueueCount();
                    deductSalary += em.getDeductSalary();
                    // Each name gets a leading separator, so the joined text always begins with
                    // one.
                    shopNamesBuilder.append("， ").append(em.getShopName());
                    appointHour += em.getAppointHour();
                    queueHour += em.getQueueHour();
                    conditionCount += em.getConditionCount();
                    conditionHour += em.getConditionHour();
                    tempCount += em.getTempCount();
                    tempHour += em.getTempHour();
                    addCount += em.getAddCount();
                    addHour += em.getAddHour();
                    addWorkCount += em.getAddWorkCount();
                    addWorkHour += em.getAddWorkHour();

                    // Prefer the employee name known to the current shop
                    String name = getCurrentShopEmployeeName(em.getRefId() == 0 ? em.getEmployeeId() : em.getRefId());
                    // Falls back to the name carried in the record when the current shop list has
                    // no match.
                    if(name == null) name = em.getName();
                    em.setItem(name);

                    list.add(em);
                }
            }
            // Safe to index: each group is created holding its first record, so list is never
            // empty here.
            auditEmployee.setItem(list.get(0).getItem());
            auditEmployee.setName(list.get(0).getItem());
            auditEmployee.setEmployeeId(list.get(0).getEmployeeId());
            auditEmployee.setRefId(list.get(0).getRefId());
            auditEmployee.setAppointCount(appointCount);
            auditEmployee.setQueueCount(queueCount);
            auditEmployee.setQueueHour(queueHour);
            auditEmployee.setAppointHour(appointHour);
            auditEmployee.setDeductSalary(deductSalary);
            auditEmployee.setShopName(shopNamesBuilder.toString());
            auditEmployee.setConditionCount(conditionCount);
            auditEmployee.setConditionHour(conditionHour);
            auditEmployee.setTempCount(tempCount);
            auditEmployee.setTempHour(tempHour);
            auditEmployee.setAddHour(addHour);
            auditEmployee.setAddCount(addCount);
            auditEmployee.setAddWorkCount(addWorkCount);
            auditEmployee.setAddWorkHour(addWorkHour);

            // Stored under the group key as a string; onDataItemClicked recomputes the same key
            // from the ids copied above.
            auditEmployee.getMaps().put(String.valueOf(key), list);

            employees.add(auditEmployee);
        }


        return employees;
    }

    /**
     * Linear search matching the cached employees' refId against the given id; returns null when
     * none matches.
     */
    public static String getCurrentShopEmployeeName(final int employeeId) {
        for (Employee employee : PreferenceCache.getEmployeeList()) {
            if (employee.getRefId() == employeeId) {
                return employee.getItem();
            }
        }
        return null;
    }

    /**
     * Only starts a sync when the cache is empty; it returns nothing itself.
     */
    public static void getCurrentShopEmployee(CommonListFragment fragment) {
        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
            MMCUtil.syncEmployeeList(fragment);
        }
    }

    @Override
    public void onDataItemClicked(ListItem li) {
        // Every data row comes from fillListView's AuditEmployee list, so the cast holds.
        AuditEmployee employee = (AuditEmployee) li;

        int key = employee.getRefId() == 0 ? employee.getEmployeeId() : employee.getRefId();
        List<AuditEmployee> list = employee.getMaps().get(String.valueOf(key));
        // A single record opens its work summary directly; several records open the per-shop list;
        // a missing group does nothing.
        if (list != null && list.size() == 1) {
            mActivity.enter(new EmployeeWorkSummaryListFragment(mActivity, criteria, list.get(0)));
        } else if (list != null && list.size() > 1) {
            mActivity.enter(new EmployeeServerSingleListFragment(mActivity, list, criteria));
        }
    }
    @Override
    public String getPromptText() {
        // Prompt naming this screen as employee statistics.
        return "员工统计界面";
    }
}
