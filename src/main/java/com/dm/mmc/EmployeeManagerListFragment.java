/*
 * A screen listing the store's cached employees, either to manage them (add, reorder, view, edit,
 * delete, bind services) or to pick one that is handed back through a refresh handler. The
 * constructor fixes the mode: the one-argument form sets MANAGER, and each other form sets SELECT
 * plus one filter (role, applicant, server flag, store-only flag or salesman flag). fillListView
 * builds rows from PreferenceCache and starts a sync when that cache is null. Command rows are
 * routed through onCmdItemClicked and employee rows through onDataItemClicked. Management actions
 * that change the cache rebuild the list afterwards.
 */
package com.dm.mmc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.reservation.wechat.WeChatReservationEmployeeBindServiceFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mmc.util.PositionOrderAdjustmentFragment;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class EmployeeManagerListFragment extends CommonListFragment {

	/**
	 * Employee last clicked; the menu callbacks and deleteEmployee read it later, so it must be
	 * set before they run.
	 */
	private Employee currentEmployee = null;
	/**
	 * MANAGER or SELECT, chosen once by the constructor and used to switch rows, clicks and prompt
	 * text.
	 */
	private ActionOperate operate = null;
	/**
	 * When set, only employees whose role ordinal is at least this role's ordinal are listed.
	 */
	private Role role = null;
	private Applicant applicant = null;
	private boolean selectServer = false;
	private boolean currentStoreOnly = false;
	private boolean isSelectSaleman = false;

	public EmployeeManagerListFragment(final CommonListActivity mActivity) {
		super(mActivity);
		operate = ActionOperate.MANAGER;
	}

	public EmployeeManagerListFragment(final CommonListActivity mActivity,
			RefreshRequestHandler handler, Applicant applicant) {
		super(mActivity, handler);
		operate = ActionOperate.SELECT;
		this.applicant = applicant;
	}

	public EmployeeManagerListFragment(final CommonListActivity mActivity,
			final RefreshRequestHandler handler, Role role) {
		super(mActivity, handler);
		operate = ActionOperate.SELECT;
		this.role = role;
	}

	public EmployeeManagerListFragment(final CommonListActivity mActivity,
			final RefreshRequestHandler handler, boolean selectServer) {
		super(mActivity, handler);
		operate = ActionOperate.SELECT;
		this.selectServer = selectServer;
	}
	
	/**
	 * 选择服务人员
	 * @param selectServer 是否选择服务人员
	 * @param currentStoreOnly 是否选择本店员工
	 */
	public EmployeeManagerListFragment(final CommonListActivity mActivity,
			final RefreshRequestHandler handler, boolean selectServer, boolean currentStoreOnly) {
		super(mActivity, handler);
		operate = ActionOperate.SELECT;
		this.selectServer = selectServer;
		this.currentStoreOnly = currentStoreOnly;
	}

	public EmployeeManagerListFragment(final CommonListActivity mActivity, boolean isSelectSaleman,
			final RefreshRequestHandler handler) {
		super(mActivity, handler);
		operate = ActionOperate.SELECT;
		this.isSelectSaleman = isSelectSaleman;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (operate == ActionOperate.MANAGER) {
			listModel.add(new CmdListItem(R.string.addemployee, mActivity.getString(R.string.addemployee))); // 增加员工
			// 老板才有权限将其他店员工加入本店
			if (Role.BOSS == MemCache.getRole()) {
				// 当老板所在管理的店铺数量大于1时，才有其他店铺的员工; 包含当前所在店铺
				List<Store> stores = MemCache.getStores();
				if (stores!=null && stores.size() > 1) {
					listModel.add(new MmcListItem(R.string.addemployeefromotherstore, mActivity)); // 其他店员工加入本店
				}
			}
			// 排位
			listModel.add(new MmcListItem(R.string.position_adjustment_employee, mActivity)); 
		}
		
		// 不指定
		if(isSelectSaleman)
			listModel.add(new MmcListItem(R.string.notspecify, mActivity));
		
		// A null list starts a sync and adds no employee rows in this pass, while an empty list
		// adds none without syncing.
		List<Employee> employeelist = PreferenceCache.getEmployeeList();
		if (employeelist == null) {
			MMCUtil.syncEmployeeList(this);
		} else {
			// The filters are exclusive and checked in order: role first, then applicant, then the
			// default listing.
			if (role != null) { // 权限选择员工
				final int r = role.ordinal();
				for (Employee employee : employeelist) {
					// For example, with a role ordinal of 1, an employee with ordinal 0 is skipped
					// and ones with 1 or 2 are kept; unlike the other branches, bosses are not
					// excluded here.
					if (employee.getRole().ordinal() >= r) {
						listModel.add(employee);
					}
				}
			} else if (applicant != null) { // 应聘人员推荐
				for (Employee employee : employeelist) {
					if (employee.getRole() != Role.BOSS) {
						String name = applicant.getName();
						String tel = applicant.getTel();
						String employeeName = employee.getName();
						String employeeTel = employee.getTel();
						// Matches by name suffix or phone suffix are inserted at index 0, so they
						// rise above the rest, with later matches placed in front of earlier ones.
						// For example, applicant name "Li" matches employee "Wang Li".
						if ((name != null && employeeName != null && employeeName.endsWith(name))
								|| (tel != null && employeeTel != null && employeeTel.endsWith(tel))) {
							listModel.add(0, employee);
						} else {
							listModel.add(employee);
						}
					}
				}
			}  else {
				for (Employee employee : employeelist) {
					if (employee.getRole() != Role.BOSS) {
						// 是否只选择本店员工
						if (currentStoreOnly && employee.getRefId() > 0 && employee.getId() != employee.getRefId()) {
							continue;
						}
						listModel.add(employee);
					}
				}
			}
		}

		// In select mode without a role filter or server selection, an add-employee row follows
		// the employees.
		if (operate == ActionOperate.SELECT && role == null && !selectServer) {
			listModel.add(new CmdListItem(R.string.addemployee, mActivity.getString(R.string.addemployee))); // 增加员工
		}

		if (operate == ActionOperate.MANAGER) {
			UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		int strId = item.cmdStrId;
		switch (strId) {
		case R.string.addemployee: {
			// While recommending an applicant, the wrapper handler closes the info screen and
			// forwards the newly created employee to this fragment's own handler.
			if (applicant != null) {
				RefreshRequestHandler refreshHandler = new RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object object) {
						mActivity.back();
						Employee obj = (Employee) object;
						handler.onRefreshRequest(obj);
					}
				};
				mActivity.enter(new EmployeeInfoListFragment(mActivity, applicant, refreshHandler));
			} else {
				mActivity.enter(new EmployeeInfoListFragment(mActivity));
			}
		}
			break;
		case R.string.addemployeefromotherstore: {
			// 选择操作的店铺
			StoresListFragment storeFragment = new StoresListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					Store store = (Store) object;
					// 跳转到选择该店员工界面
					mActivity.enter(new EmployeesByStoreListFragment(mActivity, store));
				}
			}, true);
			mActivity.enter(storeFragment);
		}
			break;
		case R.string.notspecify: {
			// Sending null tells the caller that no salesman was chosen.
			handler.onRefreshRequest(null);
		}
			break;
		case R.string.position_adjustment_employee: {
			// 排位
			positionAdjustment();
		}
			break;
		default: {
			// Any other id is treated as a help row under the employee-manager help key.
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, strId,
					"H_EMPLOYEEMANAGER");
		}
			break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof Employee) {
			currentEmployee = (Employee) item;
			// In select mode the click returns the employee through the handler and shows no menu;
			// with no handler, the click only records the employee.
			if (operate != ActionOperate.MANAGER) {
				if (handler != null) {
					handler.onRefreshRequest(currentEmployee);
				}
				return;
			}
			List<Integer> menu = new ArrayList<>();
			menu.add(R.string.check);
			menu.add(R.string.update);
			// 只有老板可以删除员工，且不能删除自己
			if (MemCache.getRole()==Role.BOSS && MemCache.getEmployeeId()!=currentEmployee.getId()) {
				menu.add(R.string.delete);
			}
			// 设置员工可服务项目
			menu.add(R.string.set_employee_available_service);

			DataSelector.enter(mActivity, menu, o -> {
				// The selector is closed first, so the chosen screen or dialog opens from this
				// list.
				mActivity.back();
				switch((int) o) {
					case R.string.check: {
						mActivity.enter(new EmployeeInfoListFragment(mActivity, currentEmployee, InfoOperate.CHECK));
					}
					break;
					case R.string.update: {
						mActivity.enter(new EmployeeInfoListFragment(mActivity, currentEmployee, InfoOperate.UPDATE));
					}
					break;
					case R.string.delete: {
						ConfirmDialog.open(mActivity, "删除员工将解除员工与店的关系，但不会删除员工的服务记录，确定要删除吗？", result -> {
							if (result) {
								deleteEmployee();
							}
						});
					}
					break;
					case R.string.set_employee_available_service:{
						setEmployeeAvailableService(currentEmployee);
					}
					break;
				}
			}, mActivity::getString);
		}
	}

	@Override
	public String getPromptText() {
		if (operate == ActionOperate.MANAGER) {
			return "员工管理界面";
		} else {
			if (selectServer) {
				return "服务人员选择界面";
			}
			return "员工选择界面";
		}
	}

	/**
	 * 删除员工
	 */
	private void deleteEmployee() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除员工");
		// The employee id travels as a request header. On success, the home screen is notified,
		// the cached entry is removed and the list is rebuilt from the cache.
		dialog.setHeader("id", String.valueOf(currentEmployee.getId()));
		dialog.request(MMCUtil.getUrl("api/employee/delete.do"), new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				HomeActivity.notifyEmployeeChange();
				MMCUtil.syncForcePrompt("删除成功");
				PreferenceCache.deleteEmployee(currentEmployee);
				refreshListView();
				return true;
			}
		});
	}

	/**
	 * 员工排位
	 */
	private void positionAdjustment(){
		List<Employee> cachedList = PreferenceCache.getEmployeeList();
		// A copy of the cached list is handed to the adjustment screen, so its reordering does not
		// touch the cached list directly.
		List<Employee> employeeList = cachedList == null ? new ArrayList<>() : new ArrayList<>(cachedList);
		if(Fusion.isEmpty(employeeList)) {
			MMCUtil.syncPrompt("");
			return;
		}
		List<Integer> idList = new ArrayList<>();
		// The saved order is a JSON array of employee ids; for example, "[5,2,9]" yields ids 5, 2
		// and 9. When no order is saved, the ids follow the current list order.
		String employeeListOrder = PreferenceCache.getStoreOption(Option.ORDER_EMPLOYEE_LIST);
		if(!TextUtils.isEmpty(employeeListOrder)){
			idList = JSON.parseArray(employeeListOrder, Integer.class);
		}
		// 如果排列顺序id列表没有值，使用系统默认顺序
		if (Fusion.isEmpty(idList)) {
			for(Employee employee : employeeList){
				idList.add(employee.getId());
			}
		}
		PositionOrderAdjustmentFragment.positionAdjustment(Employee.class, mActivity,
				new PositionOrderAdjustmentFragment.DoSaveOrderOption<Employee>(
						"员工", Option.ORDER_EMPLOYEE_LIST.getKey()) {
					@Override
					public void onOptionUpdate() {
						// After a save, the cache is re-sorted, the adjustment screen is closed
						// and this list is rebuilt in the new order.
						PreferenceCache.resortEmployeeList();
						mActivity.back();
						refreshListView();
					}
				}, employeeList, idList);
	}

	/**
	 * 设置员工可服务项目
	 */
	private void setEmployeeAvailableService(Employee employee){
		// The callback is empty, so nothing here reacts when the service-binding screen finishes.
		mActivity.enter(new WeChatReservationEmployeeBindServiceFragment(mActivity, o -> {
		}, employee));
	}
}
