/*
 * Shows employee traffic and salary statistics for either a month or a start to end range.
 * fillListView first needs the cached employee list, then requests the audit once. On success,
 * getEmployeeServiceList keeps the first server row unchanged and merges the remaining rows per
 * employee, keyed by refId, or by employeeId when refId is 0. Each merged row sums every numeric
 * field, and its maps holds the per-shop source rows under that key. Clicking a merged row that
 * covers more than one shop opens StatEmployeeSignleListFragment with those rows.
 */
package com.dm.mmc;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.statistics.AuditEmployee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 员工流量查询统计列表界面
 */
public class StatEmployeeListFragment extends CommonListFragment {

    /**
     * Holds the merged rows, not the raw response. It stays null until the request succeeds.
     */
    private List<AuditEmployee> auditEmployees = null;
    private final long start;
    private final long end;
    private final String month;
    private final boolean isMonth;

    public StatEmployeeListFragment(CommonListActivity activity, String month, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;

        this.month = month;
        // Names later looked up through getCurrentShopEmployeeName during merging come from this
        // call.
        EmployeServerListFragment.getCurrentShopEmployee(this);

        // An empty month counts as not monthly here, and syncAuditEmployees then sends start and
        // end instead of a month header.
        isMonth = !Fusion.isEmpty(month);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Without cached employees, this pass starts an employee sync and adds no rows.
        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
            MMCUtil.syncEmployeeList(this);
        } else {
            if (auditEmployees == null) {
                syncAuditEmployees();
            } else {
                for (AuditEmployee item : auditEmployees) {
                    // Each row is formatted for month or range mode before it is added.
                    item.initItem(isMonth);
                    listModel.add(item);
                }
            }
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        AuditEmployee employee = (AuditEmployee) item;
        // Index 0 is the server's first row, which merging left unchanged, so clicks on it do
        // nothing.
        if (getListModel().indexOf(item) == 0) {
            // 第一行不响应
            return;
        }

        // The key rule matches getEmployeeServiceList: refId when it is non-zero, otherwise
        // employeeId. maps stores that key as a string.
        int id = employee.getRefId() == 0 ? employee.getEmployeeId() : employee.getRefId();
        // Only merged rows carry their per-shop list under this key. Any other row gets null and
        // the click is ignored.
        List<AuditEmployee> employees = employee.getMaps().get(String.valueOf(id));
        if (employees == null) {
            return;
        }

        int count = employees.size();
        // With a single shop, the merged row already shows everything, so no detail screen opens.
        if (count == 1) {
            return;
        }
        if (count > 1) {
            mActivity.enter(new StatEmployeeSignleListFragment(mActivity, employees, isMonth));
        }
    }


    /**
     * 同步获取员工流量统计数据
     */
    private void syncAuditEmployees() {
        MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "获取统计数据");
        // Month takes precedence, and start and end are sent only when month is null or empty.
        if (isMonth) {
            asyncPostDialog.setHeader("month", month);
        } else {
            asyncPostDialog.setHeader("start", String.valueOf(start));
            asyncPostDialog.setHeader("end", String.valueOf(end));
        }

        // In special mode an extra header with value "1" is added to the request.
        if (MemCache.isSpecialMode()) {
            asyncPostDialog.setHeader("liliang", String.valueOf(1));
        }

