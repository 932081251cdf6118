/*
 * Provides screens for editing permissions, either for a whole role (employee, store manager or
 * cashier) or for one chosen employee using that employee's role. Picking a role goes straight to
 * enterAuthorizeList with no employee. The per-employee pick first gets the employee list, from
 * PreferenceCache or from a server sync when the cache gives null, then opens a picker whose
 * callback calls enterAuthorizeList with the chosen employee. enterAuthorizeList pushes a list
 * fragment that loads the current permissions on its first fill, shows one toggle item per
 * permission key, and posts the whole permission map back when the confirm item is tapped.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level menu fragment. Each entry's string resource id also serves as the command id that
 * onCmdItemClicked switches on.
 */
public class AuthorityManagerListFragment extends CommonListFragment {
	public AuthorityManagerListFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * Builds four fixed entries in this order: employee, store manager, cashier, individual
	 * employee. Their ids must match the cases in onCmdItemClicked.
	 */
	@Override
	public void fillListView(List<ListItem> list) {
		list.add(new MmcListItem(R.string.employee, mActivity.getString(R.string.employee)));
		list.add(new MmcListItem(R.string.storemanager, mActivity.getString(R.string.storemanager)));
		list.add(new MmcListItem(R.string.cashier, mActivity.getString(R.string.cashier)));
		list.add(new MmcListItem(R.string.individualemployee, mActivity.getString(R.string.individualemployee)));
		// The help item comes from UseInstructionsListFragment, and its click is handled by the
		// default branch below.
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(list);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// The three role cases pass a null employee, which makes the detail screen load and save
		// permissions for the role as a whole rather than for one person.
		switch (item.cmdStrId) {
		case R.string.employee:
			enterAuthorizeList(null, Role.EMPLOYEE);
			break;
		case R.string.cashier:
			enterAuthorizeList(null, Role.CASHIER);
			break;
		case R.string.storemanager:
			enterAuthorizeList(null, Role.MANAGER);
			break;
		case R.string.individualemployee:
			// A null cache is the only case that triggers a server sync. An empty cached list goes
			// straight to enterSelEmployee, which shows the empty-store prompt.
			List<Employee> employeeList = PreferenceCache.getEmployeeList();
			if (employeeList == null) {
				// The callback receives an untyped response. It is filtered element by element, so
				// non-Employee entries are dropped. A response that is not a List yields an empty
				// list rather than an exception.
				MMCUtil.syncEmployeeList(this, (resp) -> {
					List<Employee> employees = new ArrayList<>();
					if (resp instanceof List<?>) {
						for (Object employee : (List<?>)resp) {
							if (employee instanceof Employee) {
								employees.add((Employee)employee);
							}
						}
					}
					// Reached only after the sync callback has fired, so the picker opens only
					// once the server has answered.
					enterSelEmployee(employees);
				});
			} else {
				enterSelEmployee(employeeList);
			}
			break;
		default:
			// Anything not matched above is treated as a help item. "H_AUTHORITYMANAGER" is passed
			// as the key identifying this screen's instructions.
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_AUTHORITYMANAGER");
			break;
		}
	}
	
	/**
	 * Guards against an empty list, then opens the employee picker in its selection mode. The
	 * picker's callback hands the chosen target to enterAuthorizeList.
	 */
	private void enterSelEmployee(List<Employee> employeeList) {
		// A list that is empty (including one built from a non-list sync reply) stops here with a
		// prompt saying the store has no employees, and no picker is shown.
		if (Fusion.isEmpty(employeeList)) {
			MMCUtil.syncPrompt("店内没有任何员工");
			return;
		}
		mActivity.enter(new EmployeeManagerListFragment(mActivity, (target) -> {
			// The picker hands back an untyped target, which is cast to Employee. That employee's
			// own role decides which permission items are listed for them.
			Employee employee = (Employee)target;
			enterAuthorizeList(employee, employee.getRole());
		}, true));
	}
	
