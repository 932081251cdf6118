/*
 * Shows one employee's fields as a list of command items, and lets the user add a new employee,
 * edit an existing one, or view one (ADD, UPDATE or CHECK). Each constructor seeds the working
 * fields: one leaves them empty, one fills them from an Applicant, and one copies them from an
 * existing Employee. fillListView renders those fields. onCmdItemClicked opens input dialogs or
 * picker fragments, and their callbacks write the result back into the fields and call setChanged.
 * The confirm items send the fields to create.do or update.do through MmcAsyncPostDialog. In CHECK
 * mode a BOSS also gets an extra query that appends the employee's linked login.
 */
package com.dm.mmc;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.data.Address;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Title;
import com.dm.mms.enumerate.Gender;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;

import java.util.List;

public class EmployeeInfoListFragment extends CommonInfoListFragment {

	//变量
	private Employee updateEmployee = null;
	/**
	 * Working copies of the editable values; null means not set. Input callbacks overwrite them,
	 * and addEmployee and updateEmployee read them when building the request.
	 */
	private String sn = null, name = null, tel = null, identity = null, location = null, address = null,
			remark = null, login = null;
	private Gender gender = null;
	private Title title = null;
	/**
	 * A value above zero means linked to a cloud account. It stays -1 for a new employee, and the
	 * relation toggle switches it between 0 and originCloudId.
	 */
	private int cloudId = -1;
	/**
	 * Set after the first relation toggle. This lets an employee the toggle has just unlinked
	 * (cloudId 0) be toggled back to linked.
	 */
	private boolean changeRelationStatus = false;

	//增加权限
	private Role originRole = null;
	/**
	 * Compared with originRole, which holds the role the employee was loaded with, so choosing the
	 * original role again reports no change.
	 */
	private Role role = null;
	
	/**
	 * Leaves every working field at its default.
	 */
	public EmployeeInfoListFragment(CommonListActivity activity) {
		super(activity);
	}
	
	//来自于创建申请
	public EmployeeInfoListFragment(CommonListActivity activity, Applicant applicant, CommonListFragment.RefreshRequestHandler handler) {
		// Only the personal details come from the applicant. sn, title, remark and role stay null,
		// so fillListView later defaults role to EMPLOYEE.
		super(activity, handler);
		
		name = applicant.getName();
		tel = applicant.getTel();
		identity=applicant.getIdentity();
		location = applicant.getLocation();
		address = applicant.getAddress();
		gender = applicant.getGender();
	}
	
	/**
	 * Copies every editable field from the stored employee. originCloudId and originRole keep the
	 * starting values for the relation toggle and the role change check.
	 */
	public EmployeeInfoListFragment(CommonListActivity activity, Employee employee, InfoOperate operate) {
		super(activity, operate);
		
		updateEmployee = employee;
		sn = employee.getSn();
		name = employee.getName();
		tel = employee.getTel();
		title = employee.getTitle();
		
		identity = employee.getIdentity();
		location = employee.getLocation();
		address = employee.getAddress();
		remark = employee.getRemark();
		if (employee.getGender() != null) {
			gender = employee.getGender();
		}
		cloudId = employee.getCloudId();
		originCloudId = employee.getCloudId();

		role = employee.getRole();
		originRole = employee.getRole();
		login = employee.getLogin();
	}
	
	/**
	 * The cloud id the relation toggle restores when re-linking. It is assigned only by the
	 * Employee constructor.
	 */
	private int originCloudId;
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		// Each item is keyed by its string resource id, which onCmdItemClicked switches on to
		// decide what the click does.
		listModel.add(new MmcListItem(R.string.employeesn, mActivity.getString(R.string.employeesn), sn));
		listModel.add(new MmcListItem(R.string.employeefullname, mActivity.getString(R.string.employeefullname), name));
		listModel.add(new MmcListItem(R.string.tel, mActivity.getString(R.string.tel), tel));
		listModel.add(new MmcListItem(R.string.employeetitle, mActivity.getString(R.string.employeetitle), title == null ? null : title.getName()));

		// Defaulting writes the field itself, so addEmployee later sends EMPLOYEE even if the user
		// never opened the role picker.
		if (role == null) {
			role = Role.EMPLOYEE;
		}
		listModel.add(new MmcListItem(R.string.employeerole, mActivity.getString(R.string.employeerole), role.getDescription()));

