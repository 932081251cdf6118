package com.dm.ui.activity;

import com.dm.common.AsyncMemCacheUtils;

/**
 * Opens the sell-deduct query once the employee list has synced. A failed sync does nothing.
 */
class DMFragmentActivity$21$1 implements AsyncMemCacheUtils.AsyncPostCallback {
    final DMFragmentActivity$21 outerFragment;

    DMFragmentActivity$21$1(final DMFragmentActivity$21 outerFragment) {
        this.outerFragment = outerFragment;
    }

    @Override
    public void asyncSuccess(Object... params) {
        outerFragment.outerActivity.enterQuerySellDeduct();
    }

    @Override
    public void asyncFailed(Object... params) {

    }
}
