/*
 * On a successful pay method save, stores the chosen index in MemCache, then posts a delayed
 * message so the fragment's handler rewrites the pay-method description from it.
 */
package com.dm.mmc.boss;

import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.cache.MemCache;

class PayMethodSaveTask extends ApiResponseIAsyncPostTask {

    final int method;
    final BossSettingFragment fragment;

    PayMethodSaveTask(final BossSettingFragment fragment, final int method) {
        this.fragment = fragment;
        this.method = method;
    }

    @Override
    public boolean onSuccess() {
        MemCache.customer_pay_method = this.method;
        fragment.flushCustomerPayRatio.sendEmptyMessageDelayed(0, 100);
        return true;
    }

}
