/*
 * Builds a business-statistics list for either one month or a start/end range. On the first fill,
 * while auditBusiness is still null, it posts a request, parses the reply into an AuditBusiness
 * and calls refreshListView. Later fills turn that object into rows: payment rows first, then a
 * fixed sequence of summary rows, then total and per-cashier rows. PaymentAuditProxy both formats
 * the payment rows and reduces them to the bonus-consumption and refund totals that two of the
 * later summary rows depend on. The only state shared between the request callback and
 * fillListView is the auditBusiness field.
 */
package com.dm.mmc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.ActionCount;
import com.dm.bean.BeanProxy;
import com.dm.bean.IdNameValue;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Balance;
import com.dm.mms.entity.BalanceItem;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.statistics.AuditBusiness;
import com.dm.mms.entity.statistics.AuditPayment;
import com.dm.mms.entity.statistics.CashierBusiness;
import com.dm.mms.entity.statistics.CountsCardBusiness;
import com.dm.mms.enumerate.BalanceType;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// 经营统计界面
public class StatBusinessListFragment extends CommonListFragment {
	/**
	 * Millisecond-style range bounds sent as decimal strings, and only when month is null.
	 */
	private final long start;
	private final long end;
	/**
	 * When non-null, this is sent instead of start and end, so a month always overrides the range.
	 */
	private final String month;
	
	/**
	 * Null until a request succeeds; fillListView uses null as the signal to fetch instead of
	 * render.
	 */
	private AuditBusiness auditBusiness = null;
	
	/**
	 * Each proxy is created once per fragment, and the shown ones keep no per-call fields, so one
	 * instance can be reused across refreshes.
	 */
	private final PaymentAuditProxy paymentAuditProxy = new PaymentAuditProxy();
	private final TotalItemProxy totalItemProxy = new TotalItemProxy();
	private final CashierAuditProxy cashierAuditProxy = new CashierAuditProxy();
	
