/*
 * Holds a balance record. initItem appends the payment method name and the operator to whatever
 * item text is already set. The payment name comes from the cash id or from a lookup in the cached
 * payment list, and 支付 is added when that name lacks it. Each call appends again, so the item must
 * be set first, and calling twice repeats the suffix.
 */
package com.dm.mms.entity;

import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.BalanceType;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.ValidState;

import java.util.Date;
import java.util.List;

public class Balance extends BeanListItem {

	public Balance() {
		super();
	}

	private int id;

	private int storeId;

	private int paymentId;

	private float money;

	private BalanceType type;

	private ValidState vs;

	private String remark;

	private Employee operator;

	private Date cdate;

	private BalanceItem balanceItem;

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Sets id, the same field that setId sets.
	 */
	public void storetId(int id) {
		this.id = id;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storetId) {
		this.storeId = storetId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public ValidState getVs() {
		return vs;
	}

	public void setVs(ValidState vs) {
		this.vs = vs;
	}

	public BalanceItem getBalanceItem() {
		return balanceItem;
	}

	public void setBalanceItem(BalanceItem balanceItem) {
		this.balanceItem = balanceItem;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public BalanceType getType() {
		return type;
	}

	public void setType(BalanceType type) {
		this.type = type;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public Employee getOperator() {
		return operator;
	}

	public void setOperator(Employee operator) {
		this.operator = operator;
	}

	public void initItem() {
		StringBuilder sb = new StringBuilder();
		sb.append(getItem());
		sb.append("，");
		List<Payment> paymentList = PreferenceCache.getPaymentList();
		// The cash id is checked first, so cash needs no cached list.
		if (paymentId == PaymentType.CASH.getId()) {
			sb.append("现金支付");
		} else if (paymentList != null) {
			// If no payment matches, nothing is added after the comma.
			for (Payment p : paymentList) {
				if (paymentId == p.getId()) {
					// A name with 支付 after its first character is used as is; otherwise 支付 is
					// appended, so a name Card becomes Card支付.
					if (p.getItem().indexOf("支付") > 0) {
						sb.append(p.getItem());
					} else {
						sb.append(p.getItem() + "支付");
					}
					break;
				}
			}
		}
		if (operator != null) {
			sb.append("，操作员:");
			sb.append(operator.getItem());
		}
		setItem(sb.toString());
	}

}