	/**
	 * Opens the permission detail screen. A null employee means role-wide permissions, sent with a
	 * "role" header to the role endpoints. A non-null employee means per-employee permissions,
	 * sent with an "id" header to the per-employee endpoints. Both arguments are captured by the
	 * anonymous fragment and used again on load and on submit.
	 */
	private void enterAuthorizeList(final Employee employee, final Role role) {
		mActivity.enter(new CommonListFragment(mActivity) {
			// Stays null until the load request succeeds. fillListView and the AuthorizeItem
			// constructor rely on it being set before any item is built.
			private RolePermission rolePermission = null;
			// Set by the first toggle and never cleared. It decides whether confirm posts to the
			// server and what isBackConfirm reports.
			private boolean changed = false;
			@Override
			public String getPromptText() {
				return "权限详细界面";
			}

			@Override
			public void fillListView(List<ListItem> list) {
				// On the first fill, no permissions are loaded yet, so the list stays empty and
				// the load request is started. The load's success handler sets rolePermission and
				// refreshes, and the next fill then takes the building path below.
				if (null == rolePermission) {
					getRoleAuthority();
					return;
				}
				// The role picks the item set. Keys in each branch share a prefix (e_, m_, c_)
				// that matches the role. A role other than these three gets no toggle items, only
				// the confirm entry.
				if (Role.EMPLOYEE == role) {
					// Each AuthorizeItem pairs a label with the permission key that RolePermission
					// reads and toggles. The key string is the link to the stored map, so it must
					// match what RolePermission and the server expect.
					list.add(new AuthorizeItem(R.string.employee_enableworkqueue, mActivity.getString(R.string.employee_enableworkqueue), "e_wq"));

					list.add(new AuthorizeItem(R.string.employee_enableannouncement, mActivity.getString(R.string.employee_enableannouncement), "e_an"));
				}else if (Role.MANAGER == role) {
					list.add(new AuthorizeItem(R.string.storemanager_enableaddservice, mActivity.getString(R.string.storemanager_enableaddservice), "m_as"));
					list.add(new AuthorizeItem(R.string.storemanager_enableupdateservice, mActivity.getString(R.string.storemanager_enableupdateservice), "m_us"));
					list.add(new AuthorizeItem(R.string.storemanager_enabledeleteservice, mActivity.getString(R.string.storemanager_enabledeleteservice), "m_ds"));
					list.add(new AuthorizeItem(R.string.storemanager_enablerolesetting, mActivity.getString(R.string.storemanager_enablerolesetting), "m_rls"));
					list.add(new AuthorizeItem(R.string.storemanager_enableannouncement, mActivity.getString(R.string.storemanager_enableannouncement), "m_an"));
					list.add(new AuthorizeItem(R.string.storemanager_enablechargeactivitymanage, mActivity.getString(R.string.storemanager_enablechargeactivitymanage), "m_cam"));

					// Customer-related permissions follow. Several labels here are reused in the
					// cashier branch but with different key prefixes.
					list.add(new AuthorizeItem(R.string.storemanager_enabledeletecastomer, mActivity.getString(R.string.storemanager_enabledeletecastomer), "m_dc"));
					list.add(new AuthorizeItem(R.string.storemanager_enabletransfer, mActivity.getString(R.string.storemanager_enabletransfer), "m_tf"));
					list.add(new AuthorizeItem(R.string.storemanager_enableaddbatchcustomers, mActivity.getString(R.string.storemanager_enableaddbatchcustomers), "m_abc"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecustomerexactquery, mActivity.getString(R.string.storemanager_enablecustomerexactquery), "m_ceq"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecustomerfuzzyquery, mActivity.getString(R.string.storemanager_enablecustomerfuzzyquery), "m_cfq"));
					list.add(new AuthorizeItem(R.string.storemanager_enableaddcustomer, mActivity.getString(R.string.storemanager_enableaddcustomer), "m_ac"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecustomerrecharge, mActivity.getString(R.string.storemanager_enablecustomerrecharge), "m_cr"));
					list.add(new AuthorizeItem(R.string.storemanager_enableclearcustomerpasswd, mActivity.getString(R.string.storemanager_enableclearcustomerpasswd), "m_ccp"));
					list.add(new AuthorizeItem(R.string.storemanager_enableupdatepassword, mActivity.getString(R.string.storemanager_enableupdatepassword), "m_up"));
					list.add(new AuthorizeItem(R.string.storemanager_enableupdatewxpasswd, mActivity.getString(R.string.storemanager_enableupdatewxpasswd), "m_upwx"));
					list.add(new AuthorizeItem(R.string.clearwxpassword, mActivity.getString(R.string.clearwxpassword), "m_cwx"));
					list.add(new AuthorizeItem(R.string.storemanager_enabledelaycustomervalidityperiod, mActivity.getString(R.string.storemanager_enabledelaycustomervalidityperiod), "m_dcv"));
					list.add(new AuthorizeItem(R.string.storemanager_enablemodifycustomergrade, mActivity.getString(R.string.storemanager_enablemodifycustomergrade), "m_mcg"));
					list.add(new AuthorizeItem(R.string.storemanager_enableupdatecustomerinfo, mActivity.getString(R.string.storemanager_enableupdatecustomerinfo), "m_uci"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecheckconsumelog, mActivity.getString(R.string.storemanager_enablecheckconsumelog), "m_ccsl"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecheckchargelog, mActivity.getString(R.string.storemanager_enablecheckchargelog), "m_ccgl"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecheckcustomerlog, mActivity.getString(R.string.storemanager_enablecheckcustomerlog), "m_cctl"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelock, mActivity.getString(R.string.storemanager_enablelock), "m_lul"));
					list.add(new AuthorizeItem(R.string.storemanager_enableunlock, mActivity.getString(R.string.storemanager_enableunlock), "m_lul1"));
					list.add(new AuthorizeItem(R.string.storemanager_enablechangecard, mActivity.getString(R.string.storemanager_enablechangecard), "m_cc"));
					list.add(new AuthorizeItem(R.string.storemanager_enable_create_card, mActivity.getString(R.string.storemanager_enable_create_card), "m_vcc"));
					list.add(new AuthorizeItem(R.string.storemanager_enableworkqueuemanage, mActivity.getString(R.string.storemanager_enableworkqueuemanage), "m_wqm"));
					list.add(new AuthorizeItem(R.string.storemanager_enableservicemanage, mActivity.getString(R.string.storemanager_enableservicemanage), "m_sm"));
					list.add(new AuthorizeItem(R.string.storemanager_enableemployeemanage, mActivity.getString(R.string.storemanager_enableemployeemanage), "m_em"));
					list.add(new AuthorizeItem(R.string.storemanager_enableemployeetitlemanage, mActivity.getString(R.string.storemanager_enableemployeetitlemanage), "m_etm"));
					list.add(new AuthorizeItem(R.string.storemanager_enableaddsubtractmanage, mActivity.getString(R.string.storemanager_enableaddsubtractmanage), "m_asm"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecustomergrademanage, mActivity.getString(R.string.storemanager_enablecustomergrademanage), "m_cgm"));
					list.add(new AuthorizeItem(R.string.storemanager_enablechargeactivitymanage, mActivity.getString(R.string.storemanager_enablechargeactivitymanage), "m_cam"));
					list.add(new AuthorizeItem(R.string.storemanager_enablepaymentmanage, mActivity.getString(R.string.storemanager_enablepaymentmanage), "m_pm"));
					list.add(new AuthorizeItem(R.string.storemanager_enableworktokensetting, mActivity.getString(R.string.storemanager_enableworktokensetting), "m_wts"));
					list.add(new AuthorizeItem(R.string.storemanager_enableroomsetting, mActivity.getString(R.string.storemanager_enableroomsetting), "m_rms"));
					list.add(new AuthorizeItem(R.string.storemanager_enablecardcharge_deduct_manage, mActivity.getString(R.string.storemanager_enablecardcharge_deduct_manage), "m_ccdm"));
					list.add(new AuthorizeItem(R.string.storemanager_enablebalancemanager, mActivity.getString(R.string.storemanager_enablebalancemanager), "m_bm"));
					list.add(new AuthorizeItem(R.string.storemanager_wageprepays_manage_menu, mActivity.getString(R.string.storemanager_wageprepays_manage_menu), "m_wppm"));

					// Statistics and "both ends" add/modify/delete permissions.
					list.add(new AuthorizeItem(R.string.storemanager_enableviewstatistics, mActivity.getString(R.string.storemanager_enableviewstatistics), "m_vstat"));
					list.add(new AuthorizeItem(R.string.storemanager_enablebothendsadd, mActivity.getString(R.string.storemanager_enablebothendsadd), "m_bea"));
					list.add(new AuthorizeItem(R.string.storemanager_enablebothendsmodify, mActivity.getString(R.string.storemanager_enablebothendsmodify), "m_bem"));
					list.add(new AuthorizeItem(R.string.storemanager_enablebothendsdelete, mActivity.getString(R.string.storemanager_enablebothendsdelete), "m_bed"));

					// These three labels are shared resources, not role-specific strings. Only the
					// key prefix tells the manager entry apart from the cashier entry.
					list.add(new AuthorizeItem(R.string.customerqueryphonenumber, mActivity.getString(R.string.customerqueryphonenumber), "m_cqp"));
					list.add(new AuthorizeItem(R.string.updateconsumelog, mActivity.getString(R.string.updateconsumelog), "m_udcr"));
					list.add(new AuthorizeItem(R.string.updatechargelog, mActivity.getString(R.string.updatechargelog), "m_udrr"));

					// Round-fixing and points permissions; reset_points and clear-all/selected/add
					// points each have their own key.
					list.add(new AuthorizeItem(R.string.fixrounds, mActivity.getString(R.string.fixrounds), "m_fr"));
					list.add(new AuthorizeItem(R.string.reset_points, mActivity.getString(R.string.reset_points), "m_cp"));
					list.add(new AuthorizeItem(R.string.storemanager_enableclearallpoints, mActivity.getString(R.string.storemanager_enableclearallpoints), "m_cap"));
					list.add(new AuthorizeItem(R.string.storemanager_enableclearselectedpoints, mActivity.getString(R.string.storemanager_enableclearselectedpoints), "m_csp"));
					list.add(new AuthorizeItem(R.string.storemanager_enableaddpoints, mActivity.getString(R.string.storemanager_enableaddpoints), "m_ap"));
					
					list.add(new AuthorizeItem(R.string.lookup_employee_deduct, mActivity.getString(R.string.lookup_employee_deduct), "m_lued"));

					//设置
					list.add(new AuthorizeItem(R.string.storemanager_setting_workerorder, mActivity.getString(R.string.storemanager_setting_workerorder), "m_s_wo"));
					// Setting-related permissions. The settings group begins with the workerorder
					// entry just above.
					list.add(new AuthorizeItem(R.string.storemanager_setting_print, mActivity.getString(R.string.storemanager_setting_print), "m_sprint"));
					list.add(new AuthorizeItem(R.string.storemanager_setting_massage, mActivity.getString(R.string.storemanager_setting_massage), "m_smassage"));
					list.add(new AuthorizeItem(R.string.storemanager_setting_voice, mActivity.getString(R.string.storemanager_setting_voice), "m_svoice"));
					list.add(new AuthorizeItem(R.string.storemanager_setting_vipsurvivetime, mActivity.getString(R.string.storemanager_setting_vipsurvivetime), "m_svipsurvivetime"));
					list.add(new AuthorizeItem(R.string.storemanager_setting_linkage, mActivity.getString(R.string.storemanager_setting_linkage), "m_slinkage"));
					list.add(new AuthorizeItem(R.string.storemanager_setting_icoption, mActivity.getString(R.string.storemanager_setting_icoption), "m_sicoption"));
					list.add(new AuthorizeItem(R.string.storemanager_setting_localmessage, mActivity.getString(R.string.storemanager_setting_localmessage), "m_slocalmessage"));

					// The enablelook_* entries form a block of viewing permissions for records and
					// logs, each with an m_el_ key.
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_consume, mActivity.getString(R.string.storemanager_enablelook_consume), "m_el_c"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_expresscheckout, mActivity.getString(R.string.storemanager_enablelook_expresscheckout), "m_el_ec"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_vipregistercard, mActivity.getString(R.string.storemanager_enablelook_vipregistercard), "m_el_vrc"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_viprecharge, mActivity.getString(R.string.storemanager_enablelook_viprecharge), "m_el_vr"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_employeeservices, mActivity.getString(R.string.storemanager_enablelook_employeeservices), "m_el_es"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_services, mActivity.getString(R.string.storemanager_enablelook_services), "m_el_s"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_cashlog, mActivity.getString(R.string.storemanager_enablelook_cashlog), "m_el_cl"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_blancelog, mActivity.getString(R.string.storemanager_enablelook_blancelog), "m_el_bl"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_viptranaccounts, mActivity.getString(R.string.storemanager_enablelook_viptranaccounts), "m_el_vtac"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_viplog, mActivity.getString(R.string.storemanager_enablelook_viplog), "m_el_vl"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_chargeandregcard, mActivity.getString(R.string.storemanager_enablelook_chargeandregcard), "m_el_carc"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_trancard, mActivity.getString(R.string.storemanager_enablelook_trancard), "m_el_tc"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_shiftwork, mActivity.getString(R.string.storemanager_enablelook_shiftwork), "m_el_sw"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_addsub, mActivity.getString(R.string.storemanager_enablelook_addsub), "m_el_as"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_goodsconsume, mActivity.getString(R.string.storemanager_enablelook_goodsconsume), "m_el_gc"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_goodsputin, mActivity.getString(R.string.storemanager_enablelook_goodsputin), "m_el_gpi"));
					list.add(new AuthorizeItem(R.string.storemanager_enablelook_goodsdeduct, mActivity.getString(R.string.storemanager_enablelook_goodsdeduct), "m_el_gd"));
					list.add(new AuthorizeItem(R.string.storemanager_enableallservicemanage, mActivity.getString(R.string.storemanager_enableallservicemanage), "m_easm"));
					list.add(new AuthorizeItem(R.string.storemanager_enableemployeeapplication, mActivity.getString(R.string.storemanager_enableemployeeapplication), "m_ea"));
					list.add(new AuthorizeItem(R.string.storemanager_enablegoodmanage, mActivity.getString(R.string.storemanager_enablegoodmanage), "m_gm"));
					list.add(new AuthorizeItem(R.string.storemanager_enablestoregoodmanage, mActivity.getString(R.string.storemanager_enablestoregoodmanage), "m_sgm"));
					list.add(new AuthorizeItem(R.string.storemanager_updata_goodssellrecord, mActivity.getString(R.string.storemanager_updata_goodssellrecord), "m_gsr_d"));
					list.add(new AuthorizeItem(R.string.updategoodsbuylog, mActivity.getString(R.string.updategoodsbuylog), "m_gbr_m"));
					// The remaining manager-only entries, several of which use shared labels such
					// as settings and reservation_manager.
					list.add(new AuthorizeItem(R.string.storemanager_show_vip_business, mActivity.getString(R.string.storemanager_show_vip_business), "m_show_vip_business"));
					list.add(new AuthorizeItem(R.string.reservation_manager, mActivity.getString(R.string.reservation_manager), "m_reservation_update"));
					list.add(new AuthorizeItem(R.string.settings, mActivity.getString(R.string.settings), "m_store_options"));
					list.add(new AuthorizeItem(R.string.storemanager_enable_queue_manage, mActivity.getString(R.string.storemanager_enable_queue_manage), "m_dqm"));
					list.add(new AuthorizeItem(R.string.storemanager_enable_discount_manage, mActivity.getString(R.string.storemanager_enable_discount_manage), "m_dam"));
					list.add(new AuthorizeItem(R.string.data_recovery, mActivity.getString(R.string.data_recovery), "m_dr"));
					list.add(new AuthorizeItem(R.string.payroll_manage, mActivity.getString(R.string.payroll_manage), "m_epr"));
				}else if (Role.CASHIER == role) {
					// Customer-related cashier permissions, in the same order as the manager
					// block.
					list.add(new AuthorizeItem(R.string.cashier_enabledeletecastomer, mActivity.getString(R.string.cashier_enabledeletecastomer), "c_dc"));
					list.add(new AuthorizeItem(R.string.cashier_enabletransfer, mActivity.getString(R.string.cashier_enabletransfer), "c_tf"));
					list.add(new AuthorizeItem(R.string.cashier_enableaddbatchcustomers, mActivity.getString(R.string.cashier_enableaddbatchcustomers), "c_abc"));
					list.add(new AuthorizeItem(R.string.cashier_enablecustomerexactquery, mActivity.getString(R.string.cashier_enablecustomerexactquery), "c_ceq"));
					list.add(new AuthorizeItem(R.string.cashier_enablecustomerfuzzyquery, mActivity.getString(R.string.cashier_enablecustomerfuzzyquery), "c_cfq"));
					list.add(new AuthorizeItem(R.string.cashier_enableaddcustomer, mActivity.getString(R.string.cashier_enableaddcustomer), "c_ac"));
					list.add(new AuthorizeItem(R.string.cashier_enablecustomerrecharge, mActivity.getString(R.string.cashier_enablecustomerrecharge), "c_cr"));
					list.add(new AuthorizeItem(R.string.cashier_enableclearcustomerpasswd, mActivity.getString(R.string.cashier_enableclearcustomerpasswd), "c_ccp"));
					list.add(new AuthorizeItem(R.string.cashier_enablemodifycustomergrade, mActivity.getString(R.string.cashier_enablemodifycustomergrade), "c_mcg"));
					list.add(new AuthorizeItem(R.string.cashier_enableupdatecustomerinfo, mActivity.getString(R.string.cashier_enableupdatecustomerinfo), "c_uci"));
					list.add(new AuthorizeItem(R.string.cashier_enableupdatepassword, mActivity.getString(R.string.cashier_enableupdatepassword), "c_up"));
					list.add(new AuthorizeItem(R.string.cashier_enableupdatewxpasswd, mActivity.getString(R.string.cashier_enableupdatewxpasswd), "c_upwx"));
					list.add(new AuthorizeItem(R.string.clearwxpassword, mActivity.getString(R.string.clearwxpassword), "c_cwx"));
					list.add(new AuthorizeItem(R.string.cashier_enabledelaycustomervalidityperiod, mActivity.getString(R.string.cashier_enabledelaycustomervalidityperiod), "c_dcv"));
					list.add(new AuthorizeItem(R.string.cashier_enablecheckconsumelog, mActivity.getString(R.string.cashier_enablecheckconsumelog), "c_ccsl"));
					list.add(new AuthorizeItem(R.string.cashier_enablecheckchargelog, mActivity.getString(R.string.cashier_enablecheckchargelog), "c_ccgl"));
					list.add(new AuthorizeItem(R.string.cashier_enablecheckcustomerlog, mActivity.getString(R.string.cashier_enablecheckcustomerlog), "c_cctl"));
					list.add(new AuthorizeItem(R.string.cashier_enablelock, mActivity.getString(R.string.cashier_enablelock), "c_lul"));
					list.add(new AuthorizeItem(R.string.cashier_enableunlock, mActivity.getString(R.string.cashier_enableunlock), "c_lul1"));
					list.add(new AuthorizeItem(R.string.cashier_enablechangecard, mActivity.getString(R.string.cashier_enablechangecard), "c_cc"));
					list.add(new AuthorizeItem(R.string.cashier_enable_create_card, mActivity.getString(R.string.cashier_enable_create_card), "c_vcc"));
					list.add(new AuthorizeItem(R.string.cashier_enableworkqueuemanage, mActivity.getString(R.string.cashier_enableworkqueuemanage), "c_wqm"));
					list.add(new AuthorizeItem(R.string.cashier_enablebalancemanager, mActivity.getString(R.string.cashier_enablebalancemanager), "c_bm"));
					list.add(new AuthorizeItem(R.string.cashier_wageprepays_manage_menu, mActivity.getString(R.string.cashier_wageprepays_manage_menu), "c_wppm"));

					list.add(new AuthorizeItem(R.string.cashier_enableviewstatistics, mActivity.getString(R.string.cashier_enableviewstatistics), "c_vstat"));
					list.add(new AuthorizeItem(R.string.cashier_enablebothendsadd, mActivity.getString(R.string.cashier_enablebothendsadd), "c_bea"));
					list.add(new AuthorizeItem(R.string.cashier_enablebothendsmodify, mActivity.getString(R.string.cashier_enablebothendsmodify), "c_bem"));
					list.add(new AuthorizeItem(R.string.cashier_enablebothendsdelete, mActivity.getString(R.string.cashier_enablebothendsdelete), "c_bed"));

					list.add(new AuthorizeItem(R.string.customerqueryphonenumber, mActivity.getString(R.string.customerqueryphonenumber), "c_cqp"));
					list.add(new AuthorizeItem(R.string.updateconsumelog, mActivity.getString(R.string.updateconsumelog), "c_udcr"));
					list.add(new AuthorizeItem(R.string.updatechargelog, mActivity.getString(R.string.updatechargelog), "c_udrr"));

					list.add(new AuthorizeItem(R.string.fixrounds, mActivity.getString(R.string.fixrounds), "c_fr"));
					list.add(new AuthorizeItem(R.string.reset_points, mActivity.getString(R.string.reset_points), "c_cp"));
					list.add(new AuthorizeItem(R.string.cashier_enableclearallpoints, mActivity.getString(R.string.cashier_enableclearallpoints), "c_cap"));
					list.add(new AuthorizeItem(R.string.cashier_enableclearselectedpoints, mActivity.getString(R.string.cashier_enableclearselectedpoints), "c_csp"));
					list.add(new AuthorizeItem(R.string.cashier_enableaddpoints, mActivity.getString(R.string.cashier_enableaddpoints), "c_ap"));

					// Same shared label as in the manager branch, with the c_ key.
					list.add(new AuthorizeItem(R.string.lookup_employee_deduct, mActivity.getString(R.string.lookup_employee_deduct), "c_lued"));

					//设置
					list.add(new AuthorizeItem(R.string.cashier_setting_workerorder, mActivity.getString(R.string.cashier_setting_workerorder), "c_s_wo"));
					// Cashier settings block, matching the manager settings entries one for one.
					list.add(new AuthorizeItem(R.string.cashier_setting_print, mActivity.getString(R.string.cashier_setting_print), "c_sprint"));
					list.add(new AuthorizeItem(R.string.cashier_setting_massage, mActivity.getString(R.string.cashier_setting_massage), "c_smassage"));
					list.add(new AuthorizeItem(R.string.cashier_setting_voice, mActivity.getString(R.string.cashier_setting_voice), "c_svoice"));
					list.add(new AuthorizeItem(R.string.cashier_setting_vipsurvivetime, mActivity.getString(R.string.cashier_setting_vipsurvivetime), "c_svipsurvivetime"));
					list.add(new AuthorizeItem(R.string.cashier_setting_linkage, mActivity.getString(R.string.cashier_setting_linkage), "c_slinkage"));
					list.add(new AuthorizeItem(R.string.cashier_setting_icoption, mActivity.getString(R.string.cashier_setting_icoption), "c_sicoption"));
					list.add(new AuthorizeItem(R.string.cashier_setting_localmessage, mActivity.getString(R.string.cashier_setting_localmessage), "c_slocalmessage"));

					// Cashier viewing permissions, each with a c_el_ key.
					list.add(new AuthorizeItem(R.string.cashier_enablelook_consume, mActivity.getString(R.string.cashier_enablelook_consume), "c_el_c"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_expresscheckout, mActivity.getString(R.string.cashier_enablelook_expresscheckout), "c_el_ec"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_vipregistercard, mActivity.getString(R.string.cashier_enablelook_vipregistercard), "c_el_vrc"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_viprecharge, mActivity.getString(R.string.cashier_enablelook_viprecharge), "c_el_vr"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_employeeservices, mActivity.getString(R.string.cashier_enablelook_employeeservices), "c_el_es"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_services, mActivity.getString(R.string.cashier_enablelook_services), "c_el_s"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_cashlog, mActivity.getString(R.string.cashier_enablelook_cashlog), "c_el_cl"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_blancelog, mActivity.getString(R.string.cashier_enablelook_blancelog), "c_el_bl"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_viptranaccounts, mActivity.getString(R.string.cashier_enablelook_viptranaccounts), "c_el_vtac"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_viplog, mActivity.getString(R.string.cashier_enablelook_viplog), "c_el_vl"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_chargeandregcard, mActivity.getString(R.string.cashier_enablelook_chargeandregcard), "c_el_carc"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_trancard, mActivity.getString(R.string.cashier_enablelook_trancard), "c_el_tc"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_shiftwork, mActivity.getString(R.string.cashier_enablelook_shiftwork), "c_el_sw"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_addsub, mActivity.getString(R.string.cashier_enablelook_addsub), "c_el_as"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_goodsconsume, mActivity.getString(R.string.cashier_enablelook_goodsconsume), "c_el_gc"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_goodsputin, mActivity.getString(R.string.cashier_enablelook_goodsputin), "c_el_gpi"));
					list.add(new AuthorizeItem(R.string.cashier_enablelook_goodsdeduct, mActivity.getString(R.string.cashier_enablelook_goodsdeduct), "c_el_gd"));
					list.add(new AuthorizeItem(R.string.cashier_updata_goodssellrecord, mActivity.getString(R.string.cashier_updata_goodssellrecord), "c_gsr_d"));
					list.add(new AuthorizeItem(R.string.updategoodsbuylog, mActivity.getString(R.string.updategoodsbuylog), "c_gbr_m"));
					list.add(new AuthorizeItem(R.string.cashier_show_vip_business, mActivity.getString(R.string.cashier_show_vip_business), "c_show_vip_business"));
					list.add(new AuthorizeItem(R.string.reservation_manager, mActivity.getString(R.string.reservation_manager), "c_reservation_update"));
					list.add(new AuthorizeItem(R.string.settings, mActivity.getString(R.string.settings), "c_store_options"));
					list.add(new AuthorizeItem(R.string.cashier_enable_queue_manage, mActivity.getString(R.string.cashier_enable_queue_manage), "c_dqm"));
					list.add(new AuthorizeItem(R.string.payroll_manage, mActivity.getString(R.string.payroll_manage), "c_epr"));
				}
				// The confirm entry is a plain MmcListItem, not an AuthorizeItem. onCmdItemClicked
				// tells it apart by that type alone.
				list.add(new MmcListItem(R.string.comfirmsubmit, mActivity.getString(R.string.comfirmsubmit)));
			}

			// Routes clicks by item type. Permission items flip locally. Any other item is treated
			// as confirm.
			@Override
			public void onCmdItemClicked(CmdListItem item) {
				if (item instanceof AuthorizeItem) {
					((AuthorizeItem)item).toggle();
				} else if (!changed) {
					// With nothing toggled, confirm shows the success prompt and leaves without
					// sending a request.
					MMCUtil.syncForcePrompt("提交成功");
					mActivity.back();
				} else {
					// At least one toggle happened, so the full permission map is posted.
					submit();
				}
			}

			// Returns true once any item has been toggled, which lets the base class treat leaving
			// with unsaved toggles differently.
			@Override
			public boolean isBackConfirm() {
				return changed;
			}

			// Posts every permission currently held in rolePermission, not only the toggled ones,
			// so the server receives the complete map.
			private void submit() {
				MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "提交修改");
				// The permission map is serialized with fastjson (the false argument turns off
				// pretty formatting) and sent as an "authority" header rather than a body.
				dlg.setHeader("authority", JSON.toJSONString(rolePermission.getPermissionMap(), false));
				String url;
				// Same role-versus-employee split as in getRoleAuthority, so a save goes to the
				// same scope that was loaded.
				if (null == employee) {
					dlg.setHeader("role", role.name());
					url = MMCUtil.getUrl("api/employee/setroleauthority.do");
				} else {
					dlg.setHeader("id", String.valueOf(employee.getId()));
					url = MMCUtil.getUrl("api/employee/setauthority.do");
				}
				// Only success is overridden here. On success the user is told the save worked and
				// the detail screen is popped.
				dlg.request(url, new ApiResponseIAsyncPostTask() {
					@Override
					public boolean onSuccess() {
						MMCUtil.syncForcePrompt("提交成功");
						mActivity.back();
						return true;
					}
				});
			}

