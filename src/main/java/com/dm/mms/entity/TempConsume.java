/*
 * Carries one consumption in progress: store, serial number, customer and operator, a major
 * payment with its PaymentType plus a secondary payment, the amounts due, paid and owed, the
 * balance afterwards, and flags for arrears and linkage mode. It has no logic beyond accessors and
 * toString. Every setter stores its argument as given, so callers keep the amounts consistent with
 * each other.
 */
package com.dm.mms.entity;

import com.dm.mms.enumerate.PaymentType;

import java.util.Date;

public class TempConsume {
	/**
	 * The key is a long, while storeId, operatorId and the payment ids are ints.
	 */
	private long id;
	/**
	 * 密码
	 */
	private String pass = null;
	/**
	 * 是否为联动模式
	 */
	private boolean isLinkageMode;
	/**
	 * 是否为欠款
	 */
	private boolean isArrears = false;
	/**
	 * 剩余金额
	 */
	private float currentMoney;
	/**
	 * 是否为欠款
	 */
	public boolean isArrears() {
		// Defaults to false until setArrears is called.
		return isArrears;
	}
	/**
	 * 剩余金额
	 */
	public float getCurrentMoney() {
		// Zero until set; this class never derives it from the other amounts.
		return currentMoney;
	}
	public void setCurrentMoney(float currentMoney) {
		this.currentMoney = currentMoney;
	}
	/**
	 * The parameter shares the field's name, so the field is reached through this.
	 */
	public void setArrears(boolean isArrears) {
		this.isArrears = isArrears;
	}
	/**
	 * 是否为联动模式
	 */
	public boolean isLinkageMode() {
		return isLinkageMode;
	}
	public void setLinkageMode(boolean isLinkageMode) {
		this.isLinkageMode = isLinkageMode;
	}
	/**
	 * 获取密码
	 */
	public String getPass() {
		// Null until setPass is called.
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	/**
	 * 店面ID
	 */
	private int storeId;
	/**
	 * 流水号
	 */
	private String sn;
	/**
	 * 客户
	 */
	private Customer customer;
	/**
	 * 客户姓名
	 */
	private String cname;
	/**
	 * 客户编号
	 */
	private String serial;
	/**
	 * 操作员ID
	 */
	private int operatorId;
	/**
	 * 操作员姓名
	 */
	private String oname;
	/**
	 * 操作时间
	 */
	private Date cdate;
	/**
	 * 主支付方式
	 */
	private PaymentType majorPaymentType;
	/**
	 * 主支付方式ID
	 */
	private int majorPaymentId;
	/**
	 * 主支付方式名称
	 */
	private String majorPaymentName;
	/**
	 * 主支付值
	 */
	private float majorPaymentValue;
	/**
	 * 副支付方式ID
	 */
	private int secondaryPaymentId;
	/**
	 * 副支付方式名称
	 */
	private String secondaryPaymentName;
	/**
	 * 副支付值
	 */
	private float secondaryPaymentValue;
	/**
	 * 操作之后余额
	 */
	private float moneyAfterConsume;
	/**
	 * 应付金额
	 */
	private float shouldPay;
	/**
	 * 实际支付金额
	 */
	private float realPay;
	/**
	 * 客户面值支付金额
	 */
	private float realMoney;
	/**
	 * 欠款
	 */
	private float debt;
	/**
	 * 备注
	 */
	private String remark;

	/**
	 * The getters return the stored Date and Customer objects themselves, so callers share them
	 * with this record.
	 */
	public int getStoreId() {
		return storeId;
	}
	public String getSn() {
		return sn;
	}
	public Customer getCustomer() {
		return customer;
	}
	public String getCname() {
		return cname;
	}
	public String getSerial() {
		return serial;
	}
	public int getOperatorId() {
		return operatorId;
	}
	public String getOname() {
		return oname;
	}
	public Date getCdate() {
		return cdate;
	}
	/**
	 * Only the major payment carries a PaymentType; the secondary one is described by id, name and
	 * value alone.
	 */
	public PaymentType getMajorPaymentType() {
		return majorPaymentType;
	}
	public int getMajorPaymentId() {
		return majorPaymentId;
	}
	public String getMajorPaymentName() {
		return majorPaymentName;
	}
	public float getMajorPaymentValue() {
		return majorPaymentValue;
	}
	public int getSecondaryPaymentId() {
		return secondaryPaymentId;
	}
	public String getSecondaryPaymentName() {
		return secondaryPaymentName;
	}
	public float getSecondaryPaymentValue() {
		return secondaryPaymentValue;
	}
	/**
	 * Stored independently of shouldPay, realPay, realMoney and debt; no relation between them is
	 * computed here.
	 */
	public float getMoneyAfterConsume() {
		return moneyAfterConsume;
	}
	public float getShouldPay() {
		return shouldPay;
	}
	public float getRealPay() {
		return realPay;
	}
	public float getRealMoney() {
		return realMoney;
	}
	public float getDebt() {
		return debt;
	}
	public String getRemark() {
		return remark;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}
	public void setOname(String oname) {
		this.oname = oname;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	/**
	 * Any payment field may be left unset: ints default to 0, floats to 0.0 and strings to null.
	 */
	public void setMajorPaymentType(PaymentType majorPaymentType) {
		this.majorPaymentType = majorPaymentType;
	}
	public void setMajorPaymentId(int majorPaymentId) {
		this.majorPaymentId = majorPaymentId;
	}
	public void setMajorPaymentName(String majorPaymentName) {
		this.majorPaymentName = majorPaymentName;
	}
	public void setMajorPaymentValue(float majorPaymentValue) {
		this.majorPaymentValue = majorPaymentValue;
	}
	public void setSecondaryPaymentId(int secondaryPaymentId) {
		this.secondaryPaymentId = secondaryPaymentId;
	}
	public void setSecondaryPaymentName(String secondaryPaymentName) {
		this.secondaryPaymentName = secondaryPaymentName;
	}
	/**
	 * Nothing here sums the two payment values; any total such as realPay is set separately.
	 */
	public void setSecondaryPaymentValue(float secondaryPaymentValue) {
		this.secondaryPaymentValue = secondaryPaymentValue;
	}
	public void setMoneyAfterConsume(float moneyAfterConsume) {
		this.moneyAfterConsume = moneyAfterConsume;
	}
	public void setShouldPay(float shouldPay) {
		this.shouldPay = shouldPay;
	}
	public void setRealPay(float realPay) {
		this.realPay = realPay;
	}
	public void setRealMoney(float realMoney) {
		this.realMoney = realMoney;
	}
	public void setDebt(float debt) {
		this.debt = debt;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		// Lists the fields declared from storeId onwards, plus id and pass; isLinkageMode,
		// isArrears and currentMoney are not included. customer is concatenated through its own
		// toString, and null fields print as null.
		return "TempConsume [id=" + id + ", storeId=" + storeId + ", sn=" + sn + ", customer=" + customer + ", cname="
				+ cname + ", serial=" + serial + ", operatorId=" + operatorId + ", oname=" + oname + ", cdate=" + cdate
				+ ", majorPaymentType=" + majorPaymentType + ", majorPaymentId=" + majorPaymentId
				+ ", majorPaymentName=" + majorPaymentName + ", majorPaymentValue=" + majorPaymentValue
				+ ", secondaryPaymentId=" + secondaryPaymentId + ", secondaryPaymentName=" + secondaryPaymentName
				+ ", secondaryPaymentValue=" + secondaryPaymentValue + ", moneyAfterConsume=" + moneyAfterConsume
				+ ", shouldPay=" + shouldPay + ", realPay=" + realPay + ", realMoney=" + realMoney + ", debt=" + debt
				+ ", remark=" + remark + ", pass=" + pass + "]";
	}

}
