/*
 * Carries one audit record of business figures: counts, hours, money amounts, points and several
 * lists of breakdowns, each behind a plain getter and setter pair. No method computes or checks
 * anything, so the values agree with each other only as far as whoever fills them makes them
 * agree. Numeric fields read 0 and list fields read null until set. List getters hand back the
 * stored list itself, so a caller that edits it changes this record.
 */
package com.dm.mms.entity.statistics;

import com.dm.bean.ActionCount;
import com.dm.bean.IdNameValue;
import com.dm.mms.entity.Balance;
import com.dm.mms.entity.BeanListItem;

import java.util.List;

public class AuditBusiness extends BeanListItem {
	/**
	 * id, storeId and month are plain ints with no range check; month is stored as given and its
	 * encoding is set by whoever fills it.
	 */
	private int id;
	private int storeId;
	private int month;

	/**
	 * Most counts and hours here are float, so fractional values such as 1.5 can be stored.
	 * newCustomerCount, chargeCount, memberFeeCount and the point fields are int.
	 */
	private int newCustomerCount; // 新客 app统计
	private float addServiceHour; // 钟工录入
	private float addServiceCount; // 钟工录入
	private float addWorkHour; // 单项计时次卡
	private float addWorkCount; // 单项计时次卡

	/**
	 * The appointment, temporary, condition and queue groups each keep a count and an hour figure
	 * side by side; nothing here ties them to serviceCount or serviceHour.
	 */
	private float appointServiceCount; // 预约服务次数，包含了次卡服务
	private float appointServiceHour; // 预约服务时长
	/**
	 * chargeOwe and consumeOwe are set separately; AuditCustomer carries a pair with the same
	 * names and float type.
	 */
	private float chargeOwe; // 充值欠款
	private int chargeCount; // 充值张数 app统计
	private float chargeMoney; // 充值
	private float chargeBonus; // 赠送
	/**
	 * Points are whole ints while the money fields beside them are float, so mixing them in
	 * arithmetic promotes the result to float.
	 */
	private int chargeAwardPoints; // 充值得积分 app统计
	private float chargeDeduct; // 充值提成

	private float consumeOwe; // 欠款
	private int consumePayPoints; // 手动使用积分 app统计
	private float serviceCount; // 服务次数
	private float serviceHour; // 服务时长
	private float tempServiceCount; // 临时服务次数，包含了老板零点过来的
	private float tempServiceHour; // 临时服务时长，包含了老板零点过来的
	private float conditionServiceCount; // 条件服务次数，包含了老板零点过来的
	private float conditionServiceHour; // 条件服务时长，包含了老板零点过来的

	/**
	 * Money amounts are float, so a value such as 0.1 is held only approximately and sums of many
	 * amounts can differ in the last digits.
	 */
	private float shouldPay; // 应收
	private float realPay; // 结账
	private float deduct; // 提成

	private float cardDeduct; // 次卡提成(包括钟工换钟) 手动，自动(所有未过完的提成) app统计
	private float appointShouldPay; // 预约应收
	private float appointRealPay; // 预约结账

	private float queueServiceCount; // 排钟服务次数，包含了次卡排钟
	private float queueServiceHour; // 排钟服务时长，包含了次卡排钟
	private float queueShouldPay; // 排钟应收
	private float queueRealPay; // 排钟结账

	private float sellShouldPay; // 商品添加 生成顾客消费项目应收
	private float sellRealPay; // 商品添加 生成顾客消费项目实收
	private float sellDeductSalary; // 商品提成 app统计 这个需要把次卡提成也算进去
	private float chargeback; // 充值退款(三个会同时减少) app统计
	private float consumeback; // 消费退款(三个会同时减少) app统计
	/**
	 * These lists default to null, not empty, until their setters run; callers must test for null
	 * before iterating.
	 */
	private List<ActionCount> actionCount;
	private List<Balance> balances;
	/**
	 * Typed as CountsCardBusiness and read and written through getOnceCardBusinesses and
	 * setOnceCardBusinesses.
	 */
	private List<CountsCardBusiness> onceCardBusinesses;
	/**
	 * The accessors keep the same spelling, getCashierBuinesses and setCashierBuinesses, so any
	 * mapping that works from property names sees that spelling.
	 */
	private List<CashierBusiness> cashierBuinesses; // app统计

	// 积分 app统计
	private int consumeAwardPoints; // 消费得积分
	private int paybackAwardPoints; // 退款总积分
	private int changePayPoints; // 积分兑换

	// 卡费
	private float memberFee; // 卡费
	/**
	 * memberFee and memberFeeCount are set independently. Dividing one by the other for an average
	 * needs a zero check, since float division by an int 0 gives Infinity or NaN rather than an
	 * exception.
	 */
	private int memberFeeCount; // 售卡张数
	// 客户退款 (维权和退款合到一起)
	private float customerchargeback; // 充值(三个会同时减少) app统计
	private float customerconsumeback; // 消费退款(三个会同时减少) app统计

	/**
	 * gradeCount and payments have no access modifier, so classes in this package can reach them
	 * directly as well as through the accessors.
	 */
	List<IdNameValue> gradeCount;

