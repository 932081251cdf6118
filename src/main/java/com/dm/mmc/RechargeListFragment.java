/*
 * Runs a member recharge screen: it lists the charge activity, payment, grade, validity, debt,
 * commission, recommenders, remark and a confirm row, and each row click opens a picker or input
 * that updates one field. Confirm validates those fields, may first save a changed grade on the
 * server, then builds a ReChargeAction and shows a spoken-style summary for confirmation. If any
 * part of the payment uses PaymentType.SQB, a QR scan and SQBProxy payment run first, and the
 * action runs after payment is confirmed. The activity, the single-or-multi payment choice, the
 * validity calendar and the commission are shared by every step.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.action.ReChargeAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.model.ServiceMemcache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.ReChargeType;
import com.dm.ui.fragment.mmc.MultiPaymentSelectFragment;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RechargeListFragment extends CommonInfoListFragment{

	/**
	 * Request code for the QR scan activity; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int SQB_QR_CODE_SCAN_REQUEST_CODE = 0x8e;
	public final Customer customer;
	private CustomerGrade customerGrade;
	private final Date vDate;

	private ChargeActivity chargeActivity;
	private List<CustomerGrade> gradeList;
	private Payment payment;
	private MultiPaymentSelectFragment.MultiPaymentData multiPaymentData;
	/**
	 * Debt part of this recharge; checkAndRecharge rejects it above the charge value, and
	 * doRecharge subtracts it before computing points.
	 */
	private float owRechargeMoney;
	/**
	 * SQB amount in cents, set by doChargeAction and read back by sqb_pay and check_sqb_response.
	 */
	private int amount;
	private List<Employee> recommenders;

	private ValidityDateSeletor.ValidityDate validityDate = new ValidityDateSeletor.ValidityDate(mActivity);
	/**
	 * Stays null while the customer has no expiry date and the user has not picked one, which
	 * getValidTypeDisplay shows as a permanent member.
	 */
	private Calendar validityCalendar = null;
	/**
	 * Once true, choosing another charge activity no longer overwrites the validity term with the
	 * activity's own term.
	 */
	private boolean userSetValidityDate = false;
	private boolean fastRecharge;
	private boolean fromCustomerOperate = false;
	private boolean gradeChanged = false;
	private float commission;
	/**
	 * Set when the user types a commission, after which recalculateCommission leaves the typed
	 * value alone.
	 */
	private boolean commissionCustom = false;
    private String remark = "";
	private ReChargeAction reChargeAction;

	public RechargeListFragment(CommonListActivity activity, boolean fromCustomerOperate, Customer customer) {
		this(activity, null, customer);
		this.fromCustomerOperate = fromCustomerOperate;
	}

	public RechargeListFragment(CommonListActivity activity, Customer customer, List<Employee> empList) {
		this(activity, null, customer);
		this.recommenders = empList;
	}

	public RechargeListFragment(CommonListActivity activity, Customer customer, List<Employee> empList, float commission,
			Payment payment) {
		this(activity, null, customer);
		this.fastRecharge = true;
		this.recommenders = empList;
		this.commission = commission;
		this.payment = payment;
		// Fast path: with a counts-recharge activity on the grade, the recharge starts at once and
		// fillListView adds no rows; without one it falls back to the normal screen and runs
		// initialize again.
		this.chargeActivity = customer.getGrade().getCountsRechargeActivity();
		if (chargeActivity == null) {
			this.fastRecharge = false;
			initialize();
		} else {
			doRecharge();
		}
	}

	/**
	 * Copies the grade and old expiry so later picks do not touch them; the term starts as NONE,
	 * so no validity change is sent unless an activity or the user sets one.
	 */
	public RechargeListFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler dataRefreshHandler,
			Customer customer) {
		super(activity, dataRefreshHandler);
		this.customer = customer;
		this.customerGrade = customer.getGrade();
		this.vDate = customer.getVdate();
		if (vDate != null) {
			validityCalendar = Calendar.getInstance();
			validityCalendar.setTime(vDate);
		}
		this.validityDate.setCustomerTerm(CustomerTerm.NONE);
		initialize();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// In fast mode the screen shows nothing, because doRecharge was already started from the
		// constructor.
		if (fastRecharge) {
			return ;
		}
		// The label reads as a counts-card package or a recharge activity, depending on the
		// current grade's card type.
		listModel.add(new MmcListItem(R.string.chargeactivity, (isCountsCard()?"次卡套餐":"充值活动"), chargeActivity.getSafeDisplay()));
		listModel.add(new MmcListItem(R.string.chargepayment, mActivity, getPaymentDescription()));
		
		if (canModifyCustomerGrade())
			listModel.add(new MmcListItem(R.string.grade_name, mActivity, getSafeGrade().getItem()));

		if (canCustomExpiredTime())
			listModel.add(new MmcListItem(R.string.chargevalidityperiod, mActivity, getValidTypeDisplay()));

		if (enableDebt())
			listModel.add(new MmcListItem(R.string.owemoney, mActivity, MMCUtil.getFloatToStr(owRechargeMoney) + "元"));

		if (enableDeduct()) {
			listModel.add(new MmcListItem(R.string.chargecommission, mActivity, getCommissionDisplay()));
			listModel.add(new MmcListItem(R.string.recommender, mActivity, getRecommendersDes()));
		}
		listModel.add(new MmcListItem(R.string.remark, mActivity, remark));
		listModel.add(new MmcListItem(R.string.chargeconfirm, mActivity.getString(R.string.chargeconfirm)));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Dispatches on the string id of the clicked row, so each id here must match the one used
		// in fillListView.
		switch (item.cmdStrId) {
		case R.string.chargeactivity:
			selectRechargeActivity();
			break;
		case R.string.chargepayment:
			selectPayment();
			break;
		case R.string.chargevalidityperiod:
			selectExtendExpiredTime();
			break;
		case R.string.grade_name:
			selectCustomerGrade();
			break;
		case R.string.owemoney:
			inputDebtValue(item);
			break;
		case R.string.chargecommission:
			inputDeductValue(item);
			break;
		case R.string.recommender:
			selectEmployees();
			break;
		case R.string.remark:
			inputRemark(item);
			break;
		case R.string.chargeconfirm:
			checkAndRecharge();
			break;
		}
	}

	private void selectRechargeActivity() {
		mActivity.enter(new ChargeActivityManagerListFragment(mActivity, object -> {
			setChanged(true);
			// The chosen activity goes through MMCUtil.copyObject before use, and the commission
			// is recomputed from it unless the user typed one.
			RechargeListFragment.this.chargeActivity = MMCUtil.copyObject((ChargeActivity) object, ChargeActivity.class);
			recalculateCommission();
			// The activity's term is applied only while the user has not picked a validity period
			// themselves.
			if (!userSetValidityDate) {
				validityDate.setCustomerTerm(chargeActivity.getTermType());
				validityDate.setValue(chargeActivity.getTerm());
				parseValidCalendar();
			}
			mActivity.back();
			refreshListView();
		}, getSafeGrade()));
	}

	private void selectPayment() {
		mActivity.enter(new PaymentManagerListFragment(mActivity, object -> {
			setChanged(true);
			// Single and multi payment exclude each other: setting one clears the other, so
			// checkAndRecharge and doChargeAction see at most one of them.
			if (object instanceof Payment) {
				payment = (Payment) object;
				multiPaymentData = null ;
			} else if (object instanceof MultiPaymentSelectFragment.MultiPaymentData) {
				payment = null;
				multiPaymentData = (MultiPaymentSelectFragment.MultiPaymentData) object;
			}
			mActivity.back();
		}, true, chargeActivity != null ? chargeActivity.getChargeValue() : 0));
	}

	private void selectExtendExpiredTime() {
		// Uses SET mode when the customer has no prior expiry, and extension mode otherwise.
		mActivity.enter(new ValidityDateSeletor(mActivity,
				vDate == null ? ValidityDateSeletor.Usefor.SET : ValidityDateSeletor.Usefor.CHARGEACTION, object -> {
					setChanged(true);
					userSetValidityDate = true;
					validityDate = (ValidityDateSeletor.ValidityDate) object;
					// A non-numeric store option makes parseInt throw. Example: with the old
					// expiry 10 days away and a 30-day term, policy 1 gives 40 days from today,
					// while any other policy gives 30.
					int vipPolicy = Integer.parseInt(PreferenceCache.getStoreOption(Option.VIP_VALIDITY_POLICY));
					// 1 表示从原过期时间开始计算，其他值从当前时间开始计算
					if (vDate != null && vipPolicy == 1)
						validityCalendar.setTime(vDate);
					else
						validityCalendar = Calendar.getInstance();

					if (validityDate.getCustomerTerm() == CustomerTerm.DAY)
						validityCalendar.add(Calendar.DAY_OF_MONTH, (int) validityDate.getValue());
					else if (validityDate.getCustomerTerm() == CustomerTerm.MONTH)
						validityCalendar.add(Calendar.MONTH, (int) validityDate.getValue());
					else if (validityDate.getCustomerTerm() == CustomerTerm.TIMESTAMP) {
						// A TIMESTAMP term replaces the computed base with the absolute time
						// picked; FOREVER and NONE leave the calendar at its base.
						validityCalendar.setTimeInMillis(validityDate.getValue());
					}

					mActivity.back();
				}));
	}

	private void selectCustomerGrade() {
		// The change is only held locally after confirmation; checkAndRecharge sends it to the
		// server before recharging.
		mActivity.enter(new CustomerGradeManagerLisFragment(mActivity, 6, object -> {
					final CustomerGrade nextGrade = (CustomerGrade) object;
					ConfirmDialog.open(mActivity, "是否确定要修改此会员的会员卡类型？", result -> {
							if (!result) return;
							setChanged(true);
							gradeChanged = true;
							customerGrade = nextGrade;
							// An activity bound to another grade (a non-zero grade id that
							// differs) no longer applies, so a matching one is looked up again.
							if (chargeActivity.getGradeId() != 0 && chargeActivity.getGradeId() != customerGrade.getId())
								findNewChargeActivity();

							mActivity.back();
							refreshListView();
					});
				}));
	}

	private void inputDebtValue(final CmdListItem item) {
		// Input passes the number validator before parseFloat. The row text is updated in place
		// and refreshModel is used instead of rebuilding the list.
		MmcInputDialog.openInput(this, "请输入充值欠款金额", MMCUtil.getFloatStr(owRechargeMoney),
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                MMCUtil.getNumberInputValidator(), text -> {
					owRechargeMoney = Float.parseFloat(text);
					item.cmdDes = MMCUtil.getFloatToStr(owRechargeMoney)+"元";
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				});
	}

	private void inputDeductValue(final CmdListItem item) {
		MmcInputDialog.openInput(this, "请输入充值提成金额", MMCUtil.getFloatStr(commission),
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
				text -> {
					// Marks the commission as custom so later activity or grade changes do not
					// recompute it.
					commissionCustom = true;
					commission = Float.parseFloat(text);
					item.cmdDes = MMCUtil.getFloatToStr(commission)+"元";
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				});
	}

	private void selectEmployees() {
		List<Employee> employees = new ArrayList<>();
		// The selector fills this new list; the callback then makes it the recommender list,
		// replacing any earlier choice.
		new MultipleSelEmployeeListFragment(this.mActivity, employees, o -> {
            recommenders =  employees;
		}).enterSelEmployee(this);
	}

	private void inputRemark(final CmdListItem item) {
		MmcInputDialog.openInput(this, "请输入充值备注",  remark, InputType.TYPE_CLASS_TEXT, null,
				text -> {
					remark = text;
					item.cmdDes = remark;
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				});
	}

	/**
	 * Checks run in order, and the first failure shows a warning and stops: payment present, debt
	 * not above charge, something actually given, multi-payment total matching.
	 */
	private void checkAndRecharge() {
		float chargeValue = chargeActivity.getChargeValue();
		if (payment == null && multiPaymentData == null) {
			showWarningTips("支付方式不能为空，请选择支付方式");
			return;
		}
		if (chargeValue < owRechargeMoney) {
			showWarningTips("欠款金额不应大于充值金额，请重新输入欠款金额");
			return;
		}
		// Example: an activity with charge 0, add value 0 and no free services is rejected.
		if (chargeActivity.getAddValue() + chargeValue <= 0 && !chargeActivity.hasGiveCounts()) {
			showWarningTips("实际充值金额不允许小于等于0的同时没有赠送服务项目！请重新输入充值金额或者选择一个带赠送服务的充值活动");
			return;
		}

		// Both payment parts plus the debt must equal the charge value to the cent. For example, 60 +
		// 30 + 10 = 100 passes, while 60 + 30 + 0 does not.
		if (multiPaymentData != null
				&& Math.round((multiPaymentData.majorPaymentMoney + multiPaymentData.secondaryPaymentMoney + owRechargeMoney) * 100) != Math.round(chargeValue * 100)) {
			showWarningTips("实际支付金额与充值金额不等！不允许进行充值操作");
			return;
		}
		// A changed grade is saved on the server first, and the recharge runs only from that
		// request's success callback.
		if (gradeChanged) {
			updateGradeCardType(object -> doRecharge());
		} else {
			doRecharge();
		}
	}

	private void showWarningTips(String tips) {
		// One-button notice whose callback does nothing; it only shows the reason the recharge was
		// refused.
		SimpleConfirmDialog dialog = new SimpleConfirmDialog(mActivity, result -> {
		});
		dialog.setContent(tips);
		dialog.show();
	}

	private void initialize() {

		// Defaults the payment to the first entry returned for these type arguments; an empty list
		// would make get(0) throw.
		final Runnable getPayment = () -> {
			List<Payment> payments = PreferenceCache.getSafeAllPaymentsList(PaymentType.VIP, PaymentType.POINTS,
					PaymentType.MULTI);
			payment = payments.get(0);
		};
		// With no cached payment list, the default is picked after the sync finishes, and the list
		// is redrawn then.
		if (PreferenceCache.getPaymentList() == null) {
			MMCUtil.syncPayMentList(mActivity, result -> {
						getPayment.run();
						refreshListView();
					});
		} else {
			getPayment.run();
		}

		gradeList = PreferenceCache.getCustomerGradeList();
		if (gradeList == null) {
			MMCUtil.syncCustomerGrades(this, result -> {
						gradeList = PreferenceCache.getCustomerGradeList();
					});
		}

		// The fast constructor may already have set an activity, which must not be replaced here.
		if (chargeActivity != null)
			return;

		// A blank activity and an empty cached list are set before syncing, so the rows and checks
		// have an object to read until the synced list yields a real one.
		if (PreferenceCache.getChargeActivityList() == null) {
			chargeActivity = new ChargeActivity();
			PreferenceCache.saveChargeActivityList(new ArrayList<ChargeActivity>());
			MMCUtil.syncChargeActivitys(this, result -> {
						findNewChargeActivity();
					});
		} else {
			findNewChargeActivity();
		}
	}

	/**
	 * Selection order: a counts card whose grade has service counts uses the grade's own package;
	 * otherwise the first cached activity for any grade (id 0) or this grade, of the same counts
	 * kind, is used. Failing both, a zero-value direct-charge activity is built.
	 */
	private void findNewChargeActivity() {
		chargeActivity = null;
		boolean isCountsCard = isCountsCard();
		if (isCountsCard && getSafeGrade().hasServiceCounts()) {
			chargeActivity = getSafeGrade().getCountsRechargeActivity();
		} else {
			List<ChargeActivity> chargeActivityList = PreferenceCache.getChargeActivityList();
			if (!Fusion.isEmpty(chargeActivityList)) {
				int id = getSafeGrade().getId();
				for (ChargeActivity act: chargeActivityList) {
					if ((act.getGradeId() == 0 || act.getGradeId() == id) && isCountsCard == act.isCountsRecharge()) {
						this.chargeActivity = MMCUtil.copyObject(act, ChargeActivity.class);
						break;
					}
				}
			}
		}

		if (chargeActivity == null) {
			chargeActivity = new ChargeActivity();
			chargeActivity.setName("直充");
			chargeActivity.setChargeValue(0);
			chargeActivity.setAddValue(0);
			chargeActivity.setTermType(CustomerTerm.NONE);
			chargeActivity.setTerm(0);
		}

		// Resets the validity term to the new activity's term and recomputes the calendar, whether
		// or not the user picked a validity period before.
		recalculateCommission();

		validityDate.setCustomerTerm(chargeActivity.getTermType());
		validityDate.setValue(chargeActivity.getTerm());

		parseValidCalendar();
	}

	/**
	 * Recomputes the expiry from the current term. Example: with policy other than 1 and a MONTH
	 * term of 3, the new expiry is three months from now.
	 */
	private void parseValidCalendar() {
		// 判断客户的过期时间是否存在，创建卡也是充值的一种
		if (vDate == null)
			return;

		int vipPolicy = Integer.parseInt(PreferenceCache.getStoreOption(Option.VIP_VALIDITY_POLICY));
		// 1 表示从原过期时间开始计算，其他值从当前时间开始计算
		if (vipPolicy == 1)
			validityCalendar.setTime(vDate);
		else
			validityCalendar = Calendar.getInstance();

		// Terms other than DAY and MONTH reset the calendar to the old expiry, so the display
		// shows no extension.
		if (validityDate.getCustomerTerm() == CustomerTerm.DAY)
			validityCalendar.add(Calendar.DAY_OF_MONTH, (int) validityDate.getValue());
		else if (validityDate.getCustomerTerm() == CustomerTerm.MONTH)
			validityCalendar.add(Calendar.MONTH, (int) validityDate.getValue());
		else
			validityCalendar.setTime(vDate);
	}

	/**
	 * Order of sources: the activity's card or charge commission, picked by the customer's
	 * card-commission flag; if that is zero or less, the store option. Mode 1 is a fixed amount
	 * and any other mode a percentage: charge 500 at value 5 gives 25.
	 */
	private void recalculateCommission() {
		if (!enableDeduct())
			return;

		if (commissionCustom)
			return;

		float chargeCommission = chargeActivity == null ? 0 : (
				customer.isCanGetCardCommission() ? chargeActivity.getCard_commission_money() :
						chargeActivity.getCommission_money());

		if (chargeCommission <= 0) {
			int mode = PreferenceCache.getIntegerStoreOption(customer.isCanGetCardCommission() ?
					Option.CARD_DEDUCT_MODE : Option.CHARGE_DEDUCT_MODE);
			float value = PreferenceCache.getFloatStoreOption(customer.isCanGetCardCommission() ?
					Option.CARD_DEDUCT_VALUE : Option.CHARGE_DEDUCT_VALUE);
			if (mode == 1)
				chargeCommission = value;
			else {
				chargeCommission = (chargeActivity == null ? 0 : chargeActivity.getChargeValue()) * value / 100;
			}
		}

		commission = chargeCommission;
	}

	/**
	 * Falls back to the customer's stored grade when no grade has been chosen here.
	 */
	private CustomerGrade getSafeGrade() {
		return customerGrade == null ? customer.getGrade() : customerGrade;
	}

	private boolean isCountsCard() {
		return getSafeGrade().getCardType() == CardType.ONCE_CARD;
	}

	/**
	 * Returns null when no payment is chosen. A split payment with a positive secondary share
	 * reads like "主支付方式：X支付60元，次支付方式：Y支付40元".
	 */
	private String getPaymentDescription() {
		if (payment != null)
			return payment.getName();
		else if (multiPaymentData != null) {
			StringBuilder paymentDes = new StringBuilder();
			// The major and secondary labels appear only when a secondary payment exists and the
			// secondary share is above zero.
			if (multiPaymentData.secondaryPaymentId != 0 && multiPaymentData.secondaryPaymentMoney > 0) {
				paymentDes.append("主支付方式：");
			}
			paymentDes.append(multiPaymentData.majorPaymentName).append("支付").append(MMCUtil.getFloatToStr(multiPaymentData.majorPaymentMoney)).append("元");
			if (multiPaymentData.secondaryPaymentId != 0 && multiPaymentData.secondaryPaymentMoney > 0) {
				paymentDes.append("，次支付方式：").append(multiPaymentData.secondaryPaymentName).append("支付").append(MMCUtil.getFloatToStr(multiPaymentData.secondaryPaymentMoney)).append("元");
			}
			return  paymentDes.toString();
		}
		return null;
	}

	private String getCommissionDisplay() {
		return MMCUtil.getFloatToStr(commission)+"元";
	}

	/**
	 * Joins names with a full-width comma, and returns null for a null or empty list.
	 */
	private String getRecommendersDes() {
		if (Fusion.isEmpty(recommenders))
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < recommenders.size(); i++) {
			if (i != 0)
				sb.append("，");
			sb.append(recommenders.get(i).getName());
		}
		return sb.toString();
	}

	/**
	 * Shows permanent when there is no calendar or the user chose FOREVER. With an old expiry it
	 * shows the extension and new date; otherwise it shows only the date.
	 */
	private String getValidTypeDisplay() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
		if (validityCalendar == null || (userSetValidityDate && validityDate.getCustomerTerm() == CustomerTerm.FOREVER))
			return "永久会员";
		else {
			CustomerTerm term = validityDate.getCustomerTerm();
			long termNum = validityDate.getValue();
			if (vDate != null && term == CustomerTerm.MONTH)
				return MessageFormat.format("延期{0}个月 至 {1}", termNum, sdf.format(validityCalendar.getTime()));
			else if (vDate != null && term == CustomerTerm.DAY)
				return MessageFormat.format("延期{0}天 至 {1}", termNum, sdf.format(validityCalendar.getTime()));
			else if (vDate != null && term == CustomerTerm.TIMESTAMP) {
				return MessageFormat.format("延期至 {0}", sdf.format(validityCalendar.getTime()));
			} else {
				return sdf.format(validityCalendar.getTime());
			}
		}
	}


	/**
	 * Counts cards can never change grade. BOSS always can, MANAGER and CASHIER need their
	 * permission id, and every other role is refused.
	 */
	private boolean canModifyCustomerGrade() {
		if (isCountsCard())
			return false;

		String authorizedId;
		switch (MemCache.getRole()) {
			case BOSS:
				return true;
			case MANAGER:
				authorizedId = "m_mcg";
				break;
			case CASHIER:
				authorizedId = "c_mcg";
				break;
			default:
				return false;
		}
		return RolePermission.getInstance().isAuthorized(authorizedId);
	}

	/**
	 * Same role rule as grade changes, but with no counts-card exception.
	 */
	private boolean canCustomExpiredTime() {

		String authorizedId;
		switch (MemCache.getRole()) {
			case BOSS:
				return true;
			case MANAGER:
				authorizedId = "m_dcv";
				break;
			case CASHIER:
				authorizedId = "c_dcv";
				break;
			default:
				return false;
		}

		return RolePermission.getInstance().isAuthorized(authorizedId);
	}

	private boolean enableDebt() {
		return PreferenceCache.getBooleanStoreOption(Option.ENABLE_OWE_CHARGE);
	}

	/**
	 * A customer flagged to ignore charge commission overrides the store-wide switch.
	 */
	private boolean enableDeduct() {
		if (customer.ignoreChargeCommission)
			return false;
		return PreferenceCache.getBooleanStoreOption(Option.RECOMMEND_DEDUCT_ENABLE);
	}

	/**
	 * True only for a real term (not null or NONE) and when the customer already has an expiry or
	 * the user picked one, so a new card taking only an activity term sends no term.
	 */
	private boolean isExpiredTimeChanged() {
		return validityDate.getCustomerTerm() != null && validityDate.getCustomerTerm() != CustomerTerm.NONE
				&& (vDate != null || userSetValidityDate);
	}

	/**
	 * Reloads stale service data first, then calls itself again from the reload callback before
	 * doing anything else.
	 */
	private void doRecharge() {
		if (ServiceMemcache.getInstance().needToUpdateData()) {
			ServiceMemcache.getInstance().reloadServices(RechargeListFragment.this::doRecharge);
			return ;
		}

		if (customer.getReChargeType() == null) {
			customer.setReChargeType(ReChargeType.OTHER);
		}

		CustomerTerm termType = CustomerTerm.NONE;
		long termValue = 0;
		// FOREVER is passed as-is; every other changed term is sent as the absolute expiry in
		// milliseconds taken from validityCalendar.
		if (isExpiredTimeChanged()) {
			if (validityDate.getCustomerTerm() != CustomerTerm.FOREVER) {
				termType = CustomerTerm.TIMESTAMP;
				termValue = validityCalendar.getTimeInMillis();
			} else {
				termType = validityDate.getCustomerTerm();
				termValue = validityDate.getValue();
			}
		}
		reChargeAction = new ReChargeAction(mActivity, handler);
		reChargeAction.setCustomer(customer);
		reChargeAction.setChargeActivity(chargeActivity);
		reChargeAction.setPayment(payment);
		reChargeAction.setMultiPaymentData(multiPaymentData);
		reChargeAction.setTermType(termType);
		reChargeAction.setTerm(termValue);
		reChargeAction.setOweMoney(owRechargeMoney);
		reChargeAction.setRecommender(recommenders);
		reChargeAction.setFromCustomerOperate(fromCustomerOperate);
		reChargeAction.setCommission(commission);
		reChargeAction.setRemark(remark);

		// Builds the confirmation text from the action's own values, so the figures shown are the
		// ones that will be submitted.
		StringBuilder sb = new StringBuilder(reChargeAction.getCustomerName());
		sb.append("，").append(customerGrade.getItem()).append("，");
		if (owRechargeMoney > 0)
			sb.append("本次充值欠款").append(MMCUtil.getFloatToStr(owRechargeMoney)).append("元，");
		if (customer.getOwCharge() != 0) {
			sb.append("当前充值欠款").append(MMCUtil.getFloatToStr(Math.abs(customer.getOwCharge()))).append("元，");
		}
		if (customer.getOwConsume() != 0) {
			sb.append("当前消费欠款").append(MMCUtil.getFloatToStr(Math.abs(customer.getOwConsume()))).append("元，");
		}
		sb.append("充值金额").append(MMCUtil.getFloatToStr(reChargeAction.getChargeValue())).append("元，");
		if (reChargeAction.getAddValue() > 0 && !isCountsCard())
			sb.append("赠送金额").append(MMCUtil.getFloatToStr(reChargeAction.getAddValue())).append("元，");
		if (chargeActivity.hasGiveCounts()) {
			sb.append(isCountsCard() ? "获得" : "赠送").append(chargeActivity.getGiveCountsDisplay()).append("，");
		}
		sb.append(reChargeAction.getPaymentName()).append("，");
		// Points apply only to normal cards with both points switches on. Example: charge 100,
		// debt 20 and exchange value 2 give (100 - 20) / 2 = 40 points; an exchange value of 0.01
		// or less gives 0.
		if (customer.getGrade().getCardType() == CardType.NORMAL && MemCache.getVip_points_turn_on()
				&& MemCache.getVip_storedcard_chargepoints_turn_on()) {
			if (MemCache.getVip_storedcard_chargepoints_exchangevalue() > 0.01)
				reChargeAction.setPoints((int)((reChargeAction.getChargeValue() - owRechargeMoney)
						/MemCache.getVip_storedcard_chargepoints_exchangevalue()));
			else
				reChargeAction.setPoints(0);
			if (reChargeAction.getPoints() > 0) {
				sb.append("赠送积分").append(reChargeAction.getPoints()).append("，");
			}
		}
		if (termType != null && termType != CustomerTerm.NONE) {
			sb.append("会员有效期：").append(getValidTypeDisplay()).append("，");
		}

		if (!Fusion.isEmpty(recommenders)) {
			sb.append("推荐人：").append(getRecommendersDes()).append("，");
			sb.append("充值提成").append(MMCUtil.getFloatToStr(commission)).append("元，");
		}
		// The chosen grade is written onto the customer before the action runs.
		if (customerGrade != null) {
			customer.setGrade(customerGrade);
		}
		sb.append("确定要充值吗？");

		// Fast mode, or a store with checkout confirmation turned off, skips the summary dialog.
		if (fastRecharge || !PreferenceCache.isEnableCheckoutConfirmDialog(mActivity)) {
			doChargeAction(reChargeAction, true);
		} else {
			ConfirmDialog.open(mActivity, sb.toString(), result -> {
						if (result)
							doChargeAction(reChargeAction, true);
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		// Only a scan result from the SQB scanner with this request code is handled; an empty code
		// prompts a retry.
		if (requestCode == SQB_QR_CODE_SCAN_REQUEST_CODE && resultCode == SQBScanQrCodeActivity.RESULT_CODE_SCAN) {
			String sqbScanResult = dataIntent.getStringExtra("qr_scan_result");
			if (TextUtils.isEmpty(sqbScanResult)) {
				MMCUtil.syncPrompt("二维码无效！请重试！");
			} else {
				sqb_pay(sqbScanResult);
			}
		}
	}

	/**
	 * Pays the stored cent amount against the scanned code. An in-progress result is polled by
	 * order number until settled; a response without a business body reports its error message, or
	 * a generic failure.
	 */
	private void sqb_pay(String dynamic_id) {
		SQBProxy.getInstance().pay(mActivity, String.valueOf(amount), "充值", dynamic_id,
				response -> {
					if (response.getBiz_response() != null) {
						if (SQBProxy.check_query_in_progress(response.getBiz_response().getResult_code())) {
							SQBProxy.getInstance().polling_query_paid(mActivity,
									response.getBiz_response().getData().getSn(),
                                    this::check_sqb_response);
						} else {
							check_sqb_response(response);
						}
					} else {
						if (!TextUtils.isEmpty(response.getError_message())) {
							MMCUtil.syncPrompt(response.getError_message());
						} else {
							MMCUtil.syncPrompt("支付失败！请重试！");
						}
					}
				});
	}



	/**
	 * Runs the recharge only when the result checks pass and the order is paid. Example: amount
	 * 2550 is announced as 25.5. The order number is stored on the action, and check is false so
	 * the scanner is not opened again.
	 */
	private void check_sqb_response (SQBResponse response) {
		if (SQBProxy.check_result(response) && SQBProxy.check_paid(response.getBiz_response().getData().getOrder_status())) {
			MMCUtil.syncPrompt(String.format(Locale.CHINA, "收钱吧到账%s元", MMCUtil.getFloatStr(amount / 100f)));
			String sn = response.getBiz_response().getData().getSn();
			reChargeAction.setSqbOrderSn(sn);
			doChargeAction(reChargeAction, false);
		} else {
			if (!TextUtils.isEmpty(response.getError_message())) {
				MMCUtil.syncPrompt(response.getError_message());
			} else {
				MMCUtil.syncPrompt("支付失败！请重试！");
			}
		}
	}

	/**
	 * With check true, the SQB share in cents is worked out: the major part is tested before the
	 * secondary, and a single SQB payment uses the whole charge value. Rounding adds 0.5 before
	 * truncating, so 12.3 gives 1230.
	 */
	private void doChargeAction(ReChargeAction action, boolean check) {
		if (check) {
			amount = 0;
			if (multiPaymentData != null ) {
				if (multiPaymentData.majorPaymentId == PaymentType.SQB.getId()) {
					amount = (int)(100.0 * multiPaymentData.majorPaymentMoney + 0.5);
				} else if (multiPaymentData.secondaryPaymentId == PaymentType.SQB.getId()) {
					amount = (int)(100.0 * multiPaymentData.secondaryPaymentMoney + 0.5);
				}
			} else {
				if (payment != null && payment.getId() == PaymentType.SQB.getId()) {
					amount = (int)(100 * chargeActivity.getChargeValue() + 0.5);
				}
			}
			// A positive SQB amount opens the scanner and returns; the action then runs from
			// check_sqb_response once payment succeeds.
			if (amount > 0) {
				Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
				mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
				return ;
			}
		}
		action.doAction(mActivity);
	}

	/**
	 * Posts the customer id and new grade id as headers to the customer update endpoint; on
	 * success the given handler continues the recharge.
	 */
	private void updateGradeCardType(final CommonListFragment.RefreshRequestHandler handler) {
		MmcAsyncPostDialog inputDialog = new MmcAsyncPostDialog(mActivity, null, "修改会员信息");
		inputDialog.setHeader("id", String.valueOf(customer.getId()));
		inputDialog.setHeader("gradeid", String.valueOf(customerGrade.getId()));

		inputDialog.request(MMCUtil.getUrl("api/customer/update.do"), new AsyncPostDialog.IAsyncPostTask() {
			DataResponse<Customer> response = null;

			@Override
			public boolean onSuccess() {
				handler.onRefreshRequest(null);
				return true;
			}

			@Override
			public boolean onFail() {
				// Shows the server's result text when there is one; otherwise returns false.
				if (response != null && response.getResult() != null) {
					MMCUtil.syncForcePrompt(response.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String s) {
				// Returns the parsed response code. A parse failure or null response yields
				// HANDLE_EXCEPTION.
				try {
					Log.d("recharge " + " upgradecardtype " + " response:" + s);
					response = JSON.parseObject(s, new TypeReference<DataResponse<Customer>>(){});
					if (null != response) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "会员充值界面" ;
	}
}
