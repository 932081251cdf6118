package com.dm.ui.activity;

import com.dm.mmc.DefaultIAsyncPostTask;
import com.dm.mms.entity.BeanListItem;

/**
 * Callback for the points-reset post. Success and failure both leave this screen through back().
 */
class DMFragmentActivity$13$1 extends DefaultIAsyncPostTask {
    final DMFragmentActivity$13 outerFragment;

    DMFragmentActivity$13$1(final DMFragmentActivity$13 outerFragment, BeanListItem originItem, String successPrompt) {
        super(originItem, successPrompt);
        this.outerFragment = outerFragment;
    }

    @Override
    public void onUpdate() {
        outerFragment.mActivity.back();
    }

    @Override
    public boolean onFail() {
        // The default failure handling runs first, and its result is still returned after leaving.
        boolean result = super.onFail();
        outerFragment.mActivity.back();
        return result;
    }
}
