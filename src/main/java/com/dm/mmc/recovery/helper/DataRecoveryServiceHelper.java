/*
 * Service recovery helper: lists invalid services by the current criteria and restores one by id,
 * passing itself as the callback. After a restore it clears the service-related cache, the same
 * call the grade helper makes.
 */
package com.dm.mmc.recovery.helper;

import android.app.Activity;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.recovery.DataRecoveryHelper;
import com.dm.mms.entity.Service;

public class DataRecoveryServiceHelper extends DataRecoveryHelper<Service> {

    protected DataRecoveryServiceHelper(Activity context) {
        super(context);
    }

    @Override
    public void requestInvalidData() {
        apiInstance.listInvalidService(criteria, this);
    }

    @Override
    public void recoveryItem(int id) {
        apiInstance.recoveryService(id, this);
    }

    @Override
    public void onRecoverySuccess() {
        PreferenceCache.clearServiceRelated();
    }

    @Override
    public int getHelperId() {
        return R.string.data_recovery_service;
    }

}
