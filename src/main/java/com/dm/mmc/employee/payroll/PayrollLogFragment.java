/*
 * Lists one employee's pay records for one month and lets each record be edited or deleted. The
 * first fillListView call, made while no logs are cached, starts the query and adds nothing to the
 * list. syncSuccess then stores the records and refreshes, so the next fill copies them in.
 * Editing opens the pay screen on the record. A successful edit or delete clears the cache, so the
 * list is queried again. An empty result shows a prompt and leaves this screen.
 */
package com.dm.mmc.employee.payroll;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.employee.payroll.entity.PayrollLog;
import com.dm.mmc.employee.payroll.impl.PayrollImpl;
import com.dm.mmc.util.DataSelector;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;

import java.util.List;

public class PayrollLogFragment extends CommonListFragment implements ApiCallback<DataResponse<List<PayrollLog>>> {
    private final int month;
    private final Integer employeeId;
    /**
     * Cached query result; null means the next fill must ask the server, so setting it back to
     * null forces a reload.
     */
    List<PayrollLog> logs;
    private final PayrollImpl apiInstance;

    public PayrollLogFragment(CommonListActivity mActivity, int month, Integer employeeId) {
        super(mActivity);
        this.month = month;
        this.employeeId = employeeId;
        apiInstance = PayrollImpl.newInstance(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if(logs == null) {
            apiInstance.listLog(month, employeeId, this);
        } else {
            listModel.addAll(logs);
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if(listItem instanceof PayrollLog) {
            final PayrollLog log = (PayrollLog) listItem;
            // The selector offers two string resources; any Integer choice other than update is
            // treated as delete.
            DataSelector.enter(mActivity, new Integer[]{R.string.update, R.string.delete}, object -> {
                // back() closes the selector before the chosen screen or dialog opens.
                mActivity.back();
                if(object instanceof Integer) {
                    if((Integer)object == R.string.update) {
                        doUpdateLog(log);
                    } else {
                        doDeleteLog(log);
                    }
                }
            }, mActivity::getString);
        }
    }

    private void doUpdateLog(PayrollLog log) {
        mActivity.enter(new PayrollPayFragment(mActivity, log, object -> {
            mActivity.back();
            this.logs = null;
            refreshListView();
        }));
    }

    private void doDeleteLog(PayrollLog log) {
        ConfirmDialog.open(mActivity, "确定要删除该发放记录吗？", result -> {
            if(!result) return;
            apiInstance.delete(log.getId(), new DefaultApiCallback<ApiResponse>() {
                @Override
                public void syncSuccess(ApiResponse result) {
                    // On a failure code the server's result text is shown instead, and the list
                    // stays as it is.
                    MMCUtil.syncForcePrompt(result.getCode() == IResponseCode.RC_OK ? "删除成功！" : result.getResult());
                    if(result.getCode() == IResponseCode.RC_OK) {
                        logs = null;
                        refreshListView();
                    }
                }
            });
        });
    }

    @Override
    public void syncSuccess() { }

    @Override
    public void syncSuccess(DataResponse<List<PayrollLog>> result) {
        // With no records there is nothing to show, so the screen returns to the previous one
        // instead of showing an empty list.
        if(Fusion.isEmpty(result.getObject())) {
            MMCUtil.syncForcePrompt("没有查询到记录");
            mActivity.back();
            return;
        }
        this.logs = result.getObject();
        refreshListView();
    }

}
