/*
 * Employee recovery helper: lists invalid employees using getCriteria(), restores one by id, and
 * after a successful restore saves null as the cached employee list.
 */
package com.dm.mmc.recovery.helper;

import android.app.Activity;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.recovery.DataRecoveryHelper;
import com.dm.mms.entity.Employee;

public class DataRecoveryEmployeeHelper extends DataRecoveryHelper<Employee> {

    protected DataRecoveryEmployeeHelper(Activity context) {
        super(context);
    }

    @Override
    public void requestInvalidData() {
        // This helper is passed as the callback for the request.
        apiInstance.listInvalidEmployee(getCriteria(), this);
    }

    @Override
    public void recoveryItem(int id) {
        apiInstance.recoveryEmployee(id, this);
    }

    @Override
    public void onRecoverySuccess() {
        PreferenceCache.saveEmployeeList(null);
    }

    @Override
    public int getHelperId() {
        return R.string.data_recovery_employee;
    }

}
