/*
 * Builds the store-management menu from the current role and permission keys, then opens the
 * matching screen when an entry is clicked. The two methods are linked by the string resource id
 * each list item carries: an entry added in fillListView is handled by the case with the same id
 * in onCmdItemClicked. The commission-settings screen is an anonymous list fragment. It labels its
 * rows from store options held in PreferenceCache and writes each change back as a StoreOption
 * through MMCUtil.changeStoreOption. The add/minus type screen opens only after
 * MMCUtil.syncEmployeeList calls back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.discount.fragment.TimePeriodDiscountManageFragment;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.recovery.helper.DataRecoveryAgentHandle;
import com.dm.mmc.reservation.wechat.WeChatReservationEmployeeEnableManageFragment;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class StoreManageListFragment extends CommonListFragment {
	public StoreManageListFragment(CommonListActivity mActivity) {
		super(mActivity);
	}
	
	@Override
	public String getPromptText() {
		return "店面管理主界面";
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// The role is read once and reused for both role checks below.
		Role role = MemCache.getRole();
		boolean authorized = RolePermission.getInstance().isAuthorized("m_easm");
		// This entry needs both the MANAGER role and the m_easm permission, so a BOSS never gets
		// it from this line.
		if(role == Role.MANAGER && authorized)listModel.add(new MmcListItem(R.string.servermanager, mActivity.getString(R.string.servermanager)));//员工权限不允许显示
		// Each addExecuteItem call passes a permission key, and RolePermission decides which
		// entry, if any, to append.
		RolePermission.getInstance().addExecuteItem(listModel, "m_sm", mActivity);
		if(RolePermission.getInstance().isAuthorized("m_sgm"))
			listModel.add(new CmdListItem(R.string.thestorecommoditymanager, mActivity.getString(R.string.thestorecommoditymanager)));
		RolePermission.getInstance().addExecuteItem(listModel, "m_em", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_etm", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_rls", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_asm", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_cgm", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_cam", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_dam", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_pm", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_wts", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_rms", mActivity);
		RolePermission.getInstance().addExecuteItem(listModel, "m_ccdm", mActivity);
		boolean ea = RolePermission.getInstance().isAuthorized("m_ea");
		// A BOSS always sees the applicant entry; a MANAGER sees it only with the m_ea permission.
		if(role == Role.BOSS || (role == Role.MANAGER && ea)){
			long applicantCount = PreferenceCache.getApplicantCount(mActivity);
			// With a count of 3 the label becomes "<applicant>(3)". Locale.ENGLISH keeps the
			// digits ASCII whatever the device locale is. A count of zero or less shows the bare
			// label.
			if(applicantCount>0) {
				listModel.add(new CmdListItem(R.string.applicant, String.format(Locale.ENGLISH, "%s(%d)",
						mActivity.getString(R.string.applicant),applicantCount)));
			}else {
				listModel.add(new CmdListItem(R.string.applicant, mActivity.getString(R.string.applicant)));
			}
		}
		RolePermission.getInstance().addExecuteItem(listModel, "m_dr", mActivity);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// Ids without a case here fall through and do nothing.
		switch (item.cmdStrId) {
			case R.string.customergrademanager:// 顾客等级管理
				mActivity.enter(new CustomerGradeManagerLisFragment(mActivity));
				break;
			case R.string.rechargesmanager:
				mActivity.enter(new ChargeActivityManagerListFragment(mActivity));
				break;
			case R.string.employeemanager:
				mActivity.enter(new EmployeeManagerListFragment(mActivity));
				break;
			case R.string.employeetitlemanager:// 员工头衔管理
				mActivity.enter(new EmployeeTitleManagerListFragment(mActivity));
				break;
			case R.string.thestoreservermanager://该店服务管理
				// If creating or entering the services screen throws, the activity goes back
				// instead of letting the exception escape.
				try {
					mActivity.enter(new ServicesInStoreManagerListFragment(mActivity));
				} catch (Exception e) {
					mActivity.back();
				}
				break;
			case R.string.thestorecommoditymanager://该店商品管理
				mActivity.enter(new CommodityInStoreManagerListFragment(mActivity));
				break;
			case R.string.paymentmanager://支付方式管理
				mActivity.enter(new PaymentManagerListFragment(mActivity));
				break;
			case R.string.roomsetting://房间设置
				mActivity.enter(new RoomSettingListFragment(mActivity));
				break;
			case R.string.servermanager: // 项目管理
				mActivity.enter(new ServiceManagerListFragment(mActivity));
				break;
			case R.string.worktokensetting:// 工牌设置
				mActivity.enter(new WorktokenSettingListFragment(mActivity));
				break;
			case R.string.applicant:
				mActivity.enter(new ApplicantListFragment(mActivity));
				break;
			case R.string.rolesetting:
				mActivity.enter(new AuthorizationListFragment(mActivity));
				break;
			case R.string.cardcharge_deduct_manage:// 办卡充值提成管理
				enterCardchargeDeductManage();
				break;
			case R.string.data_recovery: // 数据恢复
				enterDataRecoveryManager();
				break;
			case R.string.wechat_reservation_employee_enable_manage:
				mActivity.enter(new WeChatReservationEmployeeEnableManageFragment(mActivity));
				break;
			case R.string.discount_activity_manage:
				mActivity.enter(new TimePeriodDiscountManageFragment(mActivity));
				break;
			case R.string.addsubtractmanager: //加减钟类型设置
				// The employee list is synced first, and the next screen is entered only inside
				// the callback; the callback's argument is ignored.
				MMCUtil.syncEmployeeList(this, r -> mActivity.enter(new AddMinusTypeListFragment(mActivity)));
				break;
		}
	}
	
	private void enterDataRecoveryManager() {
		DataRecoveryAgentHandle.enterRecoveryManager(mActivity);
	}

	private void enterCardchargeDeductManage() {
		// commonListFragment holds this fragment because, inside the dialog listeners below, this
		// refers to the listener. changeStoreOption needs the fragment.
		mActivity.enter(new CommonListFragment(mActivity) {
			private CommonListFragment commonListFragment = this;

			@Override
			public void fillListView(List<ListItem> listModel) {
				// Options are stored as strings. Boolean.valueOf is true only for "true" (ignoring
				// case), so any other value, null included, shows as disabled.
				boolean recommendDeductEnable = Boolean
						.valueOf(PreferenceCache.getStoreOption(Option.RECOMMEND_DEDUCT_ENABLE));
				listModel.add(new MmcListItem(R.string.recommend_deduct_enable, mActivity,
						recommendDeductEnable ? "启用" : "禁用"));
				// Integer.valueOf throws on a null or non-numeric option. Mode 0 is labelled as
				// first-charge ratio, and any other value as fixed.
				int cardMode = Integer.valueOf(PreferenceCache.getStoreOption(Option.CARD_DEDUCT_MODE));
				listModel.add(new MmcListItem(R.string.card_deduct_mode, mActivity,
						cardMode == 0 ? "首充" + mActivity.getString(R.string.mode_radio)
								: mActivity.getString(R.string.mode_fix)));
				listModel.add(new MmcListItem(R.string.card_deduct, mActivity,
						PreferenceCache.getStoreOption(Option.CARD_DEDUCT_VALUE)));
				int chargeMode = Integer.valueOf(PreferenceCache.getStoreOption(Option.CHARGE_DEDUCT_MODE));
				listModel.add(new MmcListItem(R.string.charge_deduct_mode, mActivity,
						chargeMode == 0 ? mActivity.getString(R.string.mode_radio)
								: mActivity.getString(R.string.mode_fix)));
				listModel.add(new MmcListItem(R.string.charge_deduct, mActivity,
						PreferenceCache.getStoreOption(Option.CHARGE_DEDUCT_VALUE)));
			}

			@Override
			public String getPromptText() {
				return "办卡充值提成管理界面";
			}

			@Override
			public void onCmdItemClicked(CmdListItem item) {
				switch (item.cmdStrId) {
				// The current value is read again at click time, and the dialog offers the
				// opposite state; confirming saves the negated boolean as a string.
				case R.string.recommend_deduct_enable: {
					boolean recommendDeductEnable = Boolean
							.valueOf(PreferenceCache.getStoreOption(Option.RECOMMEND_DEDUCT_ENABLE));
					String str = recommendDeductEnable ? "禁用" : "启用";
					// The same verb is reused as the title that changeStoreOption receives.
					String title = str;
					ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}办卡充值提成吗？", str), new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean isOK) {
							if (isOK) {
								StoreOption model = new StoreOption();
								model.setKey(Option.RECOMMEND_DEDUCT_ENABLE.getKey());
								model.setValue(String.valueOf(!recommendDeductEnable));
								MMCUtil.changeStoreOption(commonListFragment, title, model);
							}
						}
					});
				}
					break;
				case R.string.card_deduct_mode: {
					// Subtracting from 1 toggles between the modes: a stored 0 gives 1 (fixed) and
					// a stored 1 gives 0 (ratio). A stored value outside 0 and 1, such as 2, gives
					// -1, which the prompt labels as fixed.
					int cardDeductModeTo = 1
							- Integer.valueOf(PreferenceCache.getStoreOption(Option.CARD_DEDUCT_MODE));
					ConfirmDialog.open(mActivity,
							"确定要切换为" + (cardDeductModeTo == 0 ? "首充" + mActivity.getString(R.string.mode_radio)
									: mActivity.getString(R.string.mode_fix)) + "吗？",
							new FullScreenDialog.onResultListener() {
								@Override
								public void onResult(boolean isOK) {
									if (isOK) {
										StoreOption model = new StoreOption();
										model.setKey(Option.CARD_DEDUCT_MODE.getKey());
										model.setValue(String.valueOf(cardDeductModeTo));
										MMCUtil.changeStoreOption(commonListFragment, "设置推荐顾客办卡提成方式", model);
									}
								}
							});
				}
					break;
				case R.string.charge_deduct: {
					// The numeric-with-decimal input is prefilled with the stored value and
					// checked by MMCUtil's number validator before onInput runs.
					MmcInputDialog.openInput(this, "请输入推荐顾客充值提成额度",
							PreferenceCache.getStoreOption(Option.CHARGE_DEDUCT_VALUE),
							InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
							MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

								@Override
								public void onInput(String result) {
									// The mode is read when the value is submitted. In ratio mode
									// (0) the value must parse as a float between 0 and 100:
									// "12.5" is saved, while "150" or an unparsable value shows a
									// prompt and saves nothing. In fixed mode the text is saved as
									// typed, with no range check here.
									int chargeMode = Integer
											.parseInt(PreferenceCache.getStoreOption(Option.CHARGE_DEDUCT_MODE));
									if (chargeMode == 0) {// 比例
										try {
											float chargeDeduct = Float.parseFloat(result);
											if (chargeDeduct < 0 || chargeDeduct > 100) {
												MMCUtil.syncForcePrompt("输入格式有误，请检查");
												return;
											}
										} catch (Exception e) {
											MMCUtil.syncForcePrompt("输入格式有误，请检查");
											return;
										}
									}
									StoreOption model = new StoreOption();
									model.setKey(Option.CHARGE_DEDUCT_VALUE.getKey());
									model.setValue(result);
									MMCUtil.changeStoreOption(commonListFragment, "设置推荐顾客充值提成额度", model);
								}
							});
				}

					break;
				case R.string.charge_deduct_mode: {
					// Toggles the charge mode between 0 and 1 the same way as the card mode above.
					int chargeDeductModeTo = 1
							- Integer.valueOf(PreferenceCache.getStoreOption(Option.CHARGE_DEDUCT_MODE));
					ConfirmDialog.open(mActivity,
							"确定要切换为" + (chargeDeductModeTo == 0 ? mActivity.getString(R.string.mode_radio)
									: mActivity.getString(R.string.mode_fix)) + "吗？",
							new FullScreenDialog.onResultListener() {
								@Override
								public void onResult(boolean isOK) {
									if (isOK) {
										StoreOption model = new StoreOption();
										model.setKey(Option.CHARGE_DEDUCT_MODE.getKey());
										model.setValue(String.valueOf(chargeDeductModeTo));
										MMCUtil.changeStoreOption(commonListFragment, "设置推荐顾客充值提成方式", model);
									}
								}
							});
				}
					break;
				case R.string.card_deduct: {
					// Unlike the charge value, the card value gets no ratio-range check in either
					// mode; it is saved exactly as typed.
					MmcInputDialog.openInput(this, "请输入推荐顾客办卡提成额度",
							PreferenceCache.getStoreOption(Option.CARD_DEDUCT_VALUE),
							InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
							MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

								@Override
								public void onInput(String result) {
									StoreOption model = new StoreOption();
									model.setKey(Option.CARD_DEDUCT_VALUE.getKey());
									model.setValue(result);
									MMCUtil.changeStoreOption(commonListFragment, "设置推荐顾客办卡提成额度", model);
								}
							});
				}
					break;
				default:
					break;
				}
			}
		});
	}
}
