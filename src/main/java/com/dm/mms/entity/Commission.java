/*
 * Represents a referral commission credited to an employee for a customer's recharge or card
 * creation. It is built around a SecureLog that supplies the customer, amounts, payment and
 * operator. getItem renders it as one line of text, getSpeakString reuses that line, and
 * getDescription returns null.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.CommissionType;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.ValidState;

import java.util.Date;

public class Commission extends BeanListItem {
	private int id;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	private int storeId;

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	private SecureLog secure;

	public SecureLog getSecure() {
		return secure;
	}

	public void setSecure(SecureLog secure) {
		this.secure = secure;
	}

	float money;

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	private Employee refer;

	public Employee getRefer() {
		return refer;
	}

	public void setRefer(Employee refer) {
		this.refer = refer;
	}

	private ValidState vs;

	public ValidState getVs() {
		return vs;
	}

	public void setVs(ValidState vs) {
		this.vs = vs;
	}

	private Date cdate;

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	private CommissionType type;

	public CommissionType getType() {
		return type;
	}

	public void setType(CommissionType type) {
		this.type = type;
	}

	private String shopName;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	@Override
	public String getItem() {
		StringBuilder sb = new StringBuilder();
		sb.append(secure.getCustomer().getName());
		sb.append("，");
		// The customer's serial (phone) is hidden when the current MemCache role is EMPLOYEE, and
		// skipped when it is empty.
		if (MemCache.getRole() != Role.EMPLOYEE) {
			String phone = secure.getCustomer().getSerial();
			if (!Fusion.isEmpty(phone)) {
				sb.append(phone);
				sb.append("，");
			}
		}
		// CHARGE shows fee1 as the recharge amount, fee4 as the bonus, and the payment name. CARD
		// only notes the member creation. Any other type adds nothing at this point.
		if (type == CommissionType.CHARGE) {
			sb.append("充值金额");
			sb.append(MMCUtil.getFloatToStr(secure.getFee1()));
			sb.append("元，");
			sb.append("赠送金额");
			sb.append(MMCUtil.getFloatToStr(secure.getFee4()));
			sb.append("元，");
			sb.append(secure.getPaymentName());
			sb.append("支付，");
		} else if (type == CommissionType.CARD) {
			sb.append("创建会员，");
		}
		sb.append("推荐员工：");
		// secure, its customer and operator, and refer must all be non-null, since each is
		// dereferenced without a check.
		sb.append(refer.getItem());
		sb.append("，");
		sb.append("推荐提成");
		sb.append(MMCUtil.getFloatToStr(money));
		sb.append("元，");
		sb.append("操作员：");
		sb.append(secure.getOperator().getName());
		sb.append("，");
		sb.append(MMCUtil.getCommonDateFormat(cdate));
		// Writes the default into the field itself, so after the first call getShopName also
		// returns 本店.
		if (Fusion.isEmpty(shopName))
			shopName = "本店";
		sb.append("，");
		sb.append("店名：");
		sb.append(shopName);
		return sb.toString();
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getSpeakString() {
		return getItem();
	}
}
