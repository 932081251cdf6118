/*
 * Lists the per-shop rows of one employee, handed over by the employee statistics screen, without
 * sending any request.
 */
package com.dm.mmc;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.entity.statistics.AuditEmployee;

import java.util.List;

/**
 * 单个店员信息列表页面
 */
public class StatEmployeeSignleListFragment extends CommonListFragment {

    private List<AuditEmployee> auditEmployees = null;
    private boolean month;

    public StatEmployeeSignleListFragment(CommonListActivity activity, List<AuditEmployee> employees,
                                          boolean month) {
        super(activity);
        auditEmployees = employees;
        this.month = month;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The rows are the same objects held in the parent row's maps. initItem formats each one
        // for month or range mode on every render.
        for (AuditEmployee item : auditEmployees) {
            item.initItem(month);
            listModel.add(item);
        }
    }

    @Override
    public String getPromptText() {
        return "员工流量统计界面";
    }
}