	List<AuditPayment> payments;
	
	/**
	 * These three totals are plain floats set from outside; nothing in this class subtracts
	 * salaryPreTotalMoney from salaryTotalMoney.
	 */
	private float expreseBuyTotalMoney;//快递代收总金额
	
	private float salaryTotalMoney;  //工资总金额
	
	private float salaryPreTotalMoney; //预支工资

	/**
	 * Holds BeanListItem elements, so instances of different subclasses can share one list; only
	 * setTotalSums fills it here.
	 */
	private List<BeanListItem> totalSums;  // 所有总合的list

	public float getShouldPay() {
		return shouldPay;
	}

	public void setShouldPay(float shouldPay) {
		this.shouldPay = shouldPay;
	}

	public float getRealPay() {
		return realPay;
	}

	public void setRealPay(float realPay) {
		this.realPay = realPay;
	}

	public float getChargeOwe() {
		return chargeOwe;
	}

	public void setChargeOwe(float chargeOwe) {
		this.chargeOwe = chargeOwe;
	}

	public float getConsumeOwe() {
		return consumeOwe;
	}

	public void setConsumeOwe(float consumeOwe) {
		this.consumeOwe = consumeOwe;
	}

	public float getChargeback() {
		return chargeback;
	}

	public void setChargeback(float chargeback) {
		this.chargeback = chargeback;
	}

	public float getConsumeback() {
		return consumeback;
	}

	public void setConsumeback(float consumeback) {
		this.consumeback = consumeback;
	}

	public int getChargeCount() {
		return chargeCount;
	}

	public void setChargeCount(int chargeCount) {
		this.chargeCount = chargeCount;
	}

	public float getChargeMoney() {
		return chargeMoney;
	}

	public void setChargeMoney(float chargeMoney) {
		this.chargeMoney = chargeMoney;
	}

	public float getChargeBonus() {
		return chargeBonus;
	}

	public void setChargeBonus(float chargeBonus) {
		this.chargeBonus = chargeBonus;
	}

	public int getNewCustomerCount() {
		return newCustomerCount;
	}

	public void setNewCustomerCount(int newCustomerCount) {
		this.newCustomerCount = newCustomerCount;
	}

	public List<CountsCardBusiness> getOnceCardBusinesses() {
		return onceCardBusinesses;
	}

