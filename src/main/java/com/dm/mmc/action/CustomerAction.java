/*
 * Abstract base for customer operations. It holds the target customer and an optional refresh
 * handler. Callers set the customer, then call doAction with the hosting activity.
 */
package com.dm.mmc.action;

import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.entity.Customer;

/**
 * Customer操作的容器类
 */
public abstract class CustomerAction {
	/**
	 * Null until setCustomer is called, and subclasses read it in doAction.
	 */
	protected Customer customer = null;
	protected CommonListFragment.RefreshRequestHandler handler;
	
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	
	public CustomerAction(CommonListFragment.RefreshRequestHandler handler) {
		this.handler = handler;
	}
	
	public CustomerAction() {
		this(null);
	}
	
	public abstract void doAction(final CommonListActivity mActivity);
}