		listModel.add(new MmcListItem(R.string.ID, mActivity.getString(R.string.ID), identity));
		// Joins the two parts with no separator. For example, location "A市" and address "5号" give
		// "A市5号", only an address gives the address, and neither gives null.
		String locaStr;
		if (TextUtils.isEmpty(location) && TextUtils.isEmpty(address)) {
			locaStr = null;
		} else {
			locaStr = TextUtils.isEmpty(location) ? null : location;
			locaStr = TextUtils.isEmpty(address) ? locaStr : locaStr == null ? address : locaStr + address;
		}
		listModel.add(new MmcListItem(R.string.homeaddress, mActivity.getString(R.string.homeaddress), locaStr));
		listModel.add(new MmcListItem(R.string.gender, mActivity.getString(R.string.gender), gender == null ? null : gender.getDescription()));

		//绑定状态
		if(operate!=InfoOperate.ADD)
			listModel.add(new MmcListItem(R.string.relationstatus,mActivity.getString(R.string.relationstatus), cloudId > 0 ? "已关联" : "未关联"));
		// In ADD mode the relation item is skipped, so remark directly follows gender.
		listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));
		
		// Runs on every fillListView call while login is empty. onSuccess always fills login, with
		// "暂无" when the server has none, so later refreshes do not query again.
		if (operate == InfoOperate.CHECK && MemCache.getRole() == Role.BOSS && Fusion.isEmpty(login)) {
			getEmployeeInfo(listModel);
		}
		
		// CHECK mode gets no confirm item, so the list stays read-only.
		if (operate == InfoOperate.ADD) {
			listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));			
		} else if(operate == InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}
	}

	private void getEmployeeInfo(final List<ListItem> listModel) {
		// The query needs a saved employee with a nonzero id; otherwise no login row is added.
		if (updateEmployee != null && updateEmployee.getId() != 0) {
			MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取关联账号");
			
			dialog.setHeader("id", String.valueOf(updateEmployee.getId()));
			dialog.request(MMCUtil.getUrl("api/employee/query.do"), new AsyncPostDialog.IAsyncPostTask() {
				// Filled by handleResponse, then read by onSuccess and onFail.
				DataResponse<Employee> response = null;
				@Override
				public boolean onSuccess() {
					Employee e = response.getObject();
					login = Fusion.isEmpty(e.getLogin()) ? "暂无" : e.getLogin();
					listModel.add(new MmcListItem(R.string.relation_logininfo, mActivity.getString(R.string.relation_logininfo), login));
					// The login row is appended to the listModel captured from fillListView, so it
					// lands after the rows already added there.
					refreshModel();
					return true;
				}

				@Override
				public boolean onFail() {
					// The server's own result message is spoken only when a response was parsed;
					// otherwise the method returns false.
					if (response != null && response.getResult() != null) {
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
					return false;
				}

				@Override
				public int handleResponse(String jsonStr) throws Exception {
					// A parse error and a null parse both map to HANDLE_EXCEPTION. Otherwise the
					// server's code decides between onSuccess and onFail.
					try {
						response = JSON.parseObject(jsonStr, new TypeReference<DataResponse<Employee>>() { });
						if (response == null) return AsyncPostDialog.HANDLE_EXCEPTION;
						return response.getCode();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return AsyncPostDialog.HANDLE_EXCEPTION;
				}
			});
		}
	}
	
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// CHECK mode ignores every click.
		if (operate == InfoOperate.CHECK) return;

		switch (item.cmdStrId) {
		case R.string.employeesn:
			MmcInputDialog.openInput(this, "请输入员工工号", sn, InputType.TYPE_CLASS_NUMBER, null, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String text) {
					item.cmdDes = text;
					// Compares against the current value, not the loaded one, so re-entering the
					// same text passes false.
					setChanged(!text.equals(sn));
					sn = text;
					refreshModel();
					
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.employeefullname:
			MmcInputDialog.openInput(this, "请输入员工姓名", name, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String text) {
					item.cmdDes = text;
					setChanged(!text.equals(name));
					name = text;
					refreshModel();
					
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.tel:
			MmcInputDialog.openInput(this, "请输入电话号码", tel, InputType.TYPE_CLASS_PHONE, MMCUtil.getPhoneInputValidator(), new InputDialog.IInputHandler() {
				@Override
				public void onInput(String text) {
					item.cmdDes = text;
					setChanged(!text.equals(tel));
					tel = text;
					refreshModel();
					
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
			case R.string.ID:
				// The identity number uses a different openInput overload from the other text
				// fields.
				MmcInputDialog.openInput(this, "请输入身份证号", identity, 32, true, null, new InputDialog.IInputHandler() {
					@Override
					public void onInput(String text) {
						item.cmdDes = text;
						setChanged(!text.equals(identity));
						identity = text;
						refreshModel();

						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					}
				});
				break;
		case R.string.employeetitle:
			CommonListFragment.RefreshRequestHandler handler = new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					Title t = (Title)object;
					
					// Titles are compared by id, so re-picking the current title does not count as
					// a change.
					if (title == null || title.getId() != t.getId()) {
						setChanged(true);
						title = t;
					}
					mActivity.back();
				}
			};
			mActivity.enter(new EmployeeTitleManagerListFragment(mActivity, handler));
			break;

		case R.string.employeerole:
			CommonListFragment.RefreshRequestHandler roleHandler = new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					role = (Role) object;
					// Comparing with originRole means that switching to another role and back
					// passes false.
					setChanged(role != originRole);
					refreshListView();
				}
			};
			mActivity.enter(new RoleSelectListFragment(mActivity, roleHandler));
			break;

		case R.string.homeaddress :
			LocationSetListFragment fragment = new LocationSetListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					Address a = (Address)object;
					
					// Both the location and the address are compared against their current values
					// before being overwritten.
					setChanged(!a.getFullLocation().equals(location));
					location = a.getFullLocation();
					setChanged(!a.getAddress().equals(address));
					EmployeeInfoListFragment.this.address = a.getAddress();
					
					mActivity.back();
				}
			});
			mActivity.enter(fragment);
			break;

		case R.string.gender:
			CommonListFragment.RefreshRequestHandler h = new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					Gender selectedGender = (Gender)object;
					// Gender is an enum, so reference comparison is exact.
					if (gender != selectedGender) {
						setChanged(true);
						gender = selectedGender;
					}
					mActivity.back();
				}
			};
			mActivity.enter(new GenderSelectListFragment(mActivity, h));
			break;
			
		case R.string.remark:
			MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
				@Override
				public void onInput(String text) {
					item.cmdDes = text;
					setChanged(!text.equals(remark));
					remark = text;
					refreshModel();

					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.confirmupdate:
			// An update requires a title. With no changes, no request is sent: success is reported
			// and the screen goes back.
			if (Fusion.isEmpty(title))  {
				MMCUtil.syncPrompt("员工职位不能为空,请输入员工职位");
			} else {
				if (changed) {
					updateEmployee();
				} else {
					MMCUtil.syncForcePrompt("修改成功");
					mActivity.back();
				}
			}
			
			break;
		case R.string.confirmadd:
			// Required fields are checked in order and only the first missing one is prompted. sn,
			// identity, address, gender and remark are optional.
			if (Fusion.isEmpty(name)) {
				MMCUtil.syncPrompt("员工姓名不能为空,请输入员工姓名");
			} else if (Fusion.isEmpty(tel)) {
				MMCUtil.syncPrompt("电话号码不能为空,请输入电话号码");
			} else if (Fusion.isEmpty(title)) {
				MMCUtil.syncPrompt("员工职位不能为空,请输入员工职位");
			} else { 
				addEmployee();
			}
			break;
		case R.string.relationstatus:
			// Only a BOSS may toggle. Example with originCloudId 7: the first toggle sets 0, the
			// next restores 7. An employee loaded as unlinked (0) cannot be toggled because
			// changeRelationStatus starts false.
			if (MemCache.getRole() != Role.BOSS) break;
			if (cloudId == 0 && !changeRelationStatus) break;
			
			String prompt = cloudId > 0 ? "确定要解除关联吗？" : "确定要关联吗？";
			ConfirmDialog.open(mActivity, prompt, new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					if(result) {
						if (cloudId > 0) {
							cloudId = 0;
						} else {
							cloudId = originCloudId;
						}
						
						setChanged(true);
						String text = cloudId > 0 ? "已关联" : "未关联";
						changeRelationStatus = true;
						item.cmdDes = text;
						refreshModel();
						MMCUtil.syncPrompt("已切换为:" + text);
					}
				}
			});
			break;
		}
	}

	@Override
	public String getPromptText() {
		// Each mode has its own screen prompt; any other operate gets null.
		if (operate == InfoOperate.UPDATE) return "员工信息修改界面";
		else if (operate == InfoOperate.ADD) return "添加员工界面";
		else if (operate == InfoOperate.CHECK) return "员工信息查看界面";
			
		return null;
	}
	
	private void addEmployee() {
		// The title is sent as a separate titleid header instead of inside the employee JSON, and
		// is attached to the local object only after success.
		final Employee employee = new Employee();
		employee.setSn(sn);
		employee.setName(name);
		employee.setTel(tel);
		employee.setIdentity(identity);
		employee.setLocation(location);
		employee.setAddress(address);
		employee.setGender(gender);
		employee.setRemark(remark);
		employee.setRole(role);
		
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "添加员工");
		// title is non-null here because confirmadd checks it first.
		dialog.setHeader("titleid", String.valueOf(title.getId()));
		dialog.setHeader("employee", employee.toJSONString());
		dialog.request(MMCUtil.getUrl("api/employee/create.do"), new DefaultIAsyncPostTask(employee, true) {
			@Override
			public void onUpdate() {
				// After success the new employee is cached. It is then handed to the caller's
				// handler when one exists, as in the applicant path, or the screen goes back.
				HomeActivity.notifyEmployeeChange();
				employee.setTitle(title);
				PreferenceCache.addEmployee(employee);

				if (handler != null) {
					handler.onRefreshRequest(employee);
				} else {
					mActivity.back();
				}
			}
		});
	}
	
	private void updateEmployee() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改员工信息");
		dialog.setHeader("id", String.valueOf(updateEmployee.getId()));
		// Each text field goes through checkAndAdd with the stored employee and its header name.
		MMCUtil.checkAndAdd(dialog, updateEmployee, sn, "sn");
		MMCUtil.checkAndAdd(dialog, updateEmployee, name, "name");
		MMCUtil.checkAndAdd(dialog, updateEmployee, location, "location");
		MMCUtil.checkAndAdd(dialog, updateEmployee, address, "address");
		MMCUtil.checkAndAdd(dialog, updateEmployee, remark, "remark");
		MMCUtil.checkAndAdd(dialog, updateEmployee, tel, "tel");
		MMCUtil.checkAndAdd(dialog, updateEmployee, identity, "identity");
		
		Title t = updateEmployee.getTitle();
		// Title and gender headers are sent only when they differ from the stored employee, while
		// role and forbidden are always sent. title is non-null because confirmupdate checks it.
		if (t == null || t.getId() != title.getId()) {
			dialog.setHeader("titleid", String.valueOf(title.getId()));
		}
		if (gender != null && gender != updateEmployee.getGender()) {
			dialog.setHeader("gender", gender.name());
		}
		dialog.setHeader("role", String.valueOf(role));
		// forbidden is 1 only for an unlinked employee. For example, toggling origin 7 off gives
		// cloudId 0, which sends forbidden=1.
		dialog.setHeader("forbidden", String.valueOf(cloudId == 0 ? 1 : 0));
		
		dialog.request(MMCUtil.getUrl("api/employee/update.do"), new DefaultIAsyncPostTask(updateEmployee, false) {
				@Override
				public void onUpdate() {
					HomeActivity.notifyEmployeeChange();
					updateEmployee.setSn(sn);
					updateEmployee.setName(name);
					updateEmployee.setTel(tel);
					updateEmployee.setIdentity(identity);
					updateEmployee.setLocation(location);
					updateEmployee.setAddress(address);
					updateEmployee.setGender(gender);
					updateEmployee.setRemark(remark);
					updateEmployee.setTitle(title);
					updateEmployee.setRole(role);
					updateEmployee.setCloudId(cloudId);
					
					mActivity.back();
				}
			});
	}
}
