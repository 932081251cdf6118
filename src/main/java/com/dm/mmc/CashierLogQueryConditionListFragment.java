/*
 * Builds the query-condition screen for cashier logs. The operator, log type, payment method and
 * date are kept in fields and shown as rows by fillListView, and the row clicks open sub-screens
 * that change them. query joins the date filter, the operator id and the optional log-type and
 * payment filters with CriteriaUtil.and, then opens CashierLogListFragment with the result. A date
 * is required before a query can run, and picking a date runs the query at once. LogTypeAgent maps
 * integer log types, two negative sentinels plus the CustomerAction ordinals, to display names and
 * criteria.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;

import java.util.ArrayList;
import java.util.List;

public class CashierLogQueryConditionListFragment extends CommonListFragment {
	/**
	 * Operator whose logs are queried. It starts as the current user (the store owner id for a
	 * boss, the own employee id otherwise) and is changed only by the cashier picker.
	 */
	private int employeeId;
	private int logType = LogTypeAgent.ID_ALL;
	/**
	 * Set together with employeeId by the cashier picker. fillListView reads its name whenever
	 * employeeId differs from the current user's id, so the "我" label is what stops a null
	 * dereference before any pick.
	 */
	private Employee employee;
	private Payment payment = null; // 默认为null,表示不指定
	/**
	 * Null until a date is picked on P3A4DateListFragment, and query refuses to run while it is
	 * null.
	 */
	private String dateCriteria = null;

	public CashierLogQueryConditionListFragment(CommonListActivity activity) {
		super(activity);
		if (MemCache.getRole() == Role.BOSS) {
			employeeId = MemCache.getCurrentStoreOwnerId(mActivity);
		} else {
			employeeId = MemCache.getEmployeeId();
		}
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// This must compare against the same role-dependent id the constructor chose, or the
		// current user would fall through to employee.getName().
		if (MemCache.getRole() == Role.BOSS) {
			listModel.add(new MmcListItem(R.string.cashier, mActivity,
					employeeId == MemCache.getCurrentStoreOwnerId(mActivity) ? "我" : employee.getName()));
		} else {
			listModel.add(new MmcListItem(R.string.cashier, mActivity,
					employeeId == MemCache.getEmployeeId() ? "我" : employee.getName()));
		}

		listModel.add(new MmcListItem(R.string.cashierlogtype, mActivity, LogTypeAgent.getLogTypeName(logType)));
		listModel.add(new MmcListItem(R.string.paytype, mActivity, payment == null ? "不指定" : payment.getName()));

		// The row text comes from P3A4DateListFragment.getDateDes and not from the criteria
		// string; dateCriteria only decides whether any text is shown.
		listModel.add(new MmcListItem(R.string.date, mActivity,
				dateCriteria == null ? null : P3A4DateListFragment.getDateDes(mActivity)));
		listModel.add(new MmcListItem(R.string.query, mActivity));
	}

	private void query() {
		if (dateCriteria == null) {
			MMCUtil.syncPrompt("查询的时间不能为空");
			return;
		}

		// Example: with log type ID_ALL and no payment, the criteria is only date AND operatorId.
		// Choosing a CustomerAction type and a payment adds two more and-ed terms.
		String criteria = CriteriaUtil.and(dateCriteria, CriteriaUtil.eq("operatorId", employeeId));
		String logTypeCriteria = LogTypeAgent.getLogTypeCriteria(logType);
		
		if (logTypeCriteria != null) {
			criteria = CriteriaUtil.and(criteria, logTypeCriteria);
		}
		if (payment != null) {
			criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("paymentId", payment.getId()));
		}

		mActivity.enter(new CashierLogListFragment(mActivity, criteria));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.cashier: {
			// For the CASHIER role this row does nothing, so cashiers can only query their own id.
			if (MemCache.getRole() != Role.CASHIER) {
				List<Employee> employeeList = PreferenceCache.getEmployeeList();
				// With no cached employee list, the list is synced first and the picker opens from
				// the callback with the parsed list.
				if (employeeList == null) {
					MMCUtil.syncEmployeeList(this,
							emps -> enterCashierSel(MMCUtil.parseListObject(emps, Employee.class)));
				} else {
					enterCashierSel(employeeList);
				}
			}
			break;
		}
		case R.string.cashierlogtype: {
			enterLogtypeSel();
			break;
		}
		case R.string.paytype: {
			mActivity.enter(new PaymentManagerListFragment(mActivity, object -> {
				payment = (Payment) object;
				mActivity.back();
			}) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					super.fillListView(listModel);
					Payment miniProgramPayment = new Payment();
					miniProgramPayment.setId(PaymentType.MP.getId());
					miniProgramPayment.setCategory(PaymentType.MP);
					miniProgramPayment.setName("小程序支付");
					miniProgramPayment.setItem(miniProgramPayment.getName());
					miniProgramPayment.setSpeakString(miniProgramPayment.getName());

					// Both rows are inserted at index 0, so "不指定" ends up first and the
					// mini-program payment second, ahead of the superclass rows.
					listModel.add(0, miniProgramPayment);
					listModel.add(0, new MmcListItem(LogTypeAgent.ID_ALL, "不指定"));

					// A command row left at the end of the superclass list is removed.
					ListItem lastItem = listModel.get(listModel.size() - 1);
					if (lastItem instanceof CmdListItem) {
						listModel.remove(lastItem);
					}

				}

				@Override
				public void onCmdItemClicked(CmdListItem item) {
					// ID_ALL is reused as the command id of the "不指定" row, and choosing it clears
					// the payment filter.
					if (item.cmdStrId == LogTypeAgent.ID_ALL) {
						CashierLogQueryConditionListFragment.this.payment = null;
					} else {
						super.onCmdItemClicked(item);
					}
					mActivity.back();
				}

				@Override
				public void onDataItemClicked(ListItem item) {
					// Payment rows, including the added mini-program one, go straight to handler
					// instead of the superclass click handling.
					if (item instanceof Payment) {
						Payment payment = (Payment) item;
						if (handler != null) {
							handler.onRefreshRequest(payment);
						}
					} else {
						super.onDataItemClicked(item);
					}
				}
			});
			break;
		}
		case R.string.date: {
			// The callback stores the criteria, goes back and queries immediately, so picking a
			// date also starts the search.
			mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
				dateCriteria = (String) obj;
				mActivity.back();

				query();
			}));

			break;
		}
		case R.string.query: {
			query();
			break;
		}
		}
	}

	private boolean isCashierExist(List<Employee> employees) {
		if (!Fusion.isEmpty(employees)) {
			// Roles are compared by enum ordinal: any employee whose role ordinal is at or after
			// CASHIER counts. This depends on the declaration order of Role.
			int cashierPosition = Role.CASHIER.ordinal();
			for (Employee employee : employees) {
				if (employee.getRole().ordinal() >= cashierPosition) {
					return true;
				}
			}
		}
		return false;
	}

	private void enterCashierSel(final List<Employee> employees) {
		if (!isCashierExist(employees)) {
			MMCUtil.syncPrompt("店内没有其他收银员");
		} else {
			mActivity.enter(new EmployeeManagerListFragment(mActivity, object -> {
				Employee employee = (Employee) object;
				employeeId = employee.getId();
				CashierLogQueryConditionListFragment.this.employee = employee;
				mActivity.back();
			}, Role.CASHIER) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					int realEmployeeId;
					if (MemCache.getRole() == Role.BOSS) {
						realEmployeeId = MemCache.getCurrentStoreOwnerId(mActivity);
					} else {
						realEmployeeId = MemCache.getEmployeeId();
					}

					// 添加自己为替用户
					Employee blankEmp = new Employee();
					blankEmp.setId(realEmployeeId);
					blankEmp.setItem("我");
					listModel.add(blankEmp);

					for (Employee employee : employees) {
						// The own id is skipped here so the user is not listed twice, and the same
						// ordinal rule as isCashierExist filters the roles.
						if (employee.getId() != realEmployeeId && employee.getRole().ordinal() >= Role.CASHIER.ordinal()) {
							listModel.add(employee);
						}
					}
				}
			});
		}
	}

	private void enterLogtypeSel() {
		LogTypeAgent.selectedLogType(mActivity, object -> {
			// Back is called before the result is checked. Only Integer results change logType and
			// redraw the list.
			mActivity.back();

			if (object instanceof Integer) {
				logType = (int) object;
				refreshListView();
			}
		});
	}

	public static class LogTypeAgent {

		/**
		 * Both sentinels are negative so they cannot clash with CustomerAction ordinals, which
		 * start at 0.
		 */
		public static final int ID_ALL = -1;
		public static final int ID_DIFF_FEE = -2;

		public static void selectedLogType(CommonListActivity parent, RefreshRequestHandler callback) {
			DataSelector.enter(parent, allLogTypes(), callback, LogTypeAgent::getLogTypeName);
		}

		public static String getLogTypeCriteria(int logType) {
			if (logType == ID_ALL) {
				return null;
			}

			if (logType == ID_DIFF_FEE) {
				return CriteriaUtil.nef("fee1", "fee2");
			}

			// Any other value is treated as a CustomerAction ordinal. An unmatched value returns
			// null, so no log-type filter is added.
			for (CustomerAction action : CustomerAction.values()) {
				if (logType == action.ordinal()) {
					return CriteriaUtil.eq("action", action.ordinal());
				}
			}

			return null;
		}

		public static String getLogTypeName(int logType) {
			if (logType == ID_ALL) {
				return "全部记录";
			}
			if (logType == ID_DIFF_FEE) {
				return "应收实收差异的记录";
			}

			for (CustomerAction action : CustomerAction.values()) {
				if (action.ordinal() == logType) {
					String name = action.getDescription();
					// Example: a description "充值" becomes "充值记录", while one already ending in "记录"
					// is returned unchanged.
					if (name.endsWith("记录")) {
						return name;
					}
					return name + "记录";
				}
			}

			return "未定义的记录类型";
		}

		/**
		 * The order sets the picker order: ID_ALL, ID_DIFF_FEE, then each CustomerAction ordinal
		 * in declaration order.
		 */
		private static List<Integer> allLogTypes() {
			List<Integer> logTypes = new ArrayList<>();
			logTypes.add(ID_ALL);
			logTypes.add(ID_DIFF_FEE);
			for (CustomerAction action : CustomerAction.values()) {
				logTypes.add(action.ordinal());
			}

			return logTypes;
		}

	}

	@Override
	public String getPromptText() {
		return "收银记录查询条件设置界面";
	}
	
}
