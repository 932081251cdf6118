/*
 * Records one sale of goods to a customer: who bought it, who operated, the card grade, the list
 * of SupplyExpense lines, and how the bill was settled. Settlement can span a major payment, an
 * optional secondary payment, points, member-card money and debt. initSaleLogItem reads these
 * fields and writes one comma-separated sales-log line into the BeanListItem item, clearing its
 * description and speech text. Payment names are resolved by id through
 * PaymentManagerListFragment, amounts are formatted by MMCUtil.getFloatToStr and the date by
 * MMCUtil.getCommonDateFormat. supplyExpenses must be set before the line is built, because the
 * loop reads it with no null check.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.PaymentManagerListFragment;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.ValidState;

import java.util.Date;
import java.util.List;

public class Supply extends BeanListItem {
	public Supply() {

	}

	private int id;
	private int storeId;
	private ValidState vs;
	private Customer customer;
	private Employee operator;
	private String gradeName;
	private String cname;
	private String serial;
	private String console;
	private float leftMoney;
	private float majorPaymentValue;
	private float shouldPay; // 应付额
	private float realMoney;
	private float debt;
	private float secondaryPaymentValue;
	private int pointPaymentValue;
	private int points;
	private String remark;
	private Date cdate;
	private int majorPaymentId;
	private int secondaryPaymentId;
	private String secondaryPaymentName;
	private String majorPaymentName;
	private List<SupplyExpense> supplyExpenses;

	private CardType pointGrade; // 积分类型
	private int customerId;

	private float moneyAfterConsume; // 消费后剩余金额
	private int pointsAfterConsume;  //消费后剩余积分

	public float getLeftMoney() {
		return leftMoney;
	}

	public void setLeftMoney(float leftMoney) {
		this.leftMoney = leftMoney;
	}

	public List<SupplyExpense> getSupplyExpenses() {
		return supplyExpenses;
	}

	public void setSupplyExpenses(List<SupplyExpense> supplyExpenses) {
		this.supplyExpenses = supplyExpenses;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public float getMajorPaymentValue() {
		return majorPaymentValue;
	}

	public void setMajorPaymentValue(float majorPaymentValue) {
		this.majorPaymentValue = majorPaymentValue;
	}

	public int getSecondaryPaymentId() {
		return secondaryPaymentId;
	}

	public void setSecondaryPaymentId(int secondaryPaymentId) {
		this.secondaryPaymentId = secondaryPaymentId;
	}

	public float getSecondaryPaymentValue() {
		return secondaryPaymentValue;
	}

	public void setSecondaryPaymentValue(float secondaryPaymentValue) {
		this.secondaryPaymentValue = secondaryPaymentValue;
	}

	public int getPointPaymentValue() {
		return pointPaymentValue;
	}

	public void setPointPaymentValue(int pointPaymentValue) {
		this.pointPaymentValue = pointPaymentValue;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public float getRealMoney() {
		return realMoney;
	}

	public void setRealMoney(float realMoney) {
		this.realMoney = realMoney;
	}

	public float getDebt() {
		return debt;
	}

	public void setDebt(float debt) {
		this.debt = debt;
	}

	public float getShouldPay() {
		return shouldPay;
	}

	public void setShouldPay(float shouldPay) {
		this.shouldPay = shouldPay;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setVs(ValidState vs) {
		this.vs = vs;
	}

	public int getStoreId() {
		return storeId;
	}

	public ValidState getVs() {
		return vs;
	}

	public int getMajorPaymentId() {
		return majorPaymentId;
	}

	public void setMajorPaymentId(int majorPaymentId) {
		this.majorPaymentId = majorPaymentId;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getMajorPaymentName() {
		return majorPaymentName;
	}

	public void setMajorPaymentName(String majorPaymentName) {
		this.majorPaymentName = majorPaymentName;
	}

	public String getConsole() {
		return console;
	}

	public void setConsole(String console) {
		this.console = console;
	}

	public CardType getPointGrade() {
		return pointGrade;
	}

	public void setPointGrade(CardType pointGrade) {
		this.pointGrade = pointGrade;
	}

	/**
	 * Returns an empty string when the secondary payment id is 0, so callers can print the result
	 * unconditionally. When an id is set but no name is stored, it falls back to the cash label
	 * 现金.
	 */
	public String getSecondaryPaymentName() {
		if(secondaryPaymentId == 0) {
			return "";
		}
		return secondaryPaymentName == null ? "现金" : secondaryPaymentName;
	}

	public void setSecondaryPaymentName(String secondaryPaymentName) {
		this.secondaryPaymentName = secondaryPaymentName;
	}

	public float getMoneyAfterConsume() {
		return moneyAfterConsume;
	}

	public void setMoneyAfterConsume(float moneyAfterConsume) {
		this.moneyAfterConsume = moneyAfterConsume;
	}

	public int getPointsAfterConsume() {
		return pointsAfterConsume;
	}

	public void setPointsAfterConsume(int pointsAfterConsume) {
		this.pointsAfterConsume = pointsAfterConsume;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	/**
	 * Builds the log line in a fixed order: serial, customer, grade, goods, settlement, debt,
	 * secondary payment, remark, operator, device and date. Take serial 12, cname A, no grade, one
	 * line Soap with count 2, pointPaymentValue 0, shouldPay 10, majorPaymentValue 8 and
	 * secondaryPaymentValue 2. The line starts 12号A，Soap数量2，应收金额, then the formatted 10, then 实收金额
	 * with the formatted sum of 8 + 2.
	 */
	public void initSaleLogItem() {
		StringBuilder builder = new StringBuilder();

		if (!Fusion.isEmpty(serial)) {
			builder.append(serial);
			// Adds the 号 suffix only once, so a serial already stored as 12号 is not doubled.
			if (!serial.endsWith("号"))
				builder.append("号");
		}
		if (!Fusion.isEmpty(cname)) {
			builder.append(cname);
			builder.append("，");
		}
		if (!Fusion.isEmpty(gradeName)) {
			builder.append(gradeName);
			builder.append("，");
		}

		// Goods are joined by commas with none before the first item. A separator before the first
		// item comes only from a preceding customer or grade name.
		for (int i = 0; i < supplyExpenses.size(); i++) {
			SupplyExpense supplyExpense = supplyExpenses.get(i);
			if (i > 0)
				builder.append("，");
			builder.append(supplyExpense.getGname() + "数量" + supplyExpense.getGoodCount());
		}

		// A points payment of 0 means the sale was paid in money. The received figure is the sum
		// of the major and secondary amounts, and the major payment's name is added unless its id
		// is -2.
		if (pointPaymentValue == 0) {
			builder.append("，");
			builder.append("应收金额");
			builder.append(MMCUtil.getFloatToStr(shouldPay));
			builder.append("元");
			builder.append("，");
			builder.append("实收金额");
			builder.append(MMCUtil
					.getFloatToStr(majorPaymentValue + secondaryPaymentValue));
			builder.append("元");

			if (majorPaymentId != -2) {
				builder.append("，");
				builder.append(PaymentManagerListFragment
						.getPaymentNameById(majorPaymentId));
			}
		} else {
			// Points sales show only the number of points consumed, not the money amounts.
			builder.append("，");
			builder.append("消费");
			builder.append(String.valueOf(pointPaymentValue));
			builder.append("积分");
		}
		// Debt above 0 adds the member-card amount actually paid and the remaining debt. Debt of 0
		// or less adds nothing.
		if (debt > 0) {
			builder.append("，");
			builder.append("会员卡支付");
			builder.append(MMCUtil.getFloatToStr(realMoney));
			builder.append("元");
			builder.append("，");
			builder.append("消费欠费");
			builder.append(MMCUtil.getFloatToStr(debt));
			builder.append("元");
		}
		if (secondaryPaymentValue > 0) {
			String paymentName = PaymentManagerListFragment.getPaymentNameById(secondaryPaymentId);
	
			// The 补差价 label and its leading comma are added only for the NORMAL point grade. For
			// other grades, the payment name follows the previous text directly.
			if(getPointGrade() == CardType.NORMAL) {
				builder.append("，");
				builder.append("补差价");
			}
			
			builder.append(paymentName);
			builder.append(MMCUtil.getFloatToStr(secondaryPaymentValue));
			builder.append("元");
		}


		if (!Fusion.isEmpty(remark)) {
			builder.append("，备注:");
			builder.append(remark);
		}
		if (operator != null) {
			builder.append("，操作员:");
			builder.append(operator.getName());
		}
		// Device and date close every line, whichever payment path was taken.
		builder.append("，设备:");
		builder.append(console);
		builder.append("，");
		builder.append(MMCUtil.getCommonDateFormat(cdate));

		setItem(builder.toString());
		setDescription(null);
		setSpeakString(null);
	}

}
