/*
 * Payment recovery helper: lists invalid payments by the current criteria and restores one by id,
 * passing itself as the callback for both calls. After a restore it saves null as the cached
 * payment list.
 */
package com.dm.mmc.recovery.helper;

import android.app.Activity;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.recovery.DataRecoveryHelper;
import com.dm.mms.entity.Payment;

public class DataRecoveryPaymentHelper extends DataRecoveryHelper<Payment> {

    protected DataRecoveryPaymentHelper(Activity context) {
        super(context);
    }

    @Override
    public void requestInvalidData() {
        apiInstance.listInvalidPayment(criteria, this);
    }

    @Override
    public void recoveryItem(int id) {
        apiInstance.recoveryPayment(id, this);
    }

    @Override
    public void onRecoverySuccess() {
        PreferenceCache.savePaymentList(null);
    }

    @Override
    public int getHelperId() {
        return R.string.data_recovery_payment;
    }

}