        asyncPostDialog.request(MMCUtil.getUrl("api/audit2/queryemployeeaudit.do"), new
                AsyncPostDialog.IAsyncPostTask() {
                    QueryResponse<AuditEmployee> response = null;

                    @Override
                    public boolean onSuccess() {
                        // The raw items are merged before being stored, so later renders show one
                        // row per employee.
                        auditEmployees = getEmployeeServiceList(response.getItems());
                        refreshListView();
                        return true;
                    }

                    @Override
                    public boolean onFail() {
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
                    public int handleResponse(String content) {
                        try {
                            // The full response body is written to the debug log before parsing.
                            Log.d("DM_DEBUG", content);
                            response = JSON.parseObject(content,
                                    new TypeReference<QueryResponse<AuditEmployee>>() {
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
     * 给合并关联用户的流量工资信息
     */
    public List<AuditEmployee> getEmployeeServiceList(List<AuditEmployee> list) {
        // Requires a list with at least one element. The first element is copied unmerged and
        // keeps index 0.
        final List<AuditEmployee> mList = new ArrayList<>();
        mList.add(list.get(0));

        // Groups rows by employee. For example, a row with refId 0 and employeeId 7 and a row with
        // refId 7 both fall under key 7.
        final HashMap<Integer, List<AuditEmployee>> mHashMap = new HashMap<>();
        final int listSize = list.size();
        for (int i = 1; i < listSize; i++) {
            final AuditEmployee audit = list.get(i);
            final int id = audit.getRefId() == 0 ? audit.getEmployeeId() : audit.getRefId();
            if (mHashMap.get(id) == null) {
                List<AuditEmployee> nList = new ArrayList<>();
                nList.add(audit);
                mHashMap.put(id, nList);
            } else {
                mHashMap.get(id).add(audit);
            }
        }
        // 将多个分店的同一用户数据进行合并
        boolean isEmpty;
        // HashMap order means the merged rows after the first have no defined order.
        for (Integer integer : mHashMap.keySet()) {
            float addCount = 0F, addHour = 0F, addWorkCount = 0F, addWorkHour = 0F, appointCount =
                    0F, queueCount = 0F, condCount = 0F, condHour = 0F, tempCount = 0F, tempHour =
                    0F, deductSalary = 0F, cardDeductSalary = 0F, chargeDeductSalary =
                    0F, appointHour = 0F, queueHour = 0F, addSalary = 0F, minusSalary =
                    0F, baseSalary = 0F, totalSalary = 0F, loan = 0F, sale = 0F, sellDeductSalary =
                    0F;
            final List<AuditEmployee> aus = mHashMap.get(integer);
            final List<AuditEmployee> auList = new ArrayList<>();
            isEmpty = Fusion.isEmpty(aus);
            final StringBuilder sb = new StringBuilder();
            if (!isEmpty) {
                for (AuditEmployee au : aus) {
                    addCount += au.getAddCount();
                    addHour += au.getAddHour();
                    addWorkCount += au.getAddWorkCount();
                    addWorkHour += au.getAddWorkHour();

                    appointCount += au.getAppointCount();
                    queueCount += au.getQueueCount();
                    condCount += au.getConditionCount();
                    condHour += au.getConditionHour();
                    tempCount += au.getTempCount();
                    tempHour += au.getTempHour();
                    deductSalary += au.getDeductSalary();
                    cardDeductSalary += au.getCardDeductSalary();
                    chargeDeductSalary += au.getChargeDeductSalary();
                    appointHour += au.getAppointHour();
                    queueHour += au.getQueueHour();

                    addSalary += au.getAddSalary();
                    minusSalary += au.getMinusSalary();
                    baseSalary += au.getBaseSalary();
                    totalSalary += au.getTotalSalary();

                    loan += au.getLoan();
                    sale += au.getSale();
                    sellDeductSalary += au.getSellDeductSalary();

                    // Each shop name is added with a leading separator, giving text such as
                    // "，A，B".
                    sb.append("，").append(au.getShopName());
                    // Each per-shop row gets its display name from the current-shop employee
                    // lookup. It falls back to the server-sent name when the lookup returns null.
                    String name = EmployeServerListFragment.getCurrentShopEmployeeName(au.getRefId()
                            == 0 ? au.getEmployeeId() : au.getRefId());
                    if (name == null) {
                        name = au.getName();
                    }
                    au.setItem(name);
                    auList.add(au);
                }
            }

            // Splitting "，A" gives an empty string plus "A", so length 2 means one shop. "，A，B"
            // gives 3 parts, so more than one shop collapses to "，所有分店".
            final String[] s = sb.toString().split("，");
            String shopName = sb.toString();
            if (s.length > 2) {
                shopName = "，所有分店";
            }
            final AuditEmployee av = new AuditEmployee();
            // auList is non-empty because every group is created with one row. The merged identity
            // comes from its first row.
            av.setEmployeeId(auList.get(0).getEmployeeId());
            av.setRefId(auList.get(0).getRefId());
            av.setBaseSalary(baseSalary);

            av.setTotalSalary(totalSalary);
            av.setChargeDeductSalary(chargeDeductSalary);

            // The merged row's name is the display name resolved above, not the raw server name.
            av.setItem(auList.get(0).getItem());
            av.setName(auList.get(0).getItem());
            av.setAppointCount(appointCount);
            av.setQueueCount(queueCount);
            av.setQueueHour(queueHour);
            av.setAppointHour(appointHour);
            av.setAddSalary(addSalary);
            av.setMinusSalary(minusSalary);
            av.setDeductSalary(deductSalary);
            av.setCardDeductSalary(cardDeductSalary);
            av.setShopName(shopName);
            av.setConditionCount(condCount);
            av.setConditionHour(condHour);
            av.setTempCount(tempCount);
            av.setTempHour(tempHour);
            av.setLoan(loan);
            av.setSale(sale);
            av.setSellDeductSalary(sellDeductSalary);

            av.setAddCount(addCount);
            av.setAddHour(addHour);
            av.setAddWorkCount(addWorkCount);
            av.setAddWorkHour(addWorkHour);

            // 用于区分总流量与单店信息
            av.getMaps().put(String.valueOf(integer), auList);

            // Each merged employee row is appended after the unmerged first row.
            mList.add(av);
        }
        return mList;
    }

    @Override
    public String getPromptText() {
        return "员工流量统计界面";
    }
}
