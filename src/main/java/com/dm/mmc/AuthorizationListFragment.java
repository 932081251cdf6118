/*
 * Lets a boss or manager change the role of employees below them. fillListView reads the cached
 * employee list, syncing it first when it is absent, and filters it by the logged-in role. A click
 * stores the employee in currentEmployee and opens RoleSelectListFragment, whose handler stores
 * the pick in newRole and asks for confirmation. updateEmployeeRole then posts both fields and, on
 * success, sets the new role on the Employee object and goes back.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;

import java.util.List;
import java.util.Locale;

public class AuthorizationListFragment extends CommonListFragment {
	
	public AuthorizationListFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * Each row wraps one Employee: the row text is the name, the description is the role's
	 * description, and the spoken form joins the two with a full-width comma.
	 */
	private static class EmployeeItem extends ListItem {
		private Employee employee;
		
		public EmployeeItem(Employee employee) {
			this.employee = employee;
		}
		
		@Override
		protected String getItem() {
			return employee.getName();
		}

		@Override
		protected String getDescription() {
			return employee.getRole().getDescription();
		}

		@Override
		protected String getSpeakString() {
			return String.format(Locale.ENGLISH, "%s，%s", getItem(), getDescription());
		}
		
		public Employee getEmployee() {
			return employee;
		}
	}
	
	private Employee currentEmployee = null;
	private Role newRole = null;

	@Override
	public void fillListView(final List<ListItem> listModel) {
		List<Employee> employeeList = PreferenceCache.getEmployeeList();
		
		// A null list means nothing is cached yet. If the store has no employees, the sync
		// callback prompts and leaves the screen; otherwise it calls refreshListView, so this
		// method runs again.
		if (employeeList == null) {
			MMCUtil.syncEmployeeList(this, new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object object) {
					if (Fusion.isEmpty((List<Employee>)object)) {
						MMCUtil.syncForcePrompt("店面还没有员工，请添加后再试");
						mActivity.back();
					} else {
						refreshListView();
					}
				}
			});
		} else {
			// A BOSS sees every non-BOSS employee, a MANAGER sees only employees who are neither
			// BOSS nor MANAGER, and any other role gets an empty list.
			final Role role = MemCache.getRole();
			
			for (final Employee employee : employeeList) {
				if (role == Role.BOSS) {
					if (employee.getRole() != Role.BOSS) {
						listModel.add(new EmployeeItem(employee));
					}
				} else if (role == Role.MANAGER) {
					if (employee.getRole() == Role.BOSS || employee.getRole() == Role.MANAGER) {
						continue;
					}
					
					listModel.add(new EmployeeItem(employee));
				} 
			}
		}
	}
	
	@Override
	public void onDataItemClicked(ListItem item) {
		currentEmployee = ((EmployeeItem)item).getEmployee();
		
		RefreshRequestHandler handler = new RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object object) {
				// The role picked in RoleSelectListFragment arrives as the handler argument. It is
				// kept in a field because the confirm callback and updateEmployeeRole read it
				// later.
				newRole = (Role)object;
				
				ConfirmDialog.open(mActivity, String.format(Locale.ENGLISH, "确定要设置%s为%s吗？", currentEmployee.getName(), newRole.getDescription()),  
						new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									updateEmployeeRole();
								}
							}
						});
			}
		};
		
		mActivity.enter(new RoleSelectListFragment(mActivity, currentEmployee.getRole(), handler));
	}
	
	/**
	 * Sends the employee id and the enum name of newRole as headers, so both fields must already
	 * be set by onDataItemClicked and its handler.
	 */
	final void updateEmployeeRole() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "设置员工角色");
		dialog.setHeader("id", String.valueOf(currentEmployee.getId()));
		dialog.setHeader("role", newRole.name());
		
		dialog.request(MMCUtil.getUrl("api/employee/update.do"), new AsyncPostDialog.IAsyncPostTask() {
			// Kept across callbacks so onFail can show the server's result message.
			DataResponse<Employee> response = null;
			
			@Override
			public int handleResponse(String responseStr) throws Exception {
				try {
					response = JSON.parseObject(responseStr, (new TypeReference<DataResponse<Employee>>() {}).getType());
								
					if (response == null) return AsyncPostDialog.HANDLE_EXCEPTION;
					
					// The server's code is returned as the outcome. A null parse or any thrown
					// exception gives HANDLE_EXCEPTION instead.
					return response.getCode();
				} catch (Exception e) {
				    e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
            }

			@Override
			public boolean onSuccess() {
				HomeActivity.notifyEmployeeChange();
				MMCUtil.syncForcePrompt("设置成功");
				// Sets the role on the same Employee object that the list row holds.
				currentEmployee.setRole(newRole);
				mActivity.back();
				return true;
			}

			@Override
			public boolean onFail() {
				// Shows the server's result text and returns true only when a parsed response
				// carries a message; otherwise it returns false.
				if (response != null && response.getResult() != null) {
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				
				return false;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "员工角色设置界面";
	}
}
