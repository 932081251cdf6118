/*
 * Carries the audited totals for one payment entry of a store and month as plain float fields,
 * with getters and setters and no logic. Because it extends BeanListItem, the id accessors are
 * overridden so that list code working through the base type reads and writes this class's own id
 * field.
 */
package com.dm.mms.entity.statistics;

import com.dm.mms.entity.BeanListItem;

/**
 * Each amount is kept independently: no method here derives total, realMoney, realSell or any
 * other figure from the others, so callers that need consistent figures must set every one
 * themselves.
 */
public class AuditPayment  extends BeanListItem{
	private int id;
	private int month;
	/**
	 * storeId, month and paymentId together identify which store, month and payment the amounts of
	 * this row belong to.
	 */
	private int paymentId;
	
	private int storeId;
	private String name;
	/**
	 * Stored as given; it is not recomputed from consume, charge or the other amounts when they
	 * change.
	 */
	private float total;
	private float consume;
	/**二级消费（多重支付）*/
	private float secondaryConsume;
	private float charge;
	/**
	 * No sign rule is enforced on change, delete, chargeBack or consumeBack; any positive or
	 * negative value set is returned unchanged.
	 */
	private float change;
	private float delete;
	private float chargeBack;
	private float consumeBack;
	/**
	 * Declared as a float like the money fields, so a fractional value can be stored and returned.
	 */
	private float times;
	private float sell;
	private float memberFee;
	private float realSell;
	/**二级销售（多重支付）*/
	private float secondarySell;
	private float pointConsume;
	private float pointSell;
	/** 会员消费现金,实际收入*/
	private float realMoney;
	private float repayCharge;
	private float repayConsume;
	/** 公共号微信支付(会员消费) **/
	private float mpWxPayMoney;
	/** 公共号微信支付(充值) **/
	private float mpWxCardMoney;

	/** 小程序微信支付(会员充值) **/
	private float wxhWxCardMoney;

	public float getRealMoney() {
		return realMoney;
	}

	public void setRealMoney(float realMoney) {
		this.realMoney = realMoney;
	}
	
	/**
	 * Without this override, calls made through a BeanListItem reference would run BeanListItem's
	 * own getId instead of returning this class's private id field.
	 */
	@Override
	public int getId() {
		return id;
	}
	/**
	 * Paired with getId so that an id written through the base type is the same one read back
	 * through it.
	 */
	@Override
	public void setId(int id) {
		this.id = id;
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
	
	public int getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}
	public float getTotal() {
		return total;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	public float getConsume() {
		return consume;
	}
	public void setConsume(float consume) {
		this.consume = consume;
	}
	public float getSecondaryConsume() {
		return secondaryConsume;
	}

	public float getPointConsume() {
		return pointConsume;
	}
	public void setPointConsume(float pointConsume) {
		this.pointConsume = pointConsume;
	}
	public void setSecondaryConsume(float secondaryConsume) {
		this.secondaryConsume = secondaryConsume;
	}

	public float getCharge() {
		return charge;
	}

	public void setCharge(float charge) {
		this.charge = charge;
	}

	public float getChange() {
		return change;
	}

	public void setChange(float change) {
		this.change = change;
	}

	public float getDelete() {
		return delete;
	}

	public void setDelete(float delete) {
		this.delete = delete;
	}

	public float getChargeBack() {
		return chargeBack;
	}

	public void setChargeBack(float chargeBack) {
		this.chargeBack = chargeBack;
	}

	public float getConsumeBack() {
		return consumeBack;
	}

	public void setConsumeBack(float consumeBack) {
		this.consumeBack = consumeBack;
	}

	public float getTimes() {
		return times;
	}
	
	public void setTimes(float times) {
		this.times = times;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getSell() {
		return sell;
	}

	public void setSell(float sell) {
		this.sell = sell;
	}

	public float getRealSell() {
		return realSell;
	}

	public void setRealSell(float realSell) {
		this.realSell = realSell;
	}

	public float getSecondarySell() {
		return secondarySell;
	}

	public void setSecondarySell(float secondarySell) {
		this.secondarySell = secondarySell;
	}

	public float getPointSell() {
		return pointSell;
	}

	public void setPointSell(float pointSell) {
		this.pointSell = pointSell;
	}

	public float getMemberFee() {
		return memberFee;
	}

	public void setMemberFee(float memberFee) {
		this.memberFee = memberFee;
	}

	public float getRepayCharge() {
		return repayCharge;
	}

	public void setRepayCharge(float repayCharge) {
		this.repayCharge = repayCharge;
	}

	public float getRepayConsume() {
		return repayConsume;
	}

	public void setRepayConsume(float repayConsume) {
		this.repayConsume = repayConsume;
	}

	public float getMpWxPayMoney() {
		return mpWxPayMoney;
	}

	public void setMpWxPayMoney(float mpWxPayMoney) {
		this.mpWxPayMoney = mpWxPayMoney;
	}
	public float getMpWxCardMoney() {
		return mpWxCardMoney;
	}

	public void setMpWxCardMoney(float mpWxCardMoney) {
		this.mpWxCardMoney = mpWxCardMoney;
	}

	public float getWxhWxCardMoney() {
		return wxhWxCardMoney;
	}

	public void setWxhWxCardMoney(float wxhWxCardMoney) {
		this.wxhWxCardMoney = wxhWxCardMoney;
	}
}
