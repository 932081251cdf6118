/*
 * Shows a list of AuditEmployee entries supplied by the caller without any fetch, and opens a work
 * summary for the tapped employee under the same criteria.
 */
package com.dm.mmc;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.entity.statistics.AuditEmployee;

import java.util.List;

/**
 * 员工服务详情列表
 */
public class EmployeeServerSingleListFragment extends CommonListFragment {

    private final List<AuditEmployee> auditEmployees;
    private final String criteria;

    public EmployeeServerSingleListFragment(CommonListActivity mActivity, List<AuditEmployee> auditEmployees, String criteria) {
        super(mActivity);
        this.auditEmployees = auditEmployees;
        this.criteria = criteria;
    }

    @Override
    public void fillListView(List<ListItem> rootLists) {
        // initItemDescription runs on the caller's objects each time the list is filled.
        for (AuditEmployee auditEmployee : auditEmployees) {
            auditEmployee.initItemDescription();
            rootLists.add(auditEmployee);
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof AuditEmployee) {
            AuditEmployee employee = (AuditEmployee) item;
            // The tapped employee object itself is handed on, together with the criteria given to
            // this fragment.
            mActivity.enter(new EmployeeWorkSummaryListFragment(mActivity, criteria, employee));
        }
    }

    @Override
    public String getPromptText() {
        return "员工服务详情列表";
    }
}
