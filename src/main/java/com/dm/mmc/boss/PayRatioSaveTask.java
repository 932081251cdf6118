/*
 * On a successful ratio save, stores the new percentage in MemCache, then posts a delayed message
 * so the fragment's handler rebuilds the pay-method description with it.
 */
package com.dm.mmc.boss;

import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.cache.MemCache;

class PayRatioSaveTask extends ApiResponseIAsyncPostTask {

    final int value;
    final BossSettingFragment fragment;

    PayRatioSaveTask(final BossSettingFragment fragment, final int value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public boolean onSuccess() {
        MemCache.customer_pay_ratio = this.value;
        fragment.flushCustomerPayRatio.sendEmptyMessageDelayed(0, 100);
        return true;
    }

}
