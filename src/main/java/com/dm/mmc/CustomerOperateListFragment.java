/*
 * Builds the operations menu for one member and carries out each menu choice by opening another
 * screen, showing an input or confirm dialog, or posting to a server endpoint. fillListView picks
 * one of two menus. When the inherited handler is set, it shows a short menu. Otherwise it shows
 * the full menu, where most entries go through RolePermission with a cashier code or a manager
 * code chosen from the current role. onCmdItemClicked switches on the clicked item's string id,
 * and successful requests update the shared currentCustomer object in place. Recharge runs
 * checkExpired, then checkRechargeable, and then possibly a grade change that loops back into
 * checkRechargeable. Deletion opens an inline refund editor whose values feed deleteCustomer.
 */
package com.dm.mmc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.MemberState;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;
import com.dm.support.ShowNetImageActivity;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomerOperateListFragment extends CommonListFragment {
	/**
	 * Not final, because cardOld2new replaces it with the customer returned by the old-to-new card
	 * flow; every later menu action then works on that new object.
	 */
	Customer currentCustomer;
	/**
	 * Becomes true once the validity date has been extended from the expired-recharge path. The
	 * repeated prompt in checkExpired then says the member is still expired rather than has
	 * expired.
	 */
	private boolean extendValidityPeriod = false;

	/**
	 * This constructor hands the refresh handler to the superclass, not to the dataChangedHandler
	 * field below, so that field stays null and cardOld2new skips its refresh call.
	 */
	public CustomerOperateListFragment(CommonListActivity mActivity,
			Customer currentCustomer,
			CommonListFragment.RefreshRequestHandler dataChangedHandler) {
		super(mActivity, dataChangedHandler);
		this.currentCustomer = currentCustomer;
		// criteria is final, so each constructor must assign it; here it is null, and the bulk SMS
		// query then sends a null criteria header.
		this.criteria = null;
	}

    /**
     * 注意：本构造不supportRefresh
     * */
	public CustomerOperateListFragment(CommonListActivity mActivity, Customer customer,
									   String criteria, RefreshRequestHandler dataChanged) {
		// Uses the superclass constructor without a handler and keeps dataChanged in this class's
		// own field, which only cardOld2new reads.
		super(mActivity);
		this.currentCustomer = customer;
		this.criteria = criteria;
		this.dataChangedHandler = dataChanged; // 用来在变更会员信息后强制进行一次数据请求
	}

	/**
	 * Query condition sent as the criteria header when the bulk SMS item looks up matching
	 * members.
	 */
	private final String criteria;
	/**
	 * Receives the replacement customer after an old-to-new card change; the call is skipped when
	 * this is null.
	 */
	private RefreshRequestHandler dataChangedHandler;

	@Override
	public String getPromptText() {
		return "会员操作界面";
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		Role role = MemCache.getRole();
		RolePermission rolePermission = RolePermission.getInstance();
		// onceCard hides the transfer items and the two items at the end of the full menu.
		// getGrade() must return a grade here, since it is dereferenced without a check.
		boolean onceCard = currentCustomer.getGrade().getCardType() == CardType.ONCE_CARD;

		// Uses "m_cqp" for a manager and "c_cqp" for every other role, boss included. When the
		// check fails, the name row gets a null description instead of the phone number.
		boolean enableInput = RolePermission.hasPermission(MemCache.getRole(),
				MemCache.getRole() == Role.MANAGER ? "m_cqp" : "c_cqp");
		listModel.add(new MmcListItem(R.string.customername,
				currentCustomer.getName(), enableInput ? currentCustomer.getTel() : null));
		
		// handler is inherited from CommonListFragment. When it is set, the menu is cut down to
		// unlock, view info, an optional call item and the WeChat QR code. openCard later uses the
		// same handler to refresh in place instead of going back.
		if ( handler != null ) {
			listModel.add(new MmcListItem(R.string.unlock, mActivity.getString(R.string.unlock)));
			listModel.add(new MmcListItem(R.string.checkcustomerinfo, mActivity.getString(R.string.checkcustomerinfo)));
			
			// The call item shows for a cashier holding "c_cqp", a manager holding "m_cqp", or any
			// boss. For example, a cashier who holds only "m_cqp" gets no call item.
			if ( (rolePermission.isAuthorized("c_cqp")
					&& role == Role.CASHIER)
					|| (rolePermission.isAuthorized("m_cqp")
							&& role == Role.MANAGER)
					|| role == Role.BOSS ) {
				listModel.add(new MmcListItem(R.string.callcustomer, mActivity.getString(R.string.callcustomer)));
			}

			listModel.add(new MmcListItem(R.string.customer_wx_qrcode, mActivity.getString(R.string.customer_wx_qrcode)));
		} else {
			listModel.add(new MmcListItem(R.string.checkout, mActivity.getString(R.string.checkout)));
			
			float owCharge = currentCustomer.getOwCharge();
			// Each repayment item appears only for a debt above zero, so a zero or negative debt
			// hides it. The description is the formatted amount followed by the yuan sign.
			if (owCharge > 0) {
				listModel.add(new MmcListItem(R.string.repay_owecharge, mActivity, MMCUtil.getFloatToStr(owCharge) +"元"));
			}
			float owConsume = currentCustomer.getOwConsume();
			if (owConsume > 0) {
				listModel.add(new MmcListItem(R.string.repay_oweconsume, mActivity, MMCUtil.getFloatToStr(owConsume) +"元"));
			}
			
			if (currentCustomer.enableRecharge()) {
				// This and every addExecuteItem call below pass the "c_" code when the role is
				// CASHIER and the "m_" code for any other role, boss included; RolePermission
				// decides whether an item is added.
				rolePermission.addExecuteItem(listModel, MemCache.getRole() == Role.CASHIER ? "c_cr" : "m_cr", mActivity);
			}

			listModel.add(new MmcListItem(R.string.checkcustomerinfo, mActivity.getString(R.string.checkcustomerinfo)));

			listModel.add(new MmcListItem(R.string.customer_finance, mActivity));

			listModel.add(new MmcListItem(R.string.customer_wx_qrcode, mActivity.getString(R.string.customer_wx_qrcode)));

			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_uci" : "m_uci", mActivity);
			
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_ccsl" : "m_ccsl", mActivity);
			
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_ccgl" : "m_ccgl", mActivity);
			
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_cctl" : "m_cctl", mActivity);

			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_up" : "m_up", mActivity);
			
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_ccp" : "m_ccp", mActivity);
			
			// Only a LOSS member gets the "lul1" item and only a VALID member gets the "lul" item;
			// members in any other state get neither.
			MemberState vs = currentCustomer.getVs();
			if (vs == MemberState.LOSS) {
				rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_lul1" : "m_lul1", mActivity);
			} else if (vs == MemberState.VALID) {
				rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_lul" : "m_lul", mActivity);
			}

			// A boss always gets the card item. A manager or cashier needs a code that depends on
			// the serial: with an empty serial it is "m_vcc" or "c_vcc" and the label reads open
			// card, otherwise "m_cc" or "c_cc" and the label reads change card.
			boolean isvipOpen = role == Role.BOSS;
			if (role == Role.MANAGER) {
				if (rolePermission.isAuthorized(Fusion.isEmpty(currentCustomer.getSerial()) ? "m_vcc" : "m_cc"))
					isvipOpen = true;
			} else if (role == Role.CASHIER) {
				if (rolePermission.isAuthorized(Fusion.isEmpty(currentCustomer.getSerial()) ? "c_vcc" : "c_cc"))
					isvipOpen = true;
			}

			if (isvipOpen) {
				listModel.add(new CmdListItem(R.string.change_card, Fusion.isEmpty(currentCustomer.getSerial()) ? "会员开卡" : "会员换卡"));
				// The linkage variants appear only when the association preference is on, and they
				// follow the same empty-serial test as the label above.
				if (PreferenceCache.isAssociateEnabled(mActivity)) {
					if (Fusion.isEmpty(currentCustomer.getSerial())) {
						listModel.add(new MmcListItem(R.string.addcardid_linkage,
								mActivity.getString(R.string.addcardid_linkage)));
					} else {
						listModel.add(new MmcListItem(R.string.changecardid_linkage,
								mActivity.getString(R.string.changecardid_linkage)));
					}
				}
			}
			
			listModel.add(new MmcListItem(R.string.vip_old2new, mActivity));
			
			String tf = role == Role.CASHIER ? "c_tf" : "m_tf";
			// Transfer needs the permission and a card that is not a once card. The linkage
			// transfer item sits inside this block, so it never shows without the plain transfer
			// item.
			if (rolePermission.isAuthorized(tf) && !onceCard) {
				rolePermission.addExecuteItem(listModel, tf, mActivity);
                if (PreferenceCache.isAssociateEnabled(mActivity)) {
                    listModel.add(new MmcListItem(R.string.linkagetransfer, mActivity.getString(R.string.linkagetransfer)));
                }
			}

			// Same role test as the short menu's call item; here it also adds the single-member
			// and multi-member SMS items.
			if ((rolePermission.isAuthorized("c_cqp")
					&& role == Role.CASHIER)
					|| (rolePermission.isAuthorized("m_cqp")
						&& role == Role.MANAGER)
					|| role == Role.BOSS) {
				listModel.add(new MmcListItem(R.string.callcustomer, mActivity.getString(R.string.callcustomer)));
                listModel.add(new MmcListItem(R.string.sendsmscustomer, mActivity.getString(R.string.sendsmscustomer)));
				listModel.add(new MmcListItem(R.string.sendsmsmultipcustomers, mActivity.getString(R.string.sendsmsmultipcustomers)));
			}
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_upwx" : "m_upwx", mActivity);
			
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_cwx" : "m_cwx", mActivity);
			
			rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_dc" : "m_dc", mActivity);

			// not for once cards
			if (!onceCard) {				
				rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_ap" : "m_ap", mActivity);
				rolePermission.addExecuteItem(listModel, role == Role.CASHIER ? "c_cp" : "m_cp", mActivity);
			}
		}
	}

	/**
	 * Default-title overload. It is also used when the input was empty, so an empty entry resets
	 * the title to the first prompt rather than the error text.
	 */
	private void inputPassword() {
		inputPassword("请输入会员密码");
	}

	// 密码优先时，先校验会员密码再进入结账
	private void inputPassword(String title) {
		// The check is plain string equality between MMCUtil.getMD5passwd(input) and getPasswd().
		// On a match the digest is passed on to CheckOutListFragment. A wrong entry reopens the
		// dialog with the error title, and this repeats until the member matches or cancels;
		// cancel does nothing.
		new SimpleInputDialog.Builder(mActivity).title(title).actionEnter(true).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				.validator(MmcInputDialog.DefaultValidator).resultCallBack(inputStr -> {
					if (Fusion.isEmpty(inputStr)) {
						inputPassword();
						return;
					}
					String md5passwd = MMCUtil.getMD5passwd(inputStr);
					if (md5passwd.equals(currentCustomer.getPasswd())) {
						mActivity.enter(new CheckOutListFragment(mActivity, currentCustomer, md5passwd));
					} else {
						inputPassword("密码错误，请重新输入密码");
					}
				}).cancelCallBack(() -> {}).build().show();
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// Dispatches on the clicked item's string resource id. Ids with no case here fall to
		// default and are ignored.
		switch (item.cmdStrId) {
		case R.string.addcardid_linkage:
		case R.string.changecardid_linkage:
            // Both linkage items share one path. LinkageTaskDialog requests a card number with the
            // argument "-1", and the returned text is passed as the new card number to
            // ChangeCardInfoListFragment.
            new LinkageTaskDialog(mActivity, null, "联动获取卡号").open(LinkageTaskDialog.REQUEST_FOR_CARDNUMBER, String.valueOf(-1), text -> {
                mActivity.enter(new ChangeCardInfoListFragment(mActivity, currentCustomer, text));
                return true;
            });
			break;
		case R.string.change_card:
		{
			// Passes null where the linkage path passes the card number it fetched.
			mActivity.enter(new ChangeCardInfoListFragment(mActivity, currentCustomer, null));
		}
			break;
		case R.string.deletecustomer:
		{
			// Re-queries the member only to refresh the isExistGiveOnceCard flag, which the delete
			// screen uses to add a warning after the suggested refund. Success and failure both go
			// on to enterDeleteFragment, so a failed query just keeps the local flag as it was.
			CustomerModel model = ApiModel.Builder.getInstance(CustomerModel.class)
					.context(mActivity).progress(false).get();
			model.queryCustomerById(currentCustomer.getId(),
					new DefaultApiCallback<DataResponse<Customer>>() {

				@Override
				public void syncSuccess(DataResponse<Customer> result) {
					if (result.getCode() == IResponseCode.RC_OK && result.getObject() != null) {
						currentCustomer.setExistGiveOnceCard(result.getObject().isExistGiveOnceCard());
					}
					enterDeleteFragment();
				}

				@Override
				public void syncFailed() {
					enterDeleteFragment();
				}

			});
		}
			break;
		case R.string.checkout: {
			// The option is stored as text. Boolean.parseBoolean yields true only for "true" in
			// any case; null or any other text gives false, and checkout then skips the password.
			boolean passwordPrior = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.PASSWORD_PRIOR));
			// Even with the option on, a member without a stored password goes straight to
			// checkout.
			if (passwordPrior && !Fusion.isEmpty(currentCustomer.getPasswd())) {
				inputPassword();
			} else {
				mActivity.enter(new CheckOutListFragment(mActivity, currentCustomer));
			}
		}
		break;
		case R.string.checkcustomerinfo:
			mActivity.enter(new CustomerInfoListFragment(
					mActivity, currentCustomer, InfoOperate.CHECK));
			break;
		case R.string.updatecustomerinfo:
			mActivity.enter(new CustomerInfoListFragment(
					mActivity, currentCustomer, InfoOperate.UPDATE));
			break;
		case R.string.customer_finance:
			// Read-only finance screen built in place. A counts card shows only its charge debt;
			// other cards show balances, totals, both debts and points. The remaining-counts row
			// appears when the counts map is non-empty or the card is a counts card, so
			// getRemainCountsMap() must not return null.
			mActivity.enter(new CommonListFragment(mActivity) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					if (currentCustomer.isCountsCard()) {
						listModel.add(new MmcListItem(0, "充值欠费",
								MMCUtil.getFloatToStr(currentCustomer.getOwCharge()) + "元"));
					} else {
						listModel.add(new MmcListItem(0, "本金余额",
								MMCUtil.getFloatToStr(currentCustomer.getMoney()) + "元"));
						listModel.add(new MmcListItem(0, "赠金余额",
								MMCUtil.getFloatToStr(currentCustomer.getBonus()) + "元"));
						listModel.add(new MmcListItem(0, "累计本金",
								MMCUtil.getFloatToStr(currentCustomer.getTotalMoney()) + "元"));
						listModel.add(new MmcListItem(0, "累计赠金",
								MMCUtil.getFloatToStr(currentCustomer.getTotalBonus()) + "元"));
						listModel.add(new MmcListItem(0, "消费欠费",
								MMCUtil.getFloatToStr(currentCustomer.getOwConsume()) + "元"));
						listModel.add(new MmcListItem(0, "充值欠费",
								MMCUtil.getFloatToStr(currentCustomer.getOwCharge()) + "元"));
						listModel.add(new MmcListItem(0, "剩余积分", "" + currentCustomer.getPoints()));
					}
					if (currentCustomer.getRemainCountsMap().size() > 0 || currentCustomer.isCountsCard()) {
						listModel.add(new MmcListItem(0, "次数余量", currentCustomer.getOnceContent(false)));
					}
				}

				@Override
				public String getPromptText() {
					return "会员财务信息";
				}
			});
			break;
		case R.string.recharge:
			// Recharge always goes through the expiry check first, which then reaches
			// checkRechargeable.
			checkExpired();
			break;
		case R.string.checkchargelog:
			// The date picker returns a criteria string, or null when no date range applies. The
			// callback ANDs it with action equal to the RECHARGE ordinal and the member id; with
			// null, only those two conditions are combined.
			mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
				String criteria = (String) object;
				String criteria1 = CriteriaUtil.eq("action",
						CustomerAction.RECHARGE
								.ordinal());
				String criteria2 = CriteriaUtil.eq(
						"customerId", currentCustomer.getId());

				if (criteria == null) {
					criteria = CriteriaUtil.and(criteria1, criteria2);
				} else {
					criteria = CriteriaUtil.and(criteria, criteria1,
							criteria2);
				}
				mActivity.enter(new CustomerLogListFragment(mActivity, CustomerAction.RECHARGE,
						criteria, false, true, currentCustomer.getId()));
			}, true));
			break;
		case R.string.checkconsumelog:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
				String criteria = (String) object;
				// Consumption logs match either the SELL or the CONSUME ordinal. The final
				// condition is (date AND member) AND (sell OR consume), or member AND (sell OR
				// consume) when there is no date criteria.
				String criteria1 = CriteriaUtil
						.or(CriteriaUtil
								.eq("action",
										CustomerAction.SELL
												.ordinal()),
										CriteriaUtil
												.eq("action",
														CustomerAction.CONSUME
																.ordinal()));
				String criteria2 = CriteriaUtil.eq(
						"customerId", currentCustomer.getId());

				if (criteria != null)
					criteria2 = CriteriaUtil.and(criteria,
							criteria2);

				criteria2 = CriteriaUtil.and(criteria2, criteria1);
				mActivity.enter(new CustomerLogListFragment(mActivity,
						CustomerAction.CONSUME, criteria2, false, true, currentCustomer.getId()));
			}, true));
			break;
		case R.string.clearpassword:
			// Clearing asks for confirmation first; the clearPasswd argument is false for the
			// member password and true for the WeChat password.
			ConfirmDialog.open(mActivity, "确定要清除会员密码吗？", result -> {
				if (result)
					clearPasswd(false);
			});
			break;
		case R.string.clearwxpassword:
			ConfirmDialog.open(mActivity, "确定要清除微信密码吗？", result -> {
				if (result)
					clearPasswd(true);
			});
			break;
		case R.string.lock:
			// The remark is optional. An empty remark gives the plain confirmation, otherwise the
			// remark is shown before it, separated by a comma. lossCard sends the remark exactly
			// as typed, empty or not.
			MmcInputDialog.openInput(this, "请输入备注", null, InputType.TYPE_CLASS_TEXT, null, text -> {
				ConfirmDialog.open(mActivity,
						TextUtils.isEmpty(text) ? "确定要挂失会员卡吗？" : text + "，确定要挂失会员卡吗？",
						result -> {
							if (result)
								lossCard(text);
						});
			});
			break;
		case R.string.unlock:
			unlockConfirm();
			break;
		case R.string.callcustomer:
			// Calling goes through the runtime permission check, which also rejects an empty phone
			// number.
			checkCallPhonePermission();
			break;
		case R.string.repay_oweconsume:
			// The first argument is 0 for consumption debt and 1 for charge debt; only 0 makes
			// enterRepayListFragment query for debt deduction.
			enterRepayListFragment(0, currentCustomer.getOwConsume());
			break;
		case R.string.repay_owecharge:
			enterRepayListFragment(1, currentCustomer.getOwCharge());
			break;
		case R.string.updatepassword:
			// The third constructor argument selects the WeChat password (true) or the member
			// password (false). The linkage variants below call linkageInputPassWord instead of
			// inputPassWord.
			new UpdatePasswordListFragment(mActivity, currentCustomer, false).inputPassWord();
			break;
		case R.string.linkageupdatepassword:
			new UpdatePasswordListFragment(mActivity, currentCustomer, false).linkageInputPassWord();
			break;
		case R.string.updatewxpasswd:
			new UpdatePasswordListFragment(mActivity, currentCustomer, true).inputPassWord();
			break;
        case R.string.linkageupdatewxpasswd:
            new UpdatePasswordListFragment(mActivity, currentCustomer, true).linkageInputPassWord();
            break;
		case R.string.transfer:
        case R.string.linkagetransfer:
			// POINTS cards are refused before any password check; return leaves the method, just
			// as break would, since nothing follows the switch.
			if (currentCustomer.getGrade().getCardType() == CardType.POINTS) {
				MMCUtil.syncForcePrompt("积分卡会员不允许转账!");
				return;
			}
			// isLinkage chooses how the password is collected and is also the flag passed to
			// TransferListFragment. A member without a password goes straight to transfer with
			// that flag.
			boolean isLinkage = item.cmdStrId == R.string.linkagetransfer;
			if (!Fusion.isEmpty(currentCustomer.getPasswd())) {
				if (!isLinkage) {
					// A wrong typed password only shows a prompt and does not reopen the dialog,
					// unlike the checkout password loop.
					MmcInputDialog.openInput(this, "请输入会员密码", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
							true, 1, MmcInputDialog.DefaultValidator, text -> {
								if (!MMCUtil.getMD5passwd(text).equals(currentCustomer.getPasswd())) {
									MMCUtil.syncForcePrompt("密码错误!");
								} else {
									mActivity.enter(new TransferListFragment(mActivity, currentCustomer, false));
								}
							});
				} else {
					// The password text supplied by the linked device is hashed and compared in
					// the same way as typed input, and the transfer is entered with the linkage
					// flag set to true.
					new LinkageTaskDialog(mActivity, null, "联动获取密码").open(LinkageTaskDialog.REQUEST_FOR_PASSWORD, String.valueOf(-1), text -> {
						if (!MMCUtil.getMD5passwd(text).equals(currentCustomer.getPasswd())) {
							MMCUtil.syncForcePrompt("密码错误!");
						} else {
							mActivity.enter(new TransferListFragment(mActivity, currentCustomer, true));
						}
                        return true;
					});
				}
			} else {
				mActivity.enter(new TransferListFragment(mActivity, currentCustomer, isLinkage));
			}
			break;
		case R.string.storemanager_enableaddpoints:
			addPoints(currentCustomer);
			break;
		case R.string.reset_points:
			// With a non-null customer, clearPoints resets only this member's points.
			clearPoints(mActivity, currentCustomer);
			break;
		case R.string.checkcustomerlog:
			// Whole log for this member: the action argument is null and the condition is only the
			// optional date criteria ANDed with the member id.
			mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
				String criteria = (String) object;
				String criteria2 = CriteriaUtil.eq(
						"customerId", currentCustomer.getId());
				if (criteria != null)
					criteria2 = CriteriaUtil.and(criteria,
							criteria2);

				mActivity.enter(new CustomerLogListFragment(mActivity, null,
						criteria2, false, currentCustomer.getId()));
			}, true));
			break;
		case R.string.vip_old2new:
			// The callback calls cardOld2new without checking result, so for a WeChat-bound member
			// the dialog acts as a notice before the same flow that unbound members get.
			if (currentCustomer.isWx()) {
				ConfirmDialog.open(mActivity, "原卡已经绑定了微信公众号，新卡办理成功之后，无需再次绑定微信公众号", "",
						result -> cardOld2new());
			} else {
				cardOld2new();
			}
			break;
        case R.string.sendsmscustomer:
            // A smsPolicy of 0 stops here with a prompt; any other value goes on to the message
            // input.
            if (currentCustomer.getSmsPolicy() == 0) {
                MMCUtil.syncForcePrompt("当前会员短信设置为不接收");
                return;
            }
            // After text is entered, builds a one-member list and a confirmation line, and passes
            // them to SmsSendMethodSelector, which does the sending.
            MmcInputDialog.openInput(this, "请输入短信内容", null, InputType.TYPE_CLASS_TEXT,
					MmcInputDialog.DefaultValidator,
					inputStr -> {
				String message = MessageFormat.format("确定要给{0}发送短信吗？", currentCustomer.getName());
				List<Customer> customers = new ArrayList<>();
				customers.add(currentCustomer);
				mActivity.enter(new SmsSendMethodSelector(mActivity, message, inputStr, customers, null));
			});
            break;
		case R.string.sendsmsmultipcustomers:
            // Queries members with this fragment's criteria and page "-1". handleResponse returns
            // the server code, or HANDLE_EXCEPTION when parsing throws or yields null.
            final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "查询相关会员");
            dialog.setHeader("criteria", criteria);
            dialog.setHeader("page", String.valueOf(-1));
            dialog.request(MMCUtil.getUrl("api/customer/querylist.do"),
                    new AsyncPostDialog.IAsyncPostTask() {
                        private QueryResponse<Customer> response = null;
                        @Override
                        public int handleResponse(String response) {
                            try {
                                Log.d("----------query customer response:" + response);
                                this.response = JSON.parseObject(response,
                                        new TypeReference<QueryResponse<Customer>>() {});
                                if (this.response != null) {
                                    return this.response.getCode();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return AsyncPostDialog.HANDLE_EXCEPTION;
                        }
                        @Override
                        public boolean onSuccess() {
							MMCUtil.syncForcePrompt("查询成功");
							// On success, an empty result goes back a level and any other result
							// opens the selection list; getItems() is used without a null check.
							List<Customer> customers = this.response.getItems();
							if (customers.size() == 0) {
								mActivity.back();
							} else {
								mActivity.enter(new MultipCustomersSelectListFragment(mActivity, customers));
							}
							return true;
                        }
                        @Override
                        public boolean onFail() {
                            // Shows the server's result text when there is one. The finally block
                            // always goes back, even if the dialog throws, and the return value
                            // reports whether a message was shown.
                            boolean handled = false;
                            try {
                                if (null != this.response && null != this.response.getResult()) {
                                    // 显示服务端返回的错误信息
                                    ConfirmDialog.open(mActivity, this.response.getResult(), "", result -> {});
                                    handled = true;
                                }
                            } finally {
                                mActivity.back();
                            }
                            return handled;
                        }
                    });
            break;
        case R.string.customer_wx_qrcode:
        	// A boss uses its own cloud id. Other roles use the first store in the store list,
        	// then the single cached store, and otherwise keep 0.
        	int wxBossId = 0;
			if(MemCache.getRole() == Role.BOSS){
				wxBossId = MemCache.getCloudId();
			}else{
				if(MemCache.getStores() != null && MemCache.getStores().size() > 0){
					wxBossId = MemCache.getStores().get(0).getCloudId();
				}else if(MemCache.getStore() != null){
					wxBossId = MemCache.getStore().getCloudId();
				}
			}
            MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "获取会员微信绑定二维码");
            postDialog.setHeader("wxBossId", String.valueOf(wxBossId));
            postDialog.setHeader("customerId", String.valueOf(currentCustomer.getId()));
            // getDmAccount() and its server are dereferenced without checks, so both must be
            // present.
            postDialog.setHeader("serverId", String.valueOf(MemCache.getDmAccount().getServer().getId()));
            postDialog.request(MMCUtil.CUSTOMER_QR_CODE_GET, new AsyncPostDialog.IAsyncPostTask() {
				JSONObject responseJson;
                @Override
                public int handleResponse(String response) {
					// The response's "code" field decides success; onSuccess opens
					// ShowNetImageActivity with the URL held in the "object" field. onFail returns
					// true without showing anything.
					responseJson = JSON.parseObject(response);
                    return responseJson.getIntValue("code");
                }

                @Override
                public boolean onSuccess() {
					Intent intent = new Intent(mActivity, ShowNetImageActivity.class);
					intent.putExtra("url", responseJson.getString("object"));
					mActivity.startActivity(intent);
                    return true;
                }

                @Override
                public boolean onFail() {
                    return true;
                }
            });
        	break;
		default:
			break;
		}
	}

	private void addPoints(final Customer currentCustomer) {
		// Asks for confirmation, then for a whole number; an empty entry returns without a
		// request.
		ConfirmDialog.open(mActivity, "确定要赠送该会员积分吗?", result -> {
			if (result)
				MmcInputDialog.openInput(this,
						"请输入需要赠送的积分数量", "", InputType.TYPE_CLASS_NUMBER, null, inputStr -> {
							if (Fusion.isEmpty(inputStr))
								return;
							// The entered amount is added to the member's current points by
							// addCustomerPoints rather than replacing them.
							addCustomerPoints(currentCustomer, Integer.parseInt(inputStr));
						});
		});
	}

	private void addCustomerPoints(final Customer customer,
			final int points) {
		if (customer == null) {
			MMCUtil.syncForcePrompt("赠送失败！无法找到该会员！");
			return;
		}

		// The request carries the new total, not the increase. For example, 120 current points
		// plus 30 entered sends "150" as the points header.
		final int finalPoints = customer.getPoints() + points;

		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "赠送会员积分");
		dialog.setHeader("id", String.valueOf(customer.getId()));
		dialog.setHeader("points", String.valueOf(finalPoints));
		dialog.request(MMCUtil.getUrl("api/customer/update.do"), new ApiResponseIAsyncPostTask() {

			@Override
			public boolean onSuccess() {
				// The local copy changes only after the server accepts. initItem rebuilds the
				// member's list text so it shows the new total.
				customer.setPoints(finalPoints);
				customer.initItem();
				MMCUtil.syncForcePrompt("已成功赠送了该会员" + points + "积分！");
				return true;
			}

		});
	}

	/**
	 * Static, so it can be called without this fragment. A null customer means resetting every
	 * member: the boss password is asked for and its MD5 is sent as a header. A non-null customer
	 * needs a confirmation and sends only the id. Both cases post to the same endpoint.
	 */
	public static void clearPoints(final CommonListActivity mActivity, final Customer customer) {
		if (customer == null) {
			MmcInputDialog.openInput(mActivity, "清除所有会员积分需要通过验证才能操作！请输入老板密码",
                    "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, MmcInputDialog.DefaultValidator, text -> {
					MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "清除积分");
					dialog.setHeader("password", MMCUtil.getMD5passwd(text));
					dialog.request(MMCUtil.getUrl("api/customer/resetpoints.do"),
							new DefaultIAsyncPostTask(null, "积分清除成功") {
						@Override
						public void onUpdate() {}
					});
			});
		} else {
			ConfirmDialog.open(mActivity, "确定要清除该会员的积分吗？",
                    result -> {
						if (result) {
							MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "清除积分");
							dialog.setHeader("id", String.valueOf(customer.getId()));
							dialog.request(MMCUtil.getUrl("api/customer/resetpoints.do"),
									new DefaultIAsyncPostTask(customer, "积分清除成功") {
								@Override
								public void onUpdate() {
									// Patches the cached list text instead of rebuilding it. For
									// example, with 85 points "积分85" becomes "积分0"; text without
									// that substring is left as is, and getItem() must not be
									// null.
									int points = customer.getPoints();
									String item = customer.getItem();
									item = item.replace("积分" + points, "积分0");
									customer.setPoints(0);
									customer.setItem(item);
								}
							});
						}
					});
		}
	}

	private void enterRepayListFragment(final int ow, final float owmoney) {
		// Charge debt (ow 1) goes straight to repayment with debt deduction off. Any other value
		// queries whether debt deduction applies first.
		if (ow == 1) {
			mActivity.enter(new RepayListFragment(mActivity,
					currentCustomer, ow, owmoney, false));
		}else {
			CustomerModel model = ApiModel.Builder.getInstance(CustomerModel.class)
					.context(mActivity).progress(false).get();
			model.queryDebtDeduct(currentCustomer.getId(),
					new ApiCallback<DataResponse<Float>>() {

				@Override
				public void syncSuccess() {
				}

				@Override
				public void syncSuccess(DataResponse<Float> result) {
					// Deduction is on only for an RC_OK response whose value is above zero; a null
					// result gives false.
					boolean debtDeduct = result != null && result.getCode() == IResponseCode.RC_OK
							&& result.getObject() > 0;

					mActivity.enter(new RepayListFragment(mActivity,
							currentCustomer, 0, owmoney, debtDeduct));
				}

				@Override
				public void syncFailed() {
					// Failure reuses the typed success with null, so the repay screen still opens
					// with deduction off.
					syncSuccess(null);
				}

			});
		}
	}

	private void checkExpired() {
		// Non-expired members skip to checkRechargeable. The option is parsed as an int, and
		// values other than 0 to 3 fall to default and do nothing.
		if (currentCustomer.isExpired()) {
			final int option = Integer.parseInt(PreferenceCache.getStoreOption(Option.CUSTOMER_EXPIRED_CHARGE));
			switch (option) {
			case 0: //允许充值
				checkRechargeable();
				break;
			case 1: //不允许充值
				MMCUtil.syncPrompt("很抱歉，过期会员不允许充值");
				break;
			case 2: //弹窗提示充值
				ConfirmDialog.open(mActivity, "该会员已经过期，确定允许会员充值？", result -> {
					if (result)
						checkRechargeable();
				});
				break;
			case 3: //提醒延期
			{
				// Extending requires "c_dcv" for a cashier and "m_dcv" for any other role; without
				// it only a prompt is shown.
				boolean dcv = (MemCache.getRole() == Role.CASHIER) ? RolePermission.getInstance().isAuthorized(
						"c_dcv") : RolePermission.getInstance().isAuthorized(
								"m_dcv");
				if (dcv) {
					ConfirmDialog.open(mActivity, extendValidityPeriod ? "该会员仍然过期，是否要延期？"
                            : "该会员已经过期，是否要延期？", result -> {
						if (result) {
							// After the new date is picked, the callback goes back, sets
							// extendValidityPeriod and runs the check again. A member who is still
							// expired gets the "still expired" prompt, and this loop repeats until
							// the member is valid or the operator declines.
							mActivity.enter(new ValidityDateSeletor(mActivity,
									ValidityDateSeletor.Usefor.EXTEND, object -> {
										mActivity.back();
										extendValidityPeriod = true;
										checkExpired();
									}, currentCustomer));
						}
                    });
				} else {
					MMCUtil.syncPrompt("很抱歉，过期会员不允许消费");
				}
				break;
			}
			default:
				break;
			}
		} else {
			checkRechargeable();
        }
	}

    final void checkRechargeable() {
		// Rechargeable grades go straight to RechargeListFragment. A once card is refused
		// outright. Other grades may offer a grade change, which needs "c_mcg" for a cashier and
		// "m_mcg" for any other role.
		if (currentCustomer.enableRecharge()) {
			handleChargeAction();
		} else {
			if (currentCustomer.getGrade().getCardType()
					== CardType.ONCE_CARD) {
				MMCUtil.syncPrompt("该会员的会员卡类型不允许充值！");
				return;
			}
			boolean mcg = (MemCache.getRole() == Role.CASHIER) ? RolePermission.getInstance().isAuthorized(
					"c_mcg") : RolePermission.getInstance().isAuthorized(
							"m_mcg");
			if (mcg) {
				ConfirmDialog.open(mActivity, "该会员的会员卡类型不允许充值，是否要修改会员卡类型后进行充值？", result -> {
					if (result)
						enterUpdateCustomerGrade();
				});
			} else {
				MMCUtil.syncPrompt("该会员的会员卡类型不允许充值，请修改会员卡类型后再试");
			}
		}
	}

	private void enterUpdateCustomerGrade() {
		mActivity.enter(new CustomerGradeManagerLisFragment(mActivity, result -> {
			// Closes the grade picker before posting, so the progress dialog shows on the previous
			// screen.
			mActivity.back();
			final CustomerGrade grade = (CustomerGrade) result;

			final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改会员卡类型");
			dialog.setHeader("gradeid", String.valueOf(grade.getId()));
			dialog.setHeader("id", String.valueOf(currentCustomer.getId()));
			dialog.request(MMCUtil.getUrl("api/customer/updategrade.do"), new DefaultIAsyncPostTask(currentCustomer, false) {
				// Sets the new grade locally only after the server accepts, then re-runs
				// checkRechargeable: if the new grade allows recharge, recharge opens; otherwise
				// the same question is asked again.
				@Override
				public void onUpdate() {
					currentCustomer.setGrade(grade);
					checkRechargeable();
				}
			});
		}));
	}

	private void handleChargeAction() {
		mActivity.enter(new RechargeListFragment(mActivity,
				true, currentCustomer));
	}

	private void unlockConfirm() {
		// Same optional-remark and confirm pattern as locking; openCard sends the remark as typed.
		MmcInputDialog.openInput(this, "请输入备注", null, InputType.TYPE_CLASS_TEXT, null, text -> {
			ConfirmDialog.open(mActivity,
					TextUtils.isEmpty(text) ? "确定要解挂会员卡吗？" : text + "，确定要解挂会员卡吗？",
					result -> {
						if (result)
							openCard(text);
				});
		});
	}

	private void enterDeleteFragment() {
		// Total balance (principal plus bonus), shown on the balance row and in the final
		// confirmation.
		final float money = currentCustomer.getMoney() + currentCustomer.getBonus();

		mActivity.enter(new CommonInfoListFragment(mActivity) {
			private String remark;
			// The two debts are captured once, when the screen opens, and are not re-read on
			// refresh.
			private final float owCharge = currentCustomer.getOwCharge();
			private final float owConsume = currentCustomer.getOwConsume();
			// The server-provided refund figure, clamped at zero; it is the base for both the
			// discount and the suggested refund.
			private final float shouldrefund = Math.max(currentCustomer.getRefund(),0);
			// Recomputed on each fill from the suggestion; a typed value replaces it below.
			private float realrefund = Math.max(currentCustomer.getRefund(),0);
			// Null until the operator types an amount. After that it overrides the computed refund
			// on every refill.
			private Float typedRefund;
			// Holds the last suggestion so the confirmation message can show it next to the actual
			// refund.
			private float suggestedRefund;
			private Payment refundPayment = PaymentManagerListFragment.getCashPayment();

			@Override
			public void fillListView(List<ListItem> listModel) {
				// Discount is principal minus the refundable amount, and the suggestion is the
				// refundable amount minus both debts, each clamped at zero. For example, principal
				// 500 and refund 300 give a discount of 200; with debts of 50 and 20 the
				// suggestion is 230.
				float discount = currentCustomer.getMoney() - shouldrefund;
				discount = discount < 0 ? 0 : discount;
				float shouldRefund = shouldrefund - (owCharge + owConsume);
				shouldRefund = shouldRefund < 0 ? 0 : shouldRefund;
				realrefund = shouldRefund;
				String balanceStr = MMCUtil.getFloatToStr(money) + "元，其中本金" + MMCUtil.getFloatToStr(currentCustomer.getMoney())
						+ "元，赠金" + MMCUtil.getFloatToStr(currentCustomer.getBonus())
						+ "元";
				String refundStr=MMCUtil.getFloatToStr(shouldRefund)+"元";
				if (currentCustomer.isExistGiveOnceCard()) {
					refundStr = refundStr + "，该会员存在赠送服务次数，建议应退金额仅供参考，请自行核查后确认！";
				}
				// For counts cards, each remaining entry's unitPrice times serviceCount is
				// truncated to int, the entries are summed, and the sum is divided by 100. For
				// example, 1500 times 3 gives 4500, or 45.0; with debts totalling 10, the
				// suggestion becomes 35.0.
				if (currentCustomer.isCountsCard()){
					balanceStr = currentCustomer.getOnceContent();
					int refundCents = 0;
					for (OnceCardInfo onceCardInfo : currentCustomer.getRemainCountsMap().values()) {
						double serviceCost = onceCardInfo.getUnitPrice() * onceCardInfo.getServiceCount();
						refundCents += (int) serviceCost;
					}
					realrefund = refundCents / 100f;
					shouldRefund = realrefund - (owCharge + owConsume);
					shouldRefund = shouldRefund < 0 ? 0 : shouldRefund;
					realrefund = shouldRefund;

					refundStr=String.format(Locale.CHINA,"剩余次数折合金额：%s 元",MMCUtil.getFloatToStr(realrefund));
				}
				listModel.add(new MmcListItem(R.string.balance,
						mActivity.getString(R.string.balance), balanceStr));

				if (owCharge > 0) {
					listModel.add(new MmcListItem(
							-1,
							"充值欠款",
							MMCUtil.getFloatToStr(owCharge) + "元"));
				}

				if (owConsume > 0) {				
					listModel.add(new MmcListItem(
							-1,
							"消费欠款", MMCUtil.getFloatToStr(owConsume) + "元"));
				}

				if (discount > 0) {
					listModel.add(new MmcListItem(-1,
							"累计优惠金额" + MMCUtil.getFloatToStr(discount) + "元"));
				}

				suggestedRefund = shouldRefund;
				listModel.add(new MmcListItem(R.string.shouldrefund,
						"建议应退金额", refundStr));

				// Applied after the suggestion is stored, so the suggested row keeps the computed
				// value while the actual row shows the typed one.
				if (typedRefund != null) {
					realrefund = typedRefund;
				}
				listModel.add(new MmcListItem(R.string.realrefund, mActivity.getString(R.string.realrefund), MMCUtil.getFloatToStr(realrefund) + "元"));

				// Defaults to the cash payment from PaymentManagerListFragment; a null payment
				// shows no description.
				listModel.add(new MmcListItem(R.string.refundpayment,
						mActivity.getString(R.string.refundpayment),
						refundPayment == null ? null : refundPayment.getName()));

				listModel.add(new MmcListItem(R.string.remark,
						mActivity.getString(R.string.remark), remark));

				listModel.add(new MmcListItem(R.string.confirmdelete, mActivity.getString(R.string.confirmdelete)));
			}

			@Override
			public void onCmdItemClicked(final CmdListItem item) {
				switch (item.cmdStrId) {
				case R.string.realrefund: 
					MmcInputDialog.openInput(mActivity, "请输入退款金额", null,
							MMCUtil.getFloatStr(realrefund), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil
                            .getNumberInputValidator(), text -> {
						// Sets both realrefund and typedRefund, so later refills keep this value
						// instead of the computed suggestion.
						setChanged(true);
						realrefund = typedRefund = Float.parseFloat(text);
						item.cmdDes = text + "元";
                        refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    });
					break;
				case R.string.refundpayment:
					// The picked payment becomes the refund payment, and the picker is closed by
					// going back.
					mActivity.enter(new PaymentManagerListFragment(mActivity, result -> {
						setChanged(true);
						refundPayment = (Payment) result;
						mActivity.back();
                    }));
					break;
				case R.string.remark:
					MmcInputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT,
							null, text -> {
						// changed reflects only whether the remark text differs; the first
						// non-empty remark always counts as a change, since remark starts null.
						changed = !text.equals(remark);
						remark = text;

						item.cmdDes = text;
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					});
					break;

				case R.string.confirmdelete: 
					// A non-zero refund needs a payment method; a zero refund may be confirmed
					// without one, and deleteCustomer then omits the paymentid header.
					if (realrefund != 0 && null == refundPayment) {
						MMCUtil.syncPrompt("退款支付方式不能为空，请选择退款支付方式");
						return;
					}
					StringBuilder message = new StringBuilder("会员");
					message.append(currentCustomer.getName());
					if (owCharge > 0) {
						message.append("充值欠款").append(MMCUtil.getFloatToStr(owCharge)).append("元，");
					}
					if (owConsume > 0) {					
						message.append("消费欠款").append(MMCUtil.getFloatToStr(owConsume)).append("元，");
					}
					
					// MessageFormat formats these floats with the default locale's number format,
					// which can differ from the MMCUtil.getFloatToStr text used elsewhere on this
					// screen.
					message.append(MessageFormat.format(
							"账户余额{0}元，应退金额{1}元，实退金额{2}元，确定要删除该会员吗？",
                            money, suggestedRefund, realrefund));

					ConfirmDialog.open(this, message.toString(), result -> {
						if (result)
							deleteCustomer(realrefund, refundPayment, remark);
					});
					break;
				default:
					break;
				}

			}

			@Override
			public String getPromptText() {
				return "删除会员信息编辑界面";
			}

		});
	}

	private void deleteCustomer(final float refund,
			final Payment refundPayment, final String remark) {
		// The refund amount is sent as String.valueOf(float), for example "230.0". The remark
		// header is set even when null.
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "挂失");
		dialog.setHeader("id", String.valueOf(currentCustomer.getId()));
		dialog.setHeader("money", String.valueOf(refund));
		if (null != refundPayment) {
			dialog.setHeader("paymentid", String.valueOf(refundPayment.getId()));
		}
		dialog.setHeader("remark", remark);
		dialog.request(MMCUtil.getUrl("api/customer/delete.do"), new ApiResponseIAsyncPostTask() {

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("删除成功");
				// Passes 2 here, while lock and unlock pass 1, before leaving this screen.
				mActivity.notifyBackToPreviousLevel(mActivity, 2);
				mActivity.back();
				return true;
			}

		});
	}

	private void lossCard(final String remark) {
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "挂失");
		dialog.setHeader("id", String.valueOf(currentCustomer.getId()));
		dialog.setHeader("remark", remark);
		// The cdate header is sent only when MMCUtil.isDebug is true.
		if (MMCUtil.isDebug) {
			dialog.setHeader("cdate", MMCUtil.dateFormat());
		}
		dialog.request(MMCUtil.getUrl("api/customer/losscard.do"), new DefaultIAsyncPostTask(currentCustomer, false) {

			@Override
			public void onUpdate() {}

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("挂失成功");
				// The local state changes only after the server accepts; the menu then goes back
				// rather than refreshing.
				currentCustomer.setVs(MemberState.LOSS);
				mActivity.notifyBackToPreviousLevel(mActivity, 1);
				mActivity.back();
				return true;
			}

		});
	}

	private void openCard(final String remark) {
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "解挂");
		dialog.setHeader("id", String.valueOf(currentCustomer.getId()));
		dialog.setHeader("remark", remark);
		if (MMCUtil.isDebug) {
			dialog.setHeader("cdate", MMCUtil.dateFormat());
		}
		dialog.request(MMCUtil.getUrl("api/customer/unlosscard.do"), new DefaultIAsyncPostTask(currentCustomer, false) {

			@Override
			public void onUpdate() {}

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("解挂成功");
				currentCustomer.setVs(MemberState.VALID);
				// When a handler is set (the short menu), it asks for a refresh in place;
				// otherwise it goes back the same way lossCard does.
				if (null != handler)
                    handler.onRefreshRequest(true);
				else {
					mActivity.notifyBackToPreviousLevel(mActivity, 1);
					mActivity.back();
				}
				return true;
			}

		});
	}

	/**
	 * Picks the title and endpoint from the flag. On success the matching local field is set to
	 * null, so later checkout and transfer checks treat the member as having no password.
	 */
	private void clearPasswd(final boolean isWxpassword) {
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(
				mActivity, null, isWxpassword ? "清除会员微信密码" : "清除会员密码");
		dialog.setHeader("id", String.valueOf(currentCustomer.getId()));
		dialog.request(MMCUtil.getUrl(isWxpassword ? "api/customer/wxpassword.do"
				: "api/customer/password.do"), new DefaultIAsyncPostTask(
						currentCustomer, false) {

							@Override
							public void onUpdate() {}

							@Override
							public boolean onSuccess() {
								MMCUtil.syncForcePrompt("清除成功");
								if (isWxpassword)
									currentCustomer.setWxpasswd(null);
								else currentCustomer.setPasswd(null);
								return true;
							}

						});
	}

	private void checkCallPhonePermission() {
		// An empty number stops here, before any permission request.
		if (Fusion.isEmpty(currentCustomer.getTel())) {
			MMCUtil.syncPrompt("号码为空,不能拨打");
			return;
		}

		// On Android 6.0 and above with a DMFragmentActivity, registers the callback and requests
		// CALL_PHONE with code 26. Otherwise it calls right away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& mActivity instanceof DMFragmentActivity) {
			((DMFragmentActivity) mActivity)
					.addPermissionCallback(permissionCheckCallback);

			((DMFragmentActivity) mActivity).checkPermission(
					26,
					android.Manifest.permission.CALL_PHONE);
		} else {
			makePhoneCall(mActivity, currentCustomer.getTel());
		}
	}

	/**
	 * Acts only on request code 26, the code used in checkCallPhonePermission, and unregisters
	 * itself after either outcome, so each registration serves one check.
	 */
	private final DMFragmentActivity.OnCheckPermissionCallback permissionCheckCallback = new DMFragmentActivity.OnCheckPermissionCallback() {
		@Override
		public void checkSuccess(int requestCode) {
			if (requestCode == 26) {
				makePhoneCall(mActivity, currentCustomer.getTel());
			}
			if (mActivity instanceof DMFragmentActivity) {
				((DMFragmentActivity) mActivity)
						.delPermissionCallback(permissionCheckCallback);
			}
		}

		@Override
		public void checkFailed(int requestCode) {
			// ACTION_DIAL only opens the dialer with the number filled in, which needs no
			// CALL_PHONE permission.
			if (requestCode == 26) {
				// 没有拨号权限时打开拨号界面
				Intent call = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + currentCustomer.getTel()));
				mActivity.startActivity(call);
			}
			if (mActivity instanceof DMFragmentActivity) {
				((DMFragmentActivity) mActivity)
						.delPermissionCallback(permissionCheckCallback);
			}
		}
	};

	private void makePhoneCall(Context context, String phoneNumber) {
		Intent intent = new Intent("com.elvator.phonepackage.makephonecall");
		intent.putExtra("PhoneNumber", phoneNumber);

		// Tries the custom call action first; when no activity resolves it, falls back to the
		// standard ACTION_CALL with a tel: URI.
		if (context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY) == null) {
			intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + phoneNumber));
		}
		context.startActivity(intent);
	}

	private void cardOld2new() {
		CustomerInfoListFragment.old2new(mActivity, currentCustomer,
                object -> {
                    // Only a Customer result replaces currentCustomer and is sent to
                    // dataChangedHandler; any other object is ignored.
                    if (object instanceof Customer) {
                        currentCustomer = (Customer) object;

                        if (null != dataChangedHandler) {
                            dataChangedHandler.onRefreshRequest(currentCustomer);
                        }
                    }
                });
	}
}
