/*
 * Shows each employee's wages for one month and leads to paying them or to viewing the pay
 * records. Wages are fetched through queryWages whenever the cached list is missing or
 * needSyncData is set. Each returned AuditEmployee is tagged with the month and wrapped as a list
 * row. Clicking an employee with nothing left to pay goes straight to the records; otherwise the
 * user chooses between paying and the records. needSyncData is raised before either screen opens,
 * so coming back here reloads the wages.
 */
package com.dm.mmc.employee.payroll;

import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.employee.payroll.impl.PayrollImpl;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.statistics.AuditEmployee;
import com.dm.support.okhttp.inter.ApiCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PayrollManageFragment extends CommonListFragment implements ApiCallback<QueryResponse<AuditEmployee>> {
    /**
     * Choices offered for an employee who still has wages to pay; display() supplies the label
     * shown in the selector.
     */
    private enum WagesOption {
        PAYROLL, LOG;
        String display() {
            switch (this) {
                case PAYROLL:
                    return "发放工资";
                case LOG:
                    return "查看发放日志";
                default:
                    return "";
            }
        }
    }

    private final int month;
    private final PayrollImpl apiInstance;
    /**
     * Set before the pay or log screen opens, so the next fill queries again instead of reusing
     * the cached list.
     */
    private boolean needSyncData = false;
    private List<EmployeeWagesEntity> employeeWagesList;
    public PayrollManageFragment(CommonListActivity mActivity, int month) {
        super(mActivity);
        this.month = month;
        apiInstance = PayrollImpl.newInstance(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if(needSyncData || employeeWagesList == null) {
            // Cleared before the query, so the refresh from syncSuccess fills from the new list
            // rather than querying once more.
            needSyncData = false;
            syncWages();
        } else {
            listModel.addAll(employeeWagesList);
        }
    }

    @Override
    public void syncSuccess(QueryResponse<AuditEmployee> result) {
        // A failure code or an empty item list shows the server's result text and leaves the
        // screen, since there is nothing to pay.
        if(result.getCode() != IResponseCode.RC_OK || Fusion.isEmpty(result.getItems())) {
            MMCUtil.syncForcePrompt(result.getResult());
            mActivity.back();
            return;
        }
        // The same list object is reused across reloads and its old entries are cleared, so an
        // employee never appears twice.
        if(employeeWagesList == null) employeeWagesList = new ArrayList<>(); else employeeWagesList.clear();
        for(AuditEmployee audit : result.getItems()) {
            // The month is set on each record so the row description can print it.
            audit.setMonth(month);
            employeeWagesList.add(new EmployeeWagesEntity(audit));
        }
        refreshListView();
    }

    @Override
    public void syncFailed(String errInfo) {
        // After the default failure handling, the screen closes because it has no data to show.
        ApiCallback.super.syncFailed(errInfo);
        mActivity.back();
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if(listItem instanceof EmployeeWagesEntity) {
            final EmployeeWagesEntity wages = (EmployeeWagesEntity) listItem;
            // An entry with employee id 0 does nothing when clicked.
            if(wages.audit.getEmployeeId() == 0) return;
            // A cent tolerance is used for the float comparison. A pending total below 0.01 counts
            // as fully paid, so only the records open: 0.004 goes to the log, while 0.02 opens the
            // selector.
            if(Math.abs(wages.audit.getTotalSalary()) < 0.01) {
                needSyncData = true;
                checkLog(wages.audit.getEmployeeId());
                return;
            }
            // back() closes the selector first. needSyncData is set after it for either option, so
            // returning from the log or the pay screen reloads the wages.
            DataSelector.enter(mActivity, WagesOption.values(), object -> {
               mActivity.back();
               if(object instanceof WagesOption) {
                   needSyncData = true;
                   final WagesOption option = (WagesOption) object;
                   switch (option) {
                       case LOG:
                           checkLog(wages.audit.getEmployeeId());
                           break;
                       case PAYROLL:
                           payWages(wages);
                           break;
                   }
               }
            }, WagesOption::display);
        }
    }

    public void checkLog(int employeeId) {
        mActivity.enter(new PayrollLogFragment(mActivity, month, employeeId));
    }

    /**
     * Opens the pay screen for this employee; the month passed here becomes the new record's
     * month.
     */
    public void payWages(EmployeeWagesEntity wages) {
        mActivity.enter(new PayrollPayFragment(mActivity, month, wages, object -> {
            // After a successful pay, back() shows the wages list, whose needSyncData flag refetches them.
            mActivity.back();
        }));
    }

    private void syncWages() {
        apiInstance.queryWages(month, this);
    }

    @Override
    public void syncSuccess() { }

    /**
     * Wraps one AuditEmployee as a list row. The month's wages are the pending total plus the paid
     * amount plus the loan, so pending 3000, paid 2000 and loan 500 show 5500.
     */
    protected static class EmployeeWagesEntity extends BeanListItem {
        final AuditEmployee audit;

        EmployeeWagesEntity(final AuditEmployee audit) {
            this.audit = audit;
        }

        @Override
        public String getItem() {
            return getEmployeeName()
                    + "，当月工资：" + _formatYuan(audit.getTotalSalary() + audit.getPaidSalary() + audit.getLoan())
                    + "，已发工资：" + _formatYuan(audit.getPaidSalary())
                    + "，待发工资：" + _formatYuan(audit.getTotalSalary());
        }

        @Override
        public String getDescription() {
            final String shop = audit.getShopName();
            // An empty or missing shop name adds nothing, with no separator after it.
            final StringBuilder stringBuilder = new StringBuilder().append(TextUtils.isEmpty(shop) ? "" : shop + "，").append(_formatMonth(audit.getMonth()))
                    .append("，基础工资：").append(_formatYuan(audit.getBaseSalary()))
                    .append("，预提工资：").append(_formatYuan(audit.getLoan()))
                    .append("，总提成：").append(_formatYuan(getTotalDeduct()))
                    .append("，加项：").append(_formatYuan(audit.getAddSalary()))
                    .append("，减项：").append(_formatYuan(Math.abs(audit.getMinusSalary())));
            return stringBuilder.toString();
        }

        private String getEmployeeName() {
            final StringBuilder employeeName = new StringBuilder().append(audit.getName());
            // An employee whose refId differs from the employee id gets the cross-shop suffix.
            return employeeName.append(audit.getRefId() == audit.getEmployeeId() ? "" : "（跨店）").toString();
        }

        /**
         * The total commission in the description is the sum of these five amounts.
         */
        private float getTotalDeduct() {
            return audit.getCardDeductSalary() + audit.getSale() + audit.getSellDeductSalary()
                    + audit.getDeductSalary() + audit.getChargeDeductSalary();
        }

        private String _formatYuan(float yuan) {
            return MMCUtil.getFloatToStr(yuan) + "元";
        }

        private String _formatMonth(int month) {
            // The month is held as year*100+month, so 202403 splits into 2024 and 3 and prints as
            // 2024年03月.
            return String.format(Locale.CHINA, "%04d年%02d月", month / 100, month % 100);
        }
    }
}
