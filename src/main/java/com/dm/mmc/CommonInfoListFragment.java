/*
 * Base for record info screens: it remembers whether any edit was made, so going back asks for
 * confirmation only after a change, and it holds the operation, ADD unless a constructor passes
 * another one.
 */
package com.dm.mmc;

import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public abstract class CommonInfoListFragment extends CommonListFragment {
    protected boolean changed = false;
    protected InfoOperate operate = InfoOperate.ADD;

    public CommonInfoListFragment(CommonListActivity activity) {
        super(activity);
    }

    public CommonInfoListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        super(activity, handler);
    }

    public CommonInfoListFragment(CommonListActivity activity, RefreshRequestHandler refreshRequestHandler,
                                  InfoOperate commonOperate) {
        super(activity, refreshRequestHandler);
        operate = commonOperate;
    }

    public CommonInfoListFragment(CommonListActivity activity, InfoOperate operate) {
        super(activity);
        this.operate = operate;
    }

    @Override
    public boolean isBackConfirm() {
        return changed;
    }

    /**
     * Works as a one-way latch: once changed is true, later calls cannot set it back to false.
     */
    protected void setChanged(boolean changed) {
        if (!this.changed) {
            this.changed = changed;
        }
    }

    @Override
    public String getBackConfirmPromt() {
        return "您要放弃所做的修改直接返回吗？";
    }
}
