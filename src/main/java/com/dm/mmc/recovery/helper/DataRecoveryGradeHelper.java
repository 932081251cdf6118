/*
 * Customer-grade recovery helper: lists invalid grades by the current criteria and restores one by
 * id. A successful restore drops both the cached grade list and the service-related cache.
 */
package com.dm.mmc.recovery.helper;

import android.app.Activity;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.recovery.DataRecoveryHelper;
import com.dm.mms.entity.CustomerGrade;

public class DataRecoveryGradeHelper extends DataRecoveryHelper<CustomerGrade> {

    protected DataRecoveryGradeHelper(Activity context) {
        super(context);
    }

    @Override
    public void requestInvalidData() {
        apiInstance.listInvalidGrade(criteria, this);
    }

    @Override
    public void recoveryItem(int id) {
        apiInstance.recoveryGrade(id, this);
    }

    @Override
    public void onRecoverySuccess() {
        // Both caches are cleared here, while the service helper clears only the service-related
        // one.
        PreferenceCache.saveCustomerGradeList(null);
        PreferenceCache.clearServiceRelated();
    }

    @Override
    public int getHelperId() {
        return R.string.data_recovery_grade;
    }


}