	public StatBusinessListFragment(CommonListActivity commonListActivity, String month, long start, long end) {
		super(commonListActivity);
		this.start = start;
		this.end = end;
		this.month = month;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		if (auditBusiness == null) {
			syncAuditCustomers();
		} else {
			float memberBoundsConsume;
			float memberRefund;
			{
				List<AuditPayment> payments = auditBusiness.getPayments();
				memberBoundsConsume = 0;
				memberRefund = 0;
				// The two totals stay 0 when there are no payments, so the later rows then show
				// the plain real-pay sum and a zero refund.
				if (!Fusion.isEmpty(payments)) {
					listModel.addAll(paymentAuditProxy.list(payments));

					PaymentAuditProxy.PaymentReduceData reduceData = paymentAuditProxy.reduce(payments);
					memberBoundsConsume = reduceData.memberBoundsConsume;
					memberRefund = reduceData.memberRefund;
				}
			}
			
			// Summary rows are numbered after the payment rows that addAll just inserted, so
			// indexes do not collide.
			int rowIndex = listModel.size();
			
			{
				String allShouldPay = MMCUtil.getFloatToStr(auditBusiness.getShouldPay() + auditBusiness.getSellShouldPay());
				String allRealPay = MMCUtil.getFloatToStr(auditBusiness.getRealPay() + auditBusiness.getSellRealPay());
				// Bonus money spent is taken out of the combined real pay. For example, real pay
				// 300, sell real pay 100 and a bonus consumption of 30 give 370.
				String allRealPayExcludeBouns = MMCUtil.getFloatToStr(((auditBusiness.getRealPay() + auditBusiness.getSellRealPay()) - memberBoundsConsume));
	
				listModel.add(new MmcListItem(rowIndex++, "消费总应收" + allShouldPay + "元，总实收" + allRealPay + "元除去赠金后总实收" + allRealPayExcludeBouns + "元"));
			}
	
			{
				StringBuilder pointAutoTitle = new StringBuilder();
				StringBuilder pointAutoDetail = new StringBuilder();
	
				// The title is always added, even at zero points. The detail text is filled only
				// when at least one of the two point sources is positive.
				pointAutoTitle.append("积分总消耗").append(auditBusiness.getConsumePayPoints() + auditBusiness.getChangePayPoints()).append("积分");
	
				StringBuilder pointAutoStrBuilder = new StringBuilder();
				boolean existPoint = false;
				if (auditBusiness.getConsumePayPoints() > 0) {
					existPoint = true;
					pointAutoStrBuilder.append("会员消费服务").append(auditBusiness.getConsumePayPoints()).append("积分，");
				}
				if (auditBusiness.getChangePayPoints() > 0) {
					existPoint = true;
					pointAutoStrBuilder.append("会员购买商品").append(auditBusiness.getChangePayPoints()).append("积分");
				}
				if (existPoint) {
					pointAutoDetail.append("其中").append(pointAutoStrBuilder);
				}
	
				listModel.add(new MmcListItem(rowIndex++, pointAutoTitle.toString(), pointAutoDetail.toString()));
			}
			{
				// The recharge row appears only for a positive count, and the bonus amount is
				// appended only when it is above zero.
				int count = auditBusiness.getChargeCount();
				if (count > 0) {
					StringBuilder chargeTitle = new StringBuilder();
					StringBuilder chargeDesc = new StringBuilder();
	
					chargeTitle.append("会员充值次数").append(count).append("次");
					chargeDesc.append("累计充值金额").append(MMCUtil.getFloatToStr(auditBusiness.getChargeMoney())).append("元");
					if (auditBusiness.getChargeBonus() > 0) {
						chargeDesc.append("，").append("累计赠送金额").append(MMCUtil.getFloatToStr(auditBusiness.getChargeBonus())).append("元");
					}
					listModel.add(new MmcListItem(rowIndex++, chargeTitle.toString(), chargeDesc.toString()));
				}
			}
			if (!Fusion.isEmpty(auditBusiness.getOnceCardBusinesses())) {
				// The recharge sum is divided by 100 before formatting, while the write-off sum is
				// formatted as summed. For example, recharges totalling 5000 show as 50.
				float allTicketRecharge = 0.0f; // 总次卡充值金额
				float allTicketMoney = 0.0f; // 所有次卡核销金额
				
				for (CountsCardBusiness countsCardBusiness : auditBusiness.getOnceCardBusinesses()) {
					allTicketRecharge += countsCardBusiness.getRecharge_money();
					allTicketMoney += countsCardBusiness.getTotalCostValue();
					
					listModel.add(new MmcListItem(rowIndex++, countsCardBusiness.getItemDisplay(), countsCardBusiness.getDescDisplay()));
				}
				
				// This summary row follows one row per card, and is added only when the card list
				// is non-empty.
				String allTicketDetail = String.format(Locale.CHINA, "次卡总充值：%s元，累计核销次数折合金额：%s元", MMCUtil.getFloatToStr(allTicketRecharge / 100), MMCUtil.getFloatToStr(allTicketMoney));

				listModel.add(new MmcListItem(rowIndex++, allTicketDetail));
			}
			{
				int memberFeeCount = auditBusiness.getMemberFeeCount();
				if (memberFeeCount > 0) {
					StringBuilder chargeTitle = new StringBuilder();
					
					chargeTitle.append("会员会费缴纳").append(memberFeeCount).append("次");
					
					StringBuilder chargeDesc = new StringBuilder();
					chargeDesc.append("累计缴纳会费").append(MMCUtil.getFloatToStr(auditBusiness.getMemberFee())).append("元");
					
					listModel.add(new MmcListItem(rowIndex++, chargeTitle.toString(), chargeDesc.toString()));
				}
			}
			
			{
				// The row appears only when the combined debt is positive. Each part is listed
				// only when it is positive, and the comma is added only when a part already
				// precedes it.
				float chargeOwe = auditBusiness.getChargeOwe();
				float consumeOwe = auditBusiness.getConsumeOwe();
				float totalOwe = chargeOwe + consumeOwe;
				if (totalOwe > 0) {
					StringBuilder totalTitle = new StringBuilder();
					StringBuilder desc = new StringBuilder();
					totalTitle.append("会员总欠款").append(MMCUtil.getFloatToStr(totalOwe)).append("元");
					if (chargeOwe > 0) {
						desc.append("充值欠款").append(MMCUtil.getFloatToStr(chargeOwe)).append("元");
					}
					if (consumeOwe > 0) {
						if (desc.length() > 0) {
							desc.append("，");
						}
						desc.append("消费欠款").append(MMCUtil.getFloatToStr(consumeOwe)).append("元");
					}
					listModel.add(new MmcListItem(rowIndex++, totalTitle.toString(), desc.toString()));
				}
			}
			{
				float chargeback = auditBusiness.getChargeback();
				float consumeback = auditBusiness.getConsumeback();
				float customerchargeback = auditBusiness.getCustomerchargeback();
				float customerconsumeback = auditBusiness.getCustomerconsumeback();
				float allback = chargeback + consumeback + customerchargeback + customerconsumeback;
				if (allback > 0) {
					StringBuilder totalTitle = new StringBuilder();
					StringBuilder desc = new StringBuilder();
					totalTitle.append("会员总还款").append(MMCUtil.getFloatToStr(allback)).append("元");
					
					// Repayments are grouped in pairs: charge-related means chargeback plus
					// customerchargeback, and consume-related means consumeback plus
					// customerconsumeback.
					float chargetotal = chargeback + customerchargeback;
					if (chargetotal > 0) {
						desc.append("充值还款").append(MMCUtil.getFloatToStr(chargetotal)).append("元");
					}
					
					float consumetotal = consumeback + customerconsumeback;
					if (consumetotal > 0) {
						if (desc.length() > 0) {
							desc.append("，");
						}
						desc.append("消费还款").append(MMCUtil.getFloatToStr(consumetotal)).append("元");
					}
					listModel.add(new MmcListItem(rowIndex++, totalTitle.toString(), desc.toString()));
				}
			}
			
			// A BOSS always sees the new-member row. A MANAGER or CASHIER sees it only when
			// holding the permission key for their own role.
			if (MemCache.getRole() == Role.BOSS || (MemCache.getRole() == Role.MANAGER && RolePermission.getInstance().isAuthorized("m_show_vip_business"))
					|| (MemCache.getRole() == Role.CASHIER && RolePermission.getInstance().isAuthorized("c_show_vip_business"))) {
				StringBuilder totalTitle = new StringBuilder();
				StringBuilder desc = new StringBuilder();
				
				totalTitle.append("新增会员数").append(MMCUtil.getFloatToStr(auditBusiness.getNewCustomerCount())).append("人");
				
				List<IdNameValue> gradeCount = auditBusiness.getGradeCount();
				
				if (!Fusion.isEmpty(gradeCount)) {
					int numberOfGrade = 0;
					for (IdNameValue gradeNameMapper : gradeCount) {
						// The counter places a comma before every grade entry except the first.
						if (numberOfGrade > 0) {
							desc.append("，");
						}
						desc.append(gradeNameMapper.getName()).append(MMCUtil.getFloatToStr(gradeNameMapper.getValue())).append("人");
						numberOfGrade++;
					}
				}
				
				// This row passes null rather than an empty string when no grade counts exist.
				listModel.add(new MmcListItem(rowIndex++, totalTitle.toString(), desc.length() > 0 ? desc.toString() : null));
			}
			
			{
				StringBuilder totalTitle = new StringBuilder();
				StringBuilder desc = new StringBuilder();
				// The total count and hours are always shown. Each breakdown below is listed only
				// when its count is positive, and entries are joined with commas in a fixed order.
				totalTitle.append("总服务").append(MMCUtil.getFloatToStr(auditBusiness.getServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(auditBusiness.getServiceHour())).append("钟");
				
				if (auditBusiness.getAppointServiceCount() > 0) {
					desc.append("点钟").append(MMCUtil.getFloatToStr(auditBusiness.getAppointServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(auditBusiness.getAppointServiceHour())).append("钟");
				}
				
				if (auditBusiness.getQueueServiceCount() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("轮钟").append(MMCUtil.getFloatToStr(auditBusiness.getQueueServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(auditBusiness.getQueueServiceHour())).append("钟");
				}
				
				if (auditBusiness.getConditionServiceCount() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("选钟").append(MMCUtil.getFloatToStr(auditBusiness.getConditionServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(auditBusiness.getConditionServiceHour())).append("钟");
				}
				
				if (auditBusiness.getTempServiceCount() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("不排钟").append(MMCUtil.getFloatToStr(auditBusiness.getTempServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(auditBusiness.getTempServiceHour())).append("钟");
				}
				
				if (auditBusiness.getAddServiceCount() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("加钟").append(MMCUtil.getFloatToStr(auditBusiness.getAddServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(auditBusiness.getAddServiceHour())).append("钟");
				}
	
				if (auditBusiness.getAddWorkCount() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("加班钟").append(MMCUtil.getFloatToStr(auditBusiness.getAddWorkCount())).append("次")
							.append(MMCUtil.getFloatToStr(auditBusiness.getAddWorkHour())).append("钟");
				}
				
				listModel.add(new MmcListItem(rowIndex++, totalTitle.toString(), desc.toString()));
			}
			{
				StringBuilder totalTitle = new StringBuilder();
				StringBuilder desc = new StringBuilder();
				// The service commission title is always added. Sell, card and recharge
				// commissions are appended only when positive.
				totalTitle.append("员工服务总提成").append(MMCUtil.getFloatToStr(auditBusiness.getDeduct())).append("元");
				if (auditBusiness.getSellDeductSalary() > 0) {
					desc.append("商品销售总提成").append(MMCUtil.getFloatToStr(auditBusiness.getSellDeductSalary())).append("元");
				}
				
				if (auditBusiness.getCardDeduct() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("推荐办卡总提成").append(MMCUtil.getFloatToStr(auditBusiness.getCardDeduct())).append("元");
				}
				if (auditBusiness.getChargeDeduct() > 0) {
					if (desc.length() > 0) {
						desc.append("，");
					}
					desc.append("推荐充值总提成").append(MMCUtil.getFloatToStr(auditBusiness.getChargeDeduct())).append("元");
				}
				listModel.add(new MmcListItem(rowIndex++, totalTitle.toString(), desc.toString()));
			}

			{
				List<ActionCount> actionCount = auditBusiness.getActionCount();
				if (!Fusion.isEmpty(actionCount)) {
					for (ActionCount action : actionCount) {
						// Only the DELETE, UNLOSS and LOSS actions produce rows; any other action
						// name is skipped.
						if (action.getName() == CustomerAction.DELETE) {
							String count = MMCUtil.getFloatToStr(action.getValue());
							// The refund figure comes from reduce over the payments, not from the
							// action entry itself.
							String refundMoney = MMCUtil.getFloatToStr(Math.abs(memberRefund));
							listModel.add(new MmcListItem(rowIndex++, "会员退卡" + count + "次，退卡金额" + refundMoney + "元"));
						} else if (action.getName() == CustomerAction.UNLOSS) {
							String count = MMCUtil.getFloatToStr(action.getValue());
							listModel.add(new MmcListItem(rowIndex++, "会员卡解挂" + count + "次"));
						} else if (action.getName() == CustomerAction.LOSS) {
							String count = MMCUtil.getFloatToStr(action.getValue());
							listModel.add(new MmcListItem(rowIndex++, "会员卡挂失" + count + "次"));
						}
					}
				}
			}
			
			{
				// Only EXPENSE and RECEIPT balances are counted. When the list is non-empty, both
				// the income row and the expense row are added, even if one of their totals is
				// zero.
				List<Balance> balances = auditBusiness.getBalances();
				if (!Fusion.isEmpty(balances)) {
					float _TotalExpense = 0, _TotalReceipt = 0;
					
					StringBuilder _ExpenseDetail = new StringBuilder();
					StringBuilder _ReceiptDetail = new StringBuilder();
					
					for (Balance balance : balances) {
						float money = balance.getMoney();
						if (balance.getType() == BalanceType.EXPENSE) {
							_TotalExpense += money;
							
							BalanceItem item = balance.getBalanceItem();
							
							if (_ExpenseDetail.length() > 0) {
								_ExpenseDetail.append("，");
							}
							
							_ExpenseDetail.append(item.getName()).append("支出").append(MMCUtil.getFloatToStr(money)).append("元");
						} else if (balance.getType() == BalanceType.RECEIPT) {
							_TotalReceipt += money;
							
							BalanceItem item = balance.getBalanceItem();
							
							if (_ReceiptDetail.length() > 0) {
								_ReceiptDetail.append("，");
							}
							
							_ReceiptDetail.append(item.getName()).append("收入").append(MMCUtil.getFloatToStr(money)).append("元");
						}
					}
					
					// Receipt details are joined with commas in list order, matching the order the
					// totals were summed in.
					listModel.add(new MmcListItem(rowIndex++, "收支总收入" + MMCUtil.getFloatToStr(_TotalReceipt) + "元", _ReceiptDetail.toString()));
					listModel.add(new MmcListItem(rowIndex++, "收支总支出" + MMCUtil.getFloatToStr(_TotalExpense) + "元", _ExpenseDetail.toString()));
				}
			}
			
			// Amounts within 0.001 of zero are treated as absent and produce no row.
			if (Math.abs(auditBusiness.getExpreseBuyTotalMoney()) > 0.001) {
				listModel.add(new MmcListItem(rowIndex++, "商品采购金额：" + MMCUtil.getFloatToStr(auditBusiness.getExpreseBuyTotalMoney()) + "元"));
			}
			
			if (Math.abs(auditBusiness.getSalaryTotalMoney()) > 0.001) {
				// Salary paid is divided by 100 before formatting, unlike the pre-provisioned
				// salary below.
				listModel.add(new MmcListItem(rowIndex++, "工资发放金额：" + MMCUtil.getFloatToStr(auditBusiness.getSalaryTotalMoney() / 100.0F) + "元"));
			}
			
			if (Math.abs(auditBusiness.getSalaryPreTotalMoney()) > 0.001) {
				listModel.add(new MmcListItem(rowIndex++, "工资预提金额：" + MMCUtil.getFloatToStr(auditBusiness.getSalaryPreTotalMoney()) + "元"));
			}
			
			// These rows go last, after all summary rows, and are added through the proxies rather
			// than numbered with rowIndex.
			if (!Fusion.isEmpty(auditBusiness.getTotalSums())) {
				listModel.addAll(totalItemProxy.list(auditBusiness.getTotalSums()));
			}
			
			if (!Fusion.isEmpty(auditBusiness.getCashierBuinesses())) {
				listModel.addAll(cashierAuditProxy.list(auditBusiness.getCashierBuinesses()));
			}
		}
	}
	
	/**
	 * Sends the query and wires the callbacks that either store the result and refresh the list,
	 * or prompt the user and leave the screen.
	 */
	private void syncAuditCustomers() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取统计数据");
		// Month wins: when it is set, start and end are never sent.
		if (month != null) {
			dialog.setHeader("month", month);
		} else {
			dialog.setHeader("start", String.valueOf(start));
			dialog.setHeader("end", String.valueOf(end));
		}
		
		// This extra header is added only in special mode, with the value 1.
		if (MemCache.isSpecialMode()) {
			dialog.setHeader("liliang", String.valueOf(1));
		}
		
		// The anonymous task keeps the parsed reply in its own field, so onSuccess and onFail can
		// read what handleResponse produced.
		dialog.request(MMCUtil.getUrl("api/audit2/querybusinessaudit.do"), new AsyncPostDialog.IAsyncPostTask() {
			DataResponse<AuditBusiness> response = null;
			
			@Override
			public boolean onSuccess() {
				// The data is stored before refreshing, so the next fillListView takes the
				// rendering branch.
				auditBusiness = response.getObject();
				refreshListView();
				return true;
			}
			
			@Override
			public int handleResponse(String result) {
				// The server's code from the parsed reply becomes the handling result. A parse
				// exception or a null parse falls through to HANDLE_EXCEPTION.
				try {
					response = JSON.parseObject(result, new TypeReference<DataResponse<AuditBusiness>>() {
					});
					if (response != null) {
						return response.getCode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
			
			@Override
			public boolean onFail() {
				try {
					// The user is prompted only when a reply was parsed and carries a result
					// message; then the method returns true, otherwise false.
					if (response != null && response.getResult() != null) {
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
				} finally {
					// Runs on every failure path, including after the prompt, so a failed load
					// always calls back on the activity.
					mActivity.back();
				}
				return false;
			}
		});
	}
	
	@Override
	public String getPromptText() {
		return "营业状况统计界面";
	}
	
	/**
	 * Turns each AuditPayment into a title plus a comma-joined detail line. Its reduce method
	 * aggregates the payments for the summary rows in fillListView.
	 */
	private static class PaymentAuditProxy extends BeanProxy.Builder<AuditPayment> {
		private PaymentAuditProxy() {
			super(AuditPayment.class);
		}
		
		@Override
		public String getItem(AuditPayment data) {
			final StringBuilder sb = new StringBuilder();
			
			sb.append(data.getName());
			if (!data.getName().endsWith("支付")) {
				sb.append("支付");
			}
			
			sb.append("金额").append(MMCUtil.getFloatToStr(data.getTotal())).append("元");
			
			return sb.toString();
		}
		
		@Override
		public String getDesc(AuditPayment data) {
			return _DetailBuilder.newInstance()
					.append(_getConsumeDetail(data))
					.append(_getSellDetail(data))
					.append(data.getPointConsume(), "积分卡会员消费服务")
					.append(data.getPointSell(), "积分卡会员购买商品")
					.append(data.getCharge(), "充值")
					.append(data.getSecondaryConsume(), "服务补差价")
					.append(data.getSecondarySell(), "商品补差价")
					.append(data.getChange(), "换卡费")
					.append(data.getRepayCharge(), "主动还充值欠款")
					.append(data.getRepayConsume(), "主动还消费欠款")
					.append(data.getConsumeBack(), "充值还消费欠款")
					.append(data.getMemberFee(), "会员缴纳会费")
					.append(data.getWxhWxCardMoney(), "另公众号会员余额支付")
					.toJoinedString();
		}
		
		@Override
		public boolean invalidCheck(AuditPayment data) {
			return _invalidFloatValue(data.getTotal());
		}
		
		/**
		 * Sums refunds over all rows, and bonus consumption only over non-zero-total rows whose
		 * payment id is -2.
		 */
		public PaymentReduceData reduce(List<AuditPayment> businessDataMetasAuditPayments) {
			PaymentReduceData ret = new PaymentReduceData();
			for (AuditPayment auditPayment : businessDataMetasAuditPayments) {
				// This runs before the zero-total skip, so refunds on rows with a zero total still
				// count. The absolute value makes the sum non-negative.
				ret.memberRefund += Math.abs(auditPayment.getDelete());
				
				if (_invalidFloatValue(auditPayment.getTotal())) {
					continue;
				}
				
				// Bonus spent is the gross minus the real amounts. For example, consume 100, sell
				// 50, realMoney 80 and realSell 40 give 30.
				if (auditPayment.getPaymentId() == -2) {
					ret.memberBoundsConsume += ((auditPayment.getConsume() + auditPayment.getSell()) - (auditPayment.getRealMoney() + auditPayment.getRealSell()));
				}
			}
			
			return ret;
		}
		
		/**
		 * Both fields start at 0 and only reduce adds to them.
		 */
		private static class PaymentReduceData {
			// 会员赠金消费金额
			float memberBoundsConsume = 0;
			
			// 会员退卡金额
			float memberRefund = 0;
		}
		
		/**
		 * The tolerance of 1e-4 absorbs float rounding, so near-zero amounts count as zero
		 * everywhere in this proxy.
		 */
		private static boolean _invalidFloatValue(float f) {
			return Math.abs(f) < 1e-4;
		}
		
		private static String _formatYuan(float f) {
			return MMCUtil.getFloatToStr(f) + "元";
		}
		
		/**
		 * A payment id of -2 selects the member wording and the principal/bonus split.
		 */
		private boolean _isCustomerPay(AuditPayment auditPayment) {
			return auditPayment.getPaymentId() == -2;
		}
		
		/**
		 * A row counts for this branch when its two mini-program amounts together are not near
		 * zero.
		 */
		private boolean _isMiniProgram(AuditPayment auditPayment) {
			return !_invalidFloatValue(auditPayment.getMpWxCardMoney() + auditPayment.getMpWxPayMoney());
		}
		
		/**
		 * Returns null for a near-zero consume amount, so the joined description leaves this part
		 * out.
		 */
		private String _getConsumeDetail(AuditPayment auditPayment) {
			if (_invalidFloatValue(auditPayment.getConsume())) {// 为0时不处理
				return null;
			}
			
			String consumeDetail = "";
			
			String payTypeDisplay;
			// The -2 check runs first, so a row matching both tests gets the member wording. For
			// consume 100 and realMoney 80, the bonus shown is 20.
			if (_isCustomerPay(auditPayment)) {
				payTypeDisplay = "会员";
				
				consumeDetail = String.format(Locale.CHINA, "其中本金%s，赠金%s", _formatYuan(auditPayment.getRealMoney()),
						_formatYuan(auditPayment.getConsume() - auditPayment.getRealMoney()));
			} else if (_isMiniProgram(auditPayment)) {
				payTypeDisplay = "";
				
				consumeDetail = String.format(Locale.CHINA, "其中微信支付%s，会员卡支付%s", _formatYuan(auditPayment.getMpWxPayMoney()),
						_formatYuan(auditPayment.getMpWxCardMoney()));
			} else {
				payTypeDisplay = "非会员";
			}
			
			// The mini-program branch leaves the prefix empty, and the "非会员" branch adds no detail
			// text.
			return String.format(Locale.CHINA, "%s消费服务%s%s", payTypeDisplay, _formatYuan(auditPayment.getConsume()), consumeDetail);
		}
		
		/**
		 * Mirrors the consume detail, using sell and realSell instead.
		 */
		private String _getSellDetail(AuditPayment auditPayment) {
			if (_invalidFloatValue(auditPayment.getSell())) {// 为0时不展示
				return null;
			}
			
			String sellDetail = "";
			
			String payTypeDisplay;
			
			if (_isCustomerPay(auditPayment)) {
				payTypeDisplay = "会员";
				
				sellDetail = String.format(Locale.CHINA, "其中本金%s，赠金%s", _formatYuan(auditPayment.getRealSell()),
						_formatYuan(auditPayment.getSell() - auditPayment.getRealSell()));
			} else if (_isMiniProgram(auditPayment)) {
				payTypeDisplay = "";
				
				sellDetail = String.format(Locale.CHINA, "其中微信支付%s，会员卡支付%s", _formatYuan(auditPayment.getMpWxPayMoney()),
						_formatYuan(auditPayment.getMpWxCardMoney()));
			} else {
				payTypeDisplay = "非会员";
			}
			
			return String.format(Locale.CHINA, "%s购买商品%s%s", payTypeDisplay, _formatYuan(auditPayment.getSell()), sellDetail);
		}
		
		// float数值的明细细分
		private static class _DetailBuilder {
			private final List<String> items = new ArrayList<>();
			
			public static _DetailBuilder newInstance() {
				return new _DetailBuilder();
			}
			
			/**
			 * The value may be null, for example from the consume or sell detail; the join skips
			 * it.
			 */
			public _DetailBuilder append(String data) {
				items.add(data);
				return this;
			}
			
			/**
			 * Stores null when the value is near zero, so that label never appears.
			 */
			public _DetailBuilder append(float value, String mean) {
				items.add(_formatValueDisplay(value, mean));
				return this;
			}
			
			public String toJoinedString() {
				return _join(items);
			}
			
			private static String _formatValueDisplay(float f, String mean) {
				if (_invalidFloatValue(f)) {
					return null;
				}
				
				return String.format(Locale.CHINA, "%s%s元", mean, MMCUtil.getFloatToStr(f));
			}
			
			// 将一个list<String>通过，分隔起来
			private static String _join(List<String> data) {
				// Uses TextUtils.isEmpty to skip null and empty entries, and adds a comma only
				// between kept parts. For example, null, "a", "", "b" joins to "a，b".
				StringBuilder builder = new StringBuilder();
				for (String desc : data) {
					if (TextUtils.isEmpty(desc)) {
						continue;
					}
					
					if (builder.length() > 0) {
						builder.append("，");
					}
					
					builder.append(desc);
				}
				
				return builder.toString();
			}
		}
	}
	
	
	/**
	 * Rows show the bean's item text with "元" appended, and its description as the detail.
	 */
	private static class TotalItemProxy extends BeanProxy.Builder<BeanListItem> {
		public TotalItemProxy() {
			super(BeanListItem.class);
		}
		
		@Override
		public String getItem(BeanListItem data) {
			return data.getItem() + "元";
		}
		
		@Override
		public String getDesc(BeanListItem data) {
			return data.getDescription();
		}
	}
	
	private static class CashierAuditProxy extends BeanProxy.Builder<CashierBusiness> {
		public CashierAuditProxy() {
			super(CashierBusiness.class);
		}
		
		@Override
		public String getItem(CashierBusiness data) {
			return String.format(Locale.CHINA, "%s，总收款：%s元，总消费：%s元，总收入：%s元",
					data.getOperator().getItem(),
					MMCUtil.getFloatToStr(data.getReceipt_money()),
					MMCUtil.getFloatToStr(data.getConsume_money()),
					MMCUtil.getFloatToStr(data.getIncome_money())
			);
		}
	}
}
