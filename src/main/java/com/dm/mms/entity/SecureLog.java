/*
 * Holds one member-account log record (operator, customer, action, amounts, card numbers) and
 * turns it into the Chinese text rows of a ListItem list. getItem builds the main line once and
 * caches it in itemStr. Its layout depends on the static queryAction, which every instance shares,
 * so a change made through setQueryAction only shows in records whose cache is still empty or has
 * been cleared with resetItem. For most actions the body text comes from getActionDes, which uses
 * the action and the customer's card type to pick which fee fields to print. getDescription builds
 * the secondary line from the operator, console, date and a store looked up in MemCache, and
 * getSpeakString reuses the cached item text.
 */
package com.dm.mms.entity;

import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerAction;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SecureLog extends ListItem {

	/**
	 * Cutoff in epoch milliseconds, compared with cdate.getTime() in getActionDes. Only records
	 * created after it, with a customer set, use the short "description plus consume plus remark"
	 * text for the edit, delete and sell actions.
	 */
	private static final long _last_log_time = 1694966400000l;

	private int id;
	private int storeId;
	private Employee operator;
	private Customer customer;
	private Date cdate;
	private CustomerAction action;
	private String serialOld;
	/**
	 * Printed as the amount due (consume, sell, repayments), the recharge amount, the card fee on
	 * a change, the total due on summary rows, or the membership fee.
	 */
	private float fee1;
	/**
	 * Printed as the amount actually received or repaid, or as the refund on a DELETE.
	 */
	private float fee2;
	private int paymentId;
	/**
	 * Printed as the card balance after the operation.
	 */
	private float fee3;
	private String paymentName;
	private long consumeId;
	private String serialNew;
	private String remark;
	private float transMoney;
	/**
	 * Printed as the price-difference payment on a consume or sell, and as the bonus amount on a
	 * recharge.
	 */
	private float fee4;
	/**
	 * Printed as debt left over, for consumption or for recharge, and shown only when greater than
	 * zero.
	 */
	private float fee5;
	/**
	 * Points spent on a points exchange when positive. For a POINTS action it is the previous
	 * point total.
	 */
	private int fee6;
	/**
	 * New point total for POINTS, and the points earned for SIGNPOINTS.
	 */
	private int fee7;
	/**
	 * Free-form balance text for once-cards, appended only when not empty.
	 */
	private String fee8;
	private String targetSerial;
	private String targetName;
	private int sellId;
	private String wxhDiaplayName; // 微信号显示名
	// 记次卡服务
	private String data;
	/**
	 * Extra text added to the short description of newer edit, delete and sell records.
	 */
	private String consume;


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public Employee getOperator() {
		return operator;
	}

	public void setOperator(Employee operator) {
		this.operator = operator;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public CustomerAction getAction() {
		return action;
	}

	public void setAction(CustomerAction action) {
		this.action = action;
	}

	public String getSerialOld() {
		return serialOld;
	}

	public void setSerialOld(String serialOld) {
		this.serialOld = serialOld;
	}

	public float getFee1() {
		return fee1;
	}

	public void setFee1(float fee1) {
		this.fee1 = fee1;
	}

	public float getFee2() {
		return fee2;
	}

	public void setFee2(float fee2) {
		this.fee2 = fee2;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public float getFee3() {
		return fee3;
	}

	public void setFee3(float fee3) {
		this.fee3 = fee3;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	public long getConsumeId() {
		return consumeId;
	}

	public void setConsumeId(long consumeId) {
		this.consumeId = consumeId;
	}

	public String getSerialNew() {
		return serialNew;
	}

	public void setSerialNew(String serialNew) {
		this.serialNew = serialNew;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public float getTransMoney() {
		return transMoney;
	}

	public void setTransMoney(float transMoney) {
		this.transMoney = transMoney;
	}

	public float getFee4() {
		return fee4;
	}

	public void setFee4(float fee4) {
		this.fee4 = fee4;
	}

	public float getFee5() {
		return fee5;
	}

	public void setFee5(float fee5) {
		this.fee5 = fee5;
	}

	public int getFee6() {
		return fee6;
	}

	public void setFee6(int fee6) {
		this.fee6 = fee6;
	}

	public int getFee7() {
		return fee7;
	}

	public void setFee7(int fee7) {
		this.fee7 = fee7;
	}

	public String getFee8() {
		return fee8;
	}

	public void setFee8(String fee8) {
		this.fee8 = fee8;
	}

	public String getTargetSerial() {
		return targetSerial;
	}

	public void setTargetSerial(String targetSerial) {
		this.targetSerial = targetSerial;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getSellId() {
		return sellId;
	}

	public void setSellId(int sellId) {
		this.sellId = sellId;
	}

	public String getWxhDiaplayName() {
		return wxhDiaplayName;
	}

	public void setWxhDiaplayName(String wxhDiaplayName) {
		this.wxhDiaplayName = wxhDiaplayName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getConsume() {
		return consume;
	}

	public void setConsume(String consume) {
		this.consume = consume;
	}

	/**
	 * True while no query action is set, which selects the customer-log layout in getItem.
	 */
	public static boolean isCustomerLog() {
		return queryAction == null;
	}

	/**
	 * Static, so it is shared by every SecureLog. Items already cached keep the layout that was
	 * current when they were built.
	 */
	private static CustomerAction queryAction;
	public static void setQueryAction(CustomerAction action) {
		queryAction = action;
	}

	/**
	 * Builds the action-specific sentence. Newer records take the short path first. Everything
	 * else goes through one branch per action, and an action that matches no branch yields "未知，".
	 */
	private String getActionDes() {
		// Short path. Example: a SELL record dated after the cutoff, with consume "A" and remark
		// "B", returns the action's description + "，A，B". Actions not listed in this switch fall
		// through to the chain below.
		if (cdate != null && customer != null && cdate.getTime() > _last_log_time) {
			switch (action) {
			case EDITCONSUME:
			case DELETECONSUME:
			case SELL:
			case EDITSUPPLY:
			case DELETESELL:
			case UNRECHARGE:
			case EDITRECHARGE:
				String desc = action.getDescription();
				if (!TextUtils.isEmpty(consume)) {
					desc += "，" + consume;
				}
				if (!TextUtils.isEmpty(remark)) {
					desc += "，" + remark;
				}
				return desc;
			}
		}
		// For a normal card the trace runs: "会员卡消费服务", "，", then "应收金额…元，实收金额…元" since fee6 is 0,
		// then "，", then "卡内余额…元" with fee3. Any amounts come from MMCUtil.getFloatToStr.
		if (action == CustomerAction.CONSUME) {
			StringBuilder sb = new StringBuilder();
			if (customer != null) {
				// A once-card returns straight from this switch with the data text and optional
				// fee8 balance, so the amount lines below are not reached for it.
				switch (customer.getGrade().getCardType()) {
				case POINTS:
					sb.append("积分卡会员消费服务");
					break;
				case NORMAL:
					sb.append("会员卡消费服务");
					break;
				case ONCE_CARD:
					sb.append("记次卡消费：");
					sb.append(data);
					if (!TextUtils.isEmpty(fee8)) {
						sb.append("，消费后余额：");
						sb.append(fee8);
					}
					return sb.toString();
				}
			} else {
				sb.append("非会员消费服务");
			}

			// A payment id of -3 adds a "(扫码验券)" tag after the customer text.
			if (paymentId == -3) {
				sb.append("(扫码验券)");
			}
			if (sb.length() > 0) {
				sb.append("，");
			}
			// A points exchange replaces the due and received amounts with the points spent.
			if (fee6 > 0) {
				sb.append("积分兑换服务，消耗积分");
				sb.append(MMCUtil.getFloatToStr(fee6));
				sb.append("，");
			} else if (customer != null && customer.getGrade().getCardType() == CardType.ONCE_CARD) {
				if (!TextUtils.isEmpty(wxhDiaplayName)) {
					sb.append(wxhDiaplayName);
				}
			} else {
				sb.append("应收金额");
				sb.append(MMCUtil.getFloatToStr(fee1));
				sb.append("元，");
				sb.append("实收金额");
				sb.append(MMCUtil.getFloatToStr(fee2));
				sb.append("元");
			}

			// Points-card records stop here, before any price-difference, debt or balance text.
			if (customer != null && customer.getGrade().getCardType() == CardType.POINTS) {
				return sb.toString();
			}

			if (sb.length() != 0) {
				sb.append("，");
			}

			// Each extra part ends with "，", so the final balance text follows directly.
			if (fee4 > 0) {
				sb.append("补差价支付");
				sb.append(MMCUtil.getFloatToStr(fee4));
				sb.append("元，");
			}

			if (fee5 > 0) {
				sb.append("消费欠款");
				sb.append(MMCUtil.getFloatToStr(fee5));
				sb.append("元，");
			}

			if (customer != null && customer.getGrade().getCardType() == CardType.ONCE_CARD) {
				return sb.toString();
			}

			// Non-members have no card balance, so the text for them ends after the amount and
			// debt parts.
			if (customer != null) {
				sb.append("卡内余额");
				sb.append(MMCUtil.getFloatToStr(fee3));
				sb.append("元");
			}
			return sb.toString();
		} else if (action == CustomerAction.RECHARGE) {
			StringBuilder sb = new StringBuilder();
			sb.append("会员卡充值，充值金额");
			sb.append(MMCUtil.getFloatToStr(fee1));
			sb.append("元，");
			if (customer.getGrade().getCardType() == CardType.ONCE_CARD) {
				sb.append("获得服务：");
				sb.append(data);
				if (!TextUtils.isEmpty(fee8)) {
					sb.append("，充值后余额：" + fee8);
				}
			} else {
				if (fee4 > 0) {
					sb.append("赠送金额");
					sb.append(MMCUtil.getFloatToStr(fee4));
					sb.append("元，");
				}
				// Gifted services are shown only when data is not empty.
				if (!Fusion.isEmpty(data)) {
					sb.append("赠送服务");
					sb.append(data);
					sb.append("，");
				}
				if (fee5 > 0) {
					sb.append("充值欠款");
					sb.append(MMCUtil.getFloatToStr(fee5));
					sb.append("元，");
				}
				sb.append("卡内余额");
				sb.append(MMCUtil.getFloatToStr(fee3));
				sb.append("元，");
			}
			return sb.toString();
		} else if (action == CustomerAction.CHANGE) {
			if (fee1 > 0) {
				return MessageFormat.format("会员换卡，旧卡号：{0}，新卡号：{1}，换卡费用{2}，换卡后会员卡内余额{3}，",
						serialOld, serialNew, MMCUtil.getFloatToStr(fee1), MMCUtil.getFloatToStr(fee3));
			}
			return MessageFormat.format("会员换卡，旧卡号：{0}，新卡号：{1}，换卡后会员卡内余额{2}，",
					serialOld, serialNew, MMCUtil.getFloatToStr(fee3));
		} else if (action == CustomerAction.OPEN) {
			return MessageFormat.format("会员开卡，卡号：{0}，", serialNew);
		} else if (action == CustomerAction.LOSS) {
			return "会员卡挂失，";
		} else if (action == CustomerAction.UNLOSS) {
			return "会员卡解挂，";
		} else if (action == CustomerAction.UNRECHARGE) {
			return "会员充值记录删除，";
		} else if (action == CustomerAction.PASSWORD) {
			return "修改会员密码，";
		} else if (action == CustomerAction.GRADE) {
			return MessageFormat.format("修改会员卡类型，{0}，", remark);
		} else if (action == CustomerAction.TRANSFERIN) {
			return MessageFormat.format("会员卡转入，{0}，", remark);
		} else if (action == CustomerAction.TRANSFEROUT) {
			return MessageFormat.format("会员卡转出，{0}，", remark);
		} else if (action == CustomerAction.RESETPASSWORD) {
			return "清除会员密码，";
		} else if (action == CustomerAction.DELETE) {
			// Math.abs prints the amounts without a sign whatever sign they were stored with. For
			// example, fee1 = -50 shows as 50.
			return MessageFormat.format("会员删除，应退金额{0}元，实退金额{1}元，", MMCUtil.getFloatToStr(Math.abs(fee1)),
					MMCUtil.getFloatToStr(Math.abs(fee2)));
		} else if (action == CustomerAction.EDITCONSUME) {
			if (customer != null) {
				return "会员消费记录修改，";
			} else {
				return "非会员消费记录修改，";
			}
		} else if (action == CustomerAction.DELETECONSUME) {
			if (customer != null) {
				return "会员消费记录删除，";
			} else {
				return "非会员消费记录删除，";
			}
		} else if (action == CustomerAction.TERM) {
			// A customer with no expiry date is reported as a permanent member. Otherwise the date
			// is printed as yyyy-MM-dd.
			Date vdate = customer.getVdate();
			if (vdate != null) {
				return MessageFormat.format("会员延期，会员有效期到{0}，",
						new SimpleDateFormat("yyyy-MM-dd").format(vdate));
			} else {
				return "会员延期，永久会员，";
			}
		} else if (action == CustomerAction.FROZEN) {
			return "会员资金冻结，";
		} else if (action == CustomerAction.UNFROZEN) {
			return "会员资金解冻，";
		} else if (action == CustomerAction.EDITRECHARGE) {
			return "会员充值记录修改，";
		} else if (action == CustomerAction.CREATE) {
			// For CREATE, serialOld holds the card number. When it is empty, the text says no card
			// was issued.
			if (Fusion.isEmpty(serialOld)) {
				return "创建新会员，没有办理会员卡，";
			} else {
				return MessageFormat.format("创建新会员，会员卡卡号：{0}，", serialOld);
			}
		} else if (action == CustomerAction.BACKCHARGE) {
			return MessageFormat.format("充值欠费还款，应还金额{0}元，实际还款金额{1}元，",
					MMCUtil.getFloatToStr(fee1), MMCUtil.getFloatToStr(fee2));
		} else if (action == CustomerAction.BACKCONSUME) {
			return MessageFormat.format("消费欠费还款，应还金额{0}元，实际还款金额{1}元，",
					MMCUtil.getFloatToStr(fee1), MMCUtil.getFloatToStr(fee2));
		} else if (action == CustomerAction.REPAYCHARGE) {
			return MessageFormat.format("主动还充值欠款，应还金额{0}元，实际还款金额{1}元，",
					MMCUtil.getFloatToStr(fee1), MMCUtil.getFloatToStr(fee2));
		} else if (action == CustomerAction.REPAYCONSUME) {
			return MessageFormat.format("主动还消费欠款，应还金额{0}元，实际还款金额{1}元，",
					MMCUtil.getFloatToStr(fee1), MMCUtil.getFloatToStr(fee2));
		} else if (action == CustomerAction.RESETPOINTS) {
			return "清除积分。";
		} else if (action == CustomerAction.SELL) {
			StringBuilder sb = new StringBuilder();
			if (customer != null) {
				if (customer.getGrade().getCardType() == CardType.POINTS) {
					sb.append("积分卡会员购买商品");
				} else {
					sb.append("会员卡购买商品");
				}
			} else {
				sb.append("非会员购买商品");
			}
			sb.append("，");
			// Same amount logic as consumption. Points-card sales then stop at the next check, and
			// other sales add price difference, debt and, for members, the balance.
			if (fee6 > 0) {
				sb.append("积分兑换商品，消耗积分");
				sb.append(MMCUtil.getFloatToStr(fee6));
				sb.append("，");
			} else {
				sb.append("应收金额");
				sb.append(MMCUtil.getFloatToStr(fee1));
				sb.append("元，");
				sb.append("实收金额");
				sb.append(MMCUtil.getFloatToStr(fee2));
				sb.append("元，");
			}

			if (customer != null && customer.getGrade().getCardType() == CardType.POINTS) {
				return sb.toString();
			}

			if (fee4 > 0) {
				sb.append("补差价支付");
				sb.append(MMCUtil.getFloatToStr(fee4));
				sb.append("元，");
			}

			if (fee5 > 0) {
				sb.append("消费欠款");
				sb.append(MMCUtil.getFloatToStr(fee5));
				sb.append("元，");
			}

			if (customer != null) {
				sb.append("卡内余额");
				sb.append(MMCUtil.getFloatToStr(fee3));
				sb.append("元");
			}
			return sb.toString();
		} else if (action == CustomerAction.POINTS) {
			// Old and new point totals are concatenated as plain ints.
			return "赠送会员积分，原积分：" + fee6 + "，现积分：" + fee7 + "，";
		} else if (action == CustomerAction.DELETESELL) {
			return "删除会员商品购买记录，";
		} else if (action == CustomerAction.SIGNPOINTS) {
			return String.format(Locale.CHINA, "会员签到获得积分%d，", fee7);
		} else if (action == CustomerAction.MEMBERSHIP) {
			// Unlike most branches, this one formats fee1 itself to two decimals under
			// Locale.CHINA.
			return String.format(Locale.CHINA, "会员缴纳会费%.2f元，", fee1);
		} else if (action == CustomerAction.ORDER_PAY) {
			return String.format(Locale.CHINA,
					"会员卡支付小程序订单,支付金额%.2f元", fee1);
		} else if (action == CustomerAction.ORDER_REFUND) {
			return String.format(Locale.CHINA,
					"小程序订单退款, 退款金额%.2f元", fee1);
		} else if (action == CustomerAction.EDITSUPPLY) {
			return "商品消费记录修改，";
		} else if (action == CustomerAction.CUSTOMER_UPDATE) {
			return "会员信息修改，";
		} else if (action == CustomerAction.RECOVERY) {
			return "会员数据恢复，";
		} else if (action == CustomerAction.OLDCARD) {
			return "原资料办新卡";
		}
		return "未知，";
	}

	/**
	 * Cached main-line text. It stays null until getItem builds it or setItemStr sets it.
	 */
	private String itemStr;

	/**
	 * Built once per instance. Later calls return the cache even if fields or queryAction have
	 * changed, until resetItem clears it.
	 */
	@Override
	public String getItem() {
		Log.e("Util_",  "-----------action:" + action + " sss " + queryAction);
		if (itemStr == null) {
			StringBuilder sb = new StringBuilder();

			if (customer != null) {
				sb.append(customer.getName());
				sb.append("，");
			}
			// Customer-log layout: customer name, card serial if any, then the action sentence.
			if (queryAction == null) {
				if (customer != null && !Fusion.isEmpty(customer.getSerial())) {
					sb.append(customer.getSerial());
					sb.append("，");
				}
				sb.append(getActionDes());
			} else {
				// Query layouts. RECHARGE and TRANSFEROUT start a fresh builder, so the name
				// prefix added above is dropped and the name is placed inside their own text.
				if (action == CustomerAction.RECHARGE) {
					sb = new StringBuilder();
					if (customer != null) {
						if (!Fusion.isEmpty(customer.getSerial())) {
							sb.append(customer.getSerial());
							sb.append("号，");
						}
						sb.append(customer.getName());
						sb.append("，");
						sb.append(customer.getGrade().getName());
						sb.append("，");
						if (customer.getGrade().getCardType() == CardType.ONCE_CARD) {
							sb.append("充值金额：");
							sb.append(MMCUtil.getFloatToStr(fee1));
							sb.append("元，获得：");
							sb.append(data);
							sb.append("，");
						} else {
							sb.append("充值金额：");
							sb.append(MMCUtil.getFloatToStr(fee1));
							sb.append("元，赠送金额：");
							sb.append(MMCUtil.getFloatToStr(fee4));
							if (!Fusion.isEmpty(data)) {
								sb.append("元，赠送服务：");
								sb.append(data);
							}
							sb.append("，充值后余额：");
							sb.append(MMCUtil.getFloatToStr(fee3));
							sb.append("元");
						}
						if (!Fusion.isEmpty(paymentName)) {
							sb.append(paymentName);
							// Adds "支付" unless the payment name already ends with it. The length
							// check keeps substring from running on names shorter than two
							// characters. Example: "微信" becomes "微信支付", while "微信支付" is left as it
							// is.
							if (paymentName.length() <2 || (!paymentName.substring(paymentName.length() - 2).equals("支付"))) {
								sb.append("支付");
							}
						}
					}

					if (fee5 > 0) {
						sb.append("，充值欠款");
						sb.append(MMCUtil.getFloatToStr(fee5));
						sb.append("元，");
					}


				} else if (action == CustomerAction.CHANGE) {
					sb.append("原卡号:");
					sb.append(serialOld);
					sb.append("，");
					sb.append("新卡号:");
					sb.append(serialNew);
					sb.append("，");
					sb.append("卡费:");
					sb.append(MMCUtil.getFloatToStr(fee1));
					sb.append("元，");
				} else if (action == CustomerAction.CREATE || action == CustomerAction.OPEN) {
					if (customer != null) {
						sb.append(customer.getGrade().getName());
						sb.append("，");
					}

					if (customer != null && !Fusion.isEmpty(customer.getTel())) {
						sb.append("手机号码");
						sb.append(customer.getTel());
						sb.append("，");
					}
				} else if (action == CustomerAction.TRANSFEROUT) {
					// Transfer-out row: source name and serial, target name and serial when
					// present, then the transferred amount.
					sb = new StringBuilder();
					sb.append("转出会员：");
					sb.append(customer.getName());
					sb.append("，");
					String serial = customer.getSerial();
					if (!Fusion.isEmpty(serial)) {
						sb.append(serial);
						sb.append("，");
					}
					sb.append("转入会员：");
					if (!Fusion.isEmpty(targetName)) {
						sb.append(targetName);
						sb.append("，");
					}
					if (!Fusion.isEmpty(targetSerial)) {
						sb.append(targetSerial);
						sb.append("，");
					}
					sb.append("转帐金额");
					sb.append(MMCUtil.getFloatToStr(transMoney));
					sb.append("元，");
				} else {
					sb.append(getActionDes());
				}
			}

			// The remark is appended only when the text does not already contain it, for example
			// after the short path of getActionDes has added it.
			if (!Fusion.isEmpty(remark) && !sb.toString().contains(remark)) {
				if (sb.charAt(sb.length() - 1) != '，') {
					sb.append("，");
				}
				sb.append("备注：");
				sb.append(remark);
				sb.append("，");
			}

			// An id of 0 marks a summary row. All text built so far is discarded, and only consume
			// or recharge totals are written. For any other action the row text becomes empty.
			if (id == 0) {
				sb.setLength(0);
				if (action == CustomerAction.CONSUME) {
					sb.append("消费总应收");
					sb.append(MMCUtil.getFloatToStr(fee1));
					sb.append("元，");

					sb.append("消费总实收");
					sb.append(MMCUtil.getFloatToStr(fee2));
					sb.append("元");
				} else if (action == CustomerAction.RECHARGE) {
					sb.append("充值总应收");
					sb.append(MMCUtil.getFloatToStr(fee1));
					sb.append("元，");

					sb.append("充值总实收");
					sb.append(MMCUtil.getFloatToStr(fee2));
					sb.append("元，");

					sb.append("充值赠送总额");
					sb.append(MMCUtil.getFloatToStr(fee4));
					sb.append("元，");
				}
			}

			itemStr = sb.toString();
		}
		return itemStr;
	}

	/**
	 * Secondary line: operator, device console, formatted creation date and the store's shop name,
	 * joined with "，".
	 */
	@Override
	protected String getDescription() {
		StringBuilder sb = new StringBuilder();
		if (operator != null) {
			sb.append("操作员：");
			sb.append(operator.getName());
			sb.append("，");
		}

		if (!Fusion.isEmpty(console)) {
			sb.append("设备");
			sb.append(":");
			sb.append(console);
			sb.append("，");
		}
		
		sb.append(MMCUtil.getCommonDateFormat(cdate));

		// The store name is appended only when MemCache has a store for storeId.
		Store store = MemCache.getStore(storeId);
		if (store != null) {
			sb.append("，");
			sb.append(store.getShopName());
		}
		// A built text that is exactly "null" is shown as an empty string.
		return sb.toString().equals("null") ? "" : sb.toString();
	}

	/**
	 * Speech uses the same cached text as the main line.
	 */
	@Override
	protected String getSpeakString() {
		return getItem();
	}

	/**
	 * Forces the next getItem to rebuild. It is needed after setQueryAction or a field change for
	 * the new text to appear.
	 */
	public void resetItem() {
		itemStr = null;
	}

	/**
	 * Sets the text getItem returns directly, bypassing the formatting logic.
	 */
	public void setItemStr(String itemStr) {
		this.itemStr = itemStr;
	}

	/**
	 * Device name shown as "设备:" in getDescription when it is not empty.
	 */
	private String console;

	public String getConsole() {
		return console;
	}

	public void setConsole(String console) {
		this.console = console;
	}

}