			// Fetches the stored permissions for the role or the employee. It is called from
			// fillListView while rolePermission is null, and its success handler is what unblocks
			// item building.
			private void getRoleAuthority() {
				// The request runs inside a dialog, so the loading text "加载权限设置" is shown while it
				// is in flight.
				MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "加载权限设置");
				String url;
				if (null == employee) {
					dlg.setHeader("role", role.name());
					url = MMCUtil.getUrl("api/employee/getroleauthority.do");
				} else {
					dlg.setHeader("id", String.valueOf(employee.getId()));
					url = MMCUtil.getUrl("api/employee/getauthority.do");
				}
				dlg.request(url, new AsyncPostDialog.IAsyncPostTask() {
					// Written by handleResponse and read later by onSuccess and onFail, so
					// handleResponse must run first. It stays null when parsing fails.
					DataResponse<String> response = null;
					@Override
					public int handleResponse(String data) {
						try {
							// The TypeReference keeps the generic DataResponse<String> type at
							// runtime, so getObject returns the raw permission string.
							response = JSON.parseObject(data, new TypeReference<DataResponse<String>>(){});
							if (null != response) {
								// The server's own code is passed back as the handling result. The
								// dialog class decides from it whether onSuccess or onFail runs.
								return response.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached when parsing throws or returns null; HANDLE_EXCEPTION signals
						// that outcome to the dialog.
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}

					// Order matters here. The payload is handed to RolePermission.resetInstance
					// first, then a fresh RolePermission is created. After that, refreshListView
					// leads fillListView to see a non-null value and build the items.
					@Override
					public boolean onSuccess() {
						RolePermission.resetInstance(response.getObject());
						rolePermission = new RolePermission();
						refreshListView();
						return true;
					}

					// Any failed load leaves the screen. The finally block calls back even when a
					// server message is shown, so the user never stays on an empty detail list.
					@Override
					public boolean onFail() {
						try {
							// A server-supplied result message is shown when there is one, and
							// true is returned. Without a message, false is returned, which leaves
							// the reaction to the dialog.
							if (null != response && null != response.getResult()) {
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
						} finally {
							mActivity.back();
						}
						return false;
					}
				});
			}

			// A list item bound to one permission key. Its description text (cmdDes) shows the
			// key's current state as reported by RolePermission.
			class AuthorizeItem extends MmcListItem {
				/**
				 * Fixed for the item's life; every toggle and description lookup goes through this
				 * key.
				 */
				private final String permissionKey;
				public AuthorizeItem(int cmdStrId, String cmdStr, String permissionKey) {
					super(cmdStrId, cmdStr);
					this.permissionKey = permissionKey;
					// Reads rolePermission in the constructor, so items can only be created after
					// loading. fillListView's early return keeps this true.
					cmdDes = rolePermission.getPermissionDes(permissionKey);
				}

				/**
				 * Flips one permission in memory only. Nothing is sent until the confirm item is
				 * tapped.
				 */
				private void toggle() {
					// Setting this first means confirm will post, and isBackConfirm reports true
					// from here on.
					changed = true;
					rolePermission.togglePermission(permissionKey);
					// The description is re-read after the flip, so the row and the prompt show
					// the new state rather than the old one.
					cmdDes = rolePermission.getPermissionDes(permissionKey);
					refreshListView();
					// The prompt is the new state description placed right before the item's
					// label, giving the user immediate feedback on what changed.
					MMCUtil.syncForcePrompt(cmdDes + cmdStr);
				}
			}
		});
	}

	/**
	 * Prompt text for the top-level menu; the detail screen supplies its own.
	 */
	@Override
	public String getPromptText() {
		return "权限管理界面";
	}
}
