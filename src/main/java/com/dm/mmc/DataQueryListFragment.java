/*
 * Builds the data-query menu and routes each chosen entry to a log or list screen. fillListView
 * adds one execute item per permission key through RolePermission, then appends the help item.
 * onCmdItemClicked switches on the clicked item's string id. Most cases first push a
 * P3A4DateListFragment whose handler receives the chosen criteria and then pushes the result
 * screen on top of it. queryLog and enterQuerySellDeduct are helpers: the first builds
 * customer-log filters, the second opens an employee picker, before that same date step.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Criteria;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.query.commission.CommissionLogListFragment;
import com.dm.mmc.query.consume.ConsumeLogListFragment;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * 数据查询
 * 
 */
public class DataQueryListFragment extends CommonListFragment {
	
	public DataQueryListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		Role role = MemCache.getRole();
		// The ternary tests only for CASHIER, so any other role, including a null role from
		// MemCache, uses the m_ variant of each key.
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_c" : "m_el_c", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_ec" : "m_el_ec", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_vrc" : "m_el_vrc", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_vr" : "m_el_vr", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_es" : "m_el_es", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_s" : "m_el_s", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_cl" : "m_el_cl", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_bl" : "m_el_bl", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_vtac" : "m_el_vtac", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_vl" : "m_el_vl", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_carc" : "m_el_carc", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_tc" : "m_el_tc", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_sw" : "m_el_sw", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_as" : "m_el_as", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_wppm" : "m_wppm", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_gpi" : "m_el_gpi", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_gc" : "m_el_gc", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, role == Role.CASHIER ? "c_el_gd" : "m_el_gd", mActivity);
		
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// Each case pushes a new fragment onto mActivity, keyed by the string resource id carried
		// by the clicked item.
		switch (item.cmdStrId) {
		case R.string.query_consume_log:
			mActivity.enter(new MajorPaymentListFragment(mActivity));
			break;
		case R.string.query_goods_sell:
			mActivity.enter(new MajorPaymentListFragment(mActivity, true));
			break;
		case R.string.query_server_log:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					String criteria = (String) object;
					mActivity.enter(new ServiceLogListFragment(mActivity, criteria));
				}
			}));
			break;
		case R.string.query_customercreate_log:
			// The account-creation log accepts two actions, which queryLog joins with OR.
			queryLog(CustomerAction.CREATE, CustomerAction.OPEN);
			break;
		case R.string.query_transfer_log:
			queryLog(CustomerAction.TRANSFEROUT);
			break;
		case R.string.query_recharge_log:
			queryLog(CustomerAction.RECHARGE);
			break;
		case R.string.query_change_log:
			queryLog(CustomerAction.CHANGE);
			break;
		case R.string.query_recommenddeduct_log:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					final String criteria = (String) object;
					// The commission list needs the employee list. When PreferenceCache has none,
					// the sync runs first and the list is entered only from its callback. criteria
					// is final so that nested callback can capture it.
					if (PreferenceCache.getEmployeeList() == null) {
						MMCUtil.syncEmployeeList(DataQueryListFragment.this, new RefreshRequestHandler() {
							@Override 
							public void onRefreshRequest(Object object) {
								mActivity.enter(new CommissionLogListFragment(mActivity, criteria));
							}
						});	
					} else {
						mActivity.enter(new CommissionLogListFragment(mActivity, criteria));
					}
				}
			}));
			break;
		case R.string.query_gooddeduct_sell:
			// Unlike the commission case, this check uses Fusion.isEmpty, so an empty list also
			// triggers a sync. If the sync fails, asyncFailed does nothing and the picker never
			// opens.
			if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
				AsyncMemCacheUtils.syncEmployeeList(mActivity, new AsyncMemCacheUtils.AsyncPostCallback() {
					@Override
					public void asyncSuccess(Object... data) {
						enterQuerySellDeduct();
					}
					@Override
					public void asyncFailed(Object... data) {}
				});
			} else {
				enterQuerySellDeduct();
			}
			break;
		case R.string.query_cashier_log:
			mActivity.enter(new CashierLogQueryConditionListFragment(mActivity));
			break;
		case R.string.query_employeeserver_log:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					String criteria = (String) object;
					mActivity.enter(new EmployeServerListFragment(mActivity, criteria));
				}
			}));
			break;
		case R.string.query_customer_log:
			queryLog();
			break;
		case R.string.query_goods_in:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					String criteria = (String) object;
					mActivity.enter(new CommodityInLogListFragment(mActivity, criteria));
				}
			}, true));
			break;
		case R.string.query_changeshifts_log:
			mActivity.enter(new ChangeShiftsLogQueryConditionListFragment(mActivity));
			break;
		case R.string.query_fastcheckout_log:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					String criteria = (String) object;
					// Fast-checkout records are narrowed by ANDing temperory = 1 onto the chosen
					// criteria string.
					criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("temperory", 1));
					mActivity.enter(new ConsumeLogListFragment(mActivity, criteria, true, true));
				}
			}, false, true));
			break;
		case R.string.query_balancelog:
			mActivity.enter(new BalanceLogQueryConditionListFragment(mActivity));
			break;
		case R.string.query_wageprepay_log:
			mActivity.enter(new P3A4DateListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					// This constructor delivers a Criteria object rather than a string. Non-null
					// means a month was chosen, read from the static
					// P3A4DateListFragment.getMonth(). Null sets isClear and leaves month empty.
					Criteria c = (Criteria)object;
					boolean isClear = false;
					String month = "";
					if(c != null){
						month = P3A4DateListFragment.getMonth();
						isClear = false;
					}else{
						isClear = true;
					}
					// back() is called before the condition screen is entered, which the
					// string-criteria cases do not do.
					mActivity.back();
					mActivity.enter(new WageprepaytLogConditionListFragment(mActivity, isClear, month));
				}
			},true));
			break;
		case R.string.query_addsubtract_log:
			mActivity.enter(new P3A4DateListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					Criteria c = (Criteria)object;
					boolean isClear = false;
					String month = "";
					if(c != null){
						month = P3A4DateListFragment.getMonth();
						isClear = false;
					}else{
						isClear = true;
					}
					mActivity.back();
					mActivity.enter(new AddSubtractLogConditionListFragment(mActivity, isClear, month));
				}
			},true));
			break;
		default:
			// Any id not matched above is handed to helpItemOnClick with the H_DATAQUERY key.
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_DATAQUERY");
			break;
		}
	}
	
	/**
	 * Chains three screens: an anonymous employee picker, then P3A4DateListFragment, then
	 * SellDeductListFragmemt. The picker's handler turns its argument into an id. An Employee
	 * gives its id, while null from a command click, or any non-Employee item, gives 0. That id is
	 * captured as final for the inner date callback, which passes it along with the criteria
	 * string.
	 */
	private void enterQuerySellDeduct() {
		mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
			@Override public void onRefreshRequest(Object object) {
				final int employeeId = object instanceof Employee ? ((Employee) object).getId() : 0;
				//进入时间选择
				mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
					@Override public void onRefreshRequest(Object object) {
						String criteria = (String) object;
						mActivity.enter(new SellDeductListFragmemt(mActivity, criteria, employeeId));
					}
				}));
			}
		}) {
			
			@Override
			public void fillListView(List<ListItem> listModel) {
				listModel.add(new MmcListItem(0, "所有员工"));
				// Callers reach here only after the emptiness check or a successful sync, so the
				// cached list is expected to be filled.
				listModel.addAll(PreferenceCache.getEmployeeList());
			}
			
			@Override
			public void onCmdItemClicked(CmdListItem item) {
				if (handler == null) return;
				handler.onRefreshRequest(null);
			}
			
			@Override
			public void onDataItemClicked(ListItem item) {
				if (handler == null) return;
				handler.onRefreshRequest(item);
			}
			
			@Override
			public String getPromptText() {
				return "员工选择界面";
			}
		});
	}
	
	/**
	 * 查询记录
	 */
	private void queryLog(final CustomerAction... customerActions) {
		// Builds a customer-log filter after a date choice. With actions, each becomes action =
		// ordinal, joined by OR. For example, CREATE, OPEN gives or(eq(action, CREATE.ordinal()),
		// eq(action, OPEN.ordinal())), and the first action is passed on as the log type. With no
		// actions, as from the customer-log entry, action stays null and the filter becomes
		// customerId > 0 instead.
		mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {
			@Override
			public void onRefreshRequest(Object object) {
				String criteria = (String) object;
				//过滤类型
				CustomerAction action = null;//当前过滤的类型 或者无
				String actionCriteria = null;
				if (customerActions != null && customerActions.length > 0) {
					action = customerActions[0];
					for (int i = 0; i < customerActions.length; i++) {
						CustomerAction customerAction = customerActions[i];
						if (i == 0) {
							actionCriteria = CriteriaUtil.eq("action", customerAction.ordinal());
						} else {
							actionCriteria = CriteriaUtil.or(actionCriteria, CriteriaUtil.eq("action", customerAction.ordinal()));
						}
					}
					criteria = CriteriaUtil.and(criteria, actionCriteria);
				} else {
					criteria = CriteriaUtil.and(criteria, CriteriaUtil.gt("customerId", 0));
				}
				
				// Every query is then restricted to the current store id.
				criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("storeId", PreferenceCache.getCurrentStoreId(mActivity)));
				// This is true only when the first action is CONSUME or RECHARGE. Of the callers
				// here, only the recharge log sets it.
				boolean needFusion = action == CustomerAction.CONSUME || action == CustomerAction.RECHARGE;
				mActivity.enter(new CustomerLogListFragment(mActivity, action, criteria, needFusion, -1));
			}
		}, false, true));
	}
	
	@Override
	public String getPromptText() {
		return "数据类型选择界面";
	}
}
