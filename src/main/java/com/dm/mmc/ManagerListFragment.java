/*
 * Base for list pages that run either as a management page or as a selection page; the constructor
 * used sets operate to MANAGER when no handler is given and to SELECT when one is, for subclasses
 * to check.
 */
package com.dm.mmc;

import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public abstract class ManagerListFragment extends CommonListFragment {

	protected ActionOperate operate = null;
	
	/**
	 * @category 管理页面
	 */
	public ManagerListFragment(CommonListActivity mActivity) {
		super(mActivity);
		operate = ActionOperate.MANAGER;
	}

	/**
	 * @category 选择页面
	 */
	public ManagerListFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
		super(mActivity, handler);
		operate = ActionOperate.SELECT;
	}
	
	@Override
	public CommonListActivity getActivity() {
		return super.getActivity();
	}

}