	public void setOnceCardBusinesses(List<CountsCardBusiness> onceCardBusinesses) {
		this.onceCardBusinesses = onceCardBusinesses;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<AuditPayment> getPayments() {
		return payments;
	}

	public void setPayments(List<AuditPayment> payments) {
		this.payments = payments;
	}

	public List<IdNameValue> getGradeCount() {
		return gradeCount;
	}

	public void setGradeCount(List<IdNameValue> gradeCount) {
		this.gradeCount = gradeCount;
	}

	public float getAppointServiceCount() {
		return appointServiceCount;
	}

	public void setAppointServiceCount(float appointServiceCount) {
		this.appointServiceCount = appointServiceCount;
	}

	public float getAppointServiceHour() {
		return appointServiceHour;
	}

	public void setAppointServiceHour(float appointServiceHour) {
		this.appointServiceHour = appointServiceHour;
	}

	public float getQueueServiceCount() {
		return queueServiceCount;
	}

	public void setQueueServiceCount(float queueServiceCount) {
		this.queueServiceCount = queueServiceCount;
	}

	public float getQueueServiceHour() {
		return queueServiceHour;
	}

	public void setQueueServiceHour(float queueServiceHour) {
		this.queueServiceHour = queueServiceHour;
	}

	public float getDeduct() {
		return deduct;
	}

	public void setDeduct(float deduct) {
		this.deduct = deduct;
	}

	public float getChargeDeduct() {
		return chargeDeduct;
	}

	public void setChargeDeduct(float chargeDeduct) {
		this.chargeDeduct = chargeDeduct;
	}

	public float getAppointShouldPay() {
		return appointShouldPay;
	}

	public void setAppointShouldPay(float appointShouldPay) {
		this.appointShouldPay = appointShouldPay;
	}

	public float getAppointRealPay() {
		return appointRealPay;
	}

	public int getConsumePayPoints() {
		return consumePayPoints;
	}

	public void setConsumePayPoints(int consumePayPoints) {
		this.consumePayPoints = consumePayPoints;
	}

	public void setAppointRealPay(float appointRealPay) {
		this.appointRealPay = appointRealPay;
	}

	public float getQueueShouldPay() {
		return queueShouldPay;
	}

	public void setQueueShouldPay(float queueShouldPay) {
		this.queueShouldPay = queueShouldPay;
	}

	public float getQueueRealPay() {
		return queueRealPay;
	}

	public void setQueueRealPay(float queueRealPay) {
		this.queueRealPay = queueRealPay;
	}

	public float getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(float serviceCount) {
		this.serviceCount = serviceCount;
	}

	public float getServiceHour() {
		return serviceHour;
	}

	public void setServiceHour(float serviceHour) {
		this.serviceHour = serviceHour;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public float getCardDeduct() {
		return cardDeduct;
	}

	public void setCardDeduct(float cardDeduct) {
		this.cardDeduct = cardDeduct;
	}

	public List<ActionCount> getActionCount() {
		return actionCount;
	}

	public void setActionCount(List<ActionCount> actionCount) {
		this.actionCount = actionCount;
	}

	public List<Balance> getBalances() {
		return balances;
	}

	public void setBalances(List<Balance> balances) {
		this.balances = balances;
	}

	public float getConditionServiceCount() {
		return conditionServiceCount;
	}

	public float getConditionServiceHour() {
		return conditionServiceHour;
	}

	public float getTempServiceCount() {
		return tempServiceCount;
	}

	public float getTempServiceHour() {
		return tempServiceHour;
	}

	public void setConditionServiceCount(float conditionServiceCount) {
		this.conditionServiceCount = conditionServiceCount;
	}

	public void setConditionServiceHour(float conditionServiceHour) {
		this.conditionServiceHour = conditionServiceHour;
	}

	public void setTempServiceCount(float tempServiceCount) {
		this.tempServiceCount = tempServiceCount;
	}

	public void setTempServiceHour(float tempServiceHour) {
		this.tempServiceHour = tempServiceHour;
	}

	public float getAddServiceCount() {
		return addServiceCount;
	}

	public void setAddServiceCount(float addServiceCount) {
		this.addServiceCount = addServiceCount;
	}

	public float getAddServiceHour() {
		return addServiceHour;
	}

	public void setAddServiceHour(float addServiceHour) {
		this.addServiceHour = addServiceHour;
	}

	public float getAddWorkCount() {
		return addWorkCount;
	}

	public void setAddWorkCount(float addWorkCount) {
		this.addWorkCount = addWorkCount;
	}

	public float getAddWorkHour() {
		return addWorkHour;
	}

	public void setAddWorkHour(float addWorkHour) {
		this.addWorkHour = addWorkHour;
	}

	public float getSellDeductSalary() {
		return sellDeductSalary;
	}

	public void setSellDeductSalary(float sellDeductSalary) {
		this.sellDeductSalary = sellDeductSalary;
	}

	public float getSellShouldPay() {
		return sellShouldPay;
	}

	public void setSellShouldPay(float sellShouldPay) {
		this.sellShouldPay = sellShouldPay;
	}

	public float getSellRealPay() {
		return sellRealPay;
	}

	public void setSellRealPay(float sellRealPay) {
		this.sellRealPay = sellRealPay;
	}

	public int getChargeAwardPoints() {
		return chargeAwardPoints;
	}

	public void setChargeAwardPoints(int chargeAwardPoints) {
		this.chargeAwardPoints = chargeAwardPoints;
	}

	public int getConsumeAwardPoints() {
		return consumeAwardPoints;
	}

	public void setConsumeAwardPoints(int consumeAwardPoints) {
		this.consumeAwardPoints = consumeAwardPoints;
	}

	public int getPaybackAwardPoints() {
		return paybackAwardPoints;
	}

	public void setPaybackAwardPoints(int paybackAwardPoints) {
		this.paybackAwardPoints = paybackAwardPoints;
	}

	public int getChangePayPoints() {
		return changePayPoints;
	}

	public void setChangePayPoints(int changePayPoints) {
		this.changePayPoints = changePayPoints;
	}

	public float getMemberFee() {
		return memberFee;
	}

	public void setMemberFee(float memberFee) {
		this.memberFee = memberFee;
	}

	public int getMemberFeeCount() {
		return memberFeeCount;
	}

	public void setMemberFeeCount(int memberFeeCount) {
		this.memberFeeCount = memberFeeCount;
	}

	public float getCustomerchargeback() {
		return customerchargeback;
	}

	public void setCustomerchargeback(float customerchargeback) {
		this.customerchargeback = customerchargeback;
	}

	public float getCustomerconsumeback() {
		return customerconsumeback;
	}

	public void setCustomerconsumeback(float customerconsumeback) {
		this.customerconsumeback = customerconsumeback;
	}

	public List<CashierBusiness> getCashierBuinesses() {
		return cashierBuinesses;
	}

	public void setCashierBuinesses(List<CashierBusiness> cashierBuinesses) {
		this.cashierBuinesses = cashierBuinesses;
	}

	public float getExpreseBuyTotalMoney() {
		return expreseBuyTotalMoney;
	}

	public void setExpreseBuyTotalMoney(float expreseBuyTotalMoney) {
		this.expreseBuyTotalMoney = expreseBuyTotalMoney;
	}

	public float getSalaryTotalMoney() {
		return salaryTotalMoney;
	}

	public void setSalaryTotalMoney(float salaryTotalMoney) {
		this.salaryTotalMoney = salaryTotalMoney;
	}

	public float getSalaryPreTotalMoney() {
		return salaryPreTotalMoney;
	}

	public void setSalaryPreTotalMoney(float salaryPreTotalMoney) {
		this.salaryPreTotalMoney = salaryPreTotalMoney;
	}

	public List<BeanListItem> getTotalSums() {
		return totalSums;
	}

	public void setTotalSums(List<BeanListItem> totalSums) {
		this.totalSums = totalSums;
	}
}
