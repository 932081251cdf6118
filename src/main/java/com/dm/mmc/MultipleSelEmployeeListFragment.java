/*
 * Opens a multi-select screen of employees not yet in a target list and appends the ones the user
 * picks to that list. enterSelEmployee(CommonListFragment) first fills allEmployees, from the
 * preference cache or through a sync callback, and only then enters this fragment. getListItems
 * offers allEmployees minus those whose id is already in dstEmployees. onSelectedFinish adds the
 * picks to dstEmployees, passes that list to the refresh handler and goes back.
 */
package com.dm.mmc;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelEmployeeListFragment extends MultipleSelCommonListFragment {

	private List<Employee> dstEmployees = null;
	private List<Employee> allEmployees = null;

	public MultipleSelEmployeeListFragment(CommonListActivity activity, List<Employee> dstEmployees) {
		super(activity);
		this.dstEmployees = dstEmployees;
	}

	public MultipleSelEmployeeListFragment(CommonListActivity activity, List<Employee> dstEmployees,
			RefreshRequestHandler refreshRequestHandler) {
		super(activity, refreshRequestHandler);
		this.dstEmployees = dstEmployees;
	}

	/**
	 * Must run before the fragment is shown, because getListItems iterates allEmployees and would
	 * meet null otherwise.
	 */
	public void enterSelEmployee(final CommonListFragment commonListFragment) {
		List<Employee> employees = PreferenceCache.getEmployeeList();
		if (employees == null) {
			MMCUtil.syncEmployeeList(commonListFragment, new RefreshRequestHandler() {

				@Override
				public void onRefreshRequest(Object param) {
					allEmployees = (List<Employee>) param;
					enterSelEmployee();
				}
			});
		} else {
			allEmployees = employees;
			enterSelEmployee();
		}
	}

	@Override
	protected List<BeanListItem> getListItems() {
		List<BeanListItem> results = new ArrayList<BeanListItem>();
		// Matches by id, so an employee already in the target list is hidden even if it is a
		// different object.
		for (Employee employee : allEmployees) {
			if (!isEmployeeInQueue(employee)) {
				results.add(employee);
			}
		}
		return results;
	}

	@Override
	protected void onSelectedFinish(List<BeanListItem> itemsSelected) {
		MMCUtil.syncForcePrompt("已添加选中的员工");
		// Appends to the list given to the constructor, so the caller's list changes in place; the
		// handler receives that same list.
		for (BeanListItem selectedItem : itemsSelected) {
			if (selectedItem instanceof Employee) {
				dstEmployees.add((Employee) selectedItem);
			}
		}
		if (handler != null) {
			handler.onRefreshRequest(dstEmployees);
		}
		mActivity.back();
	}

	@Override
	public String getPromptText() {
		return "员工选择界面";
	}

	private boolean isEmployeeInQueue(Employee employee) {
		for (Employee e : dstEmployees) {
			if (e.getId() == employee.getId()) {
				return true;
			}
		}
		return false;
	}

	private boolean hasEmployeeNotInQueue() {
		if (Fusion.isEmpty(dstEmployees)) {
			return !Fusion.isEmpty(allEmployees);
		} else {
			// Compares counts only: with 5 employees in all and 3 in the target list it returns
			// true and the screen opens.
			return dstEmployees.size() < allEmployees.size();
		}
	}

	private void enterSelEmployee() {
		if (!hasEmployeeNotInQueue()) {
			MMCUtil.syncPrompt("没有找到可以添加的员工");
			return;
		}

		mActivity.enter(this);
	}
}
