/*
 * Records one change to a WeChat member's account (amount, summary, type and time) alongside the
 * customer's name, serial, phone and grade, and renders it as a single list line. getItem joins
 * the customer fields that are present with full-width commas. It then adds the change type's
 * display text and the amount in yuan, followed by the summary and the formatted time.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.WechatCustomerLogEnum;

import java.util.Date;

public class WechatCustomerLog extends BeanListItem {
	/**
	 * 商户ID
	 */
	private int bossId;
	/**
	 * 订单ID
	 */
	private int orderId;
	/**
	 * 客户ID
	 */
	private int customerId;
	/**
	 * 变更金额
	 */
	private float payMoney;
	/**
	 * 变更摘要
	 */
	private String summary;
	/**
	 * 会员等级ID
	 */
	private int gradeId;
	/**
	 * 会员等级
	 */
	private String gradeName;
	/**
	 * 客户名称
	 */
	private String customerName;
	/**
	 * 客户手机
	 */
	private String customerTel;
	/**
	 * 客户编号
	 */
	private String customerSerial;
	/**
	 * 日志变更时间
	 */
	private Date cdate;
	/**
	 * 客户有效期
	 */
	private Date customerVdate;
	/**
	 * 变更类型
	 */
	private WechatCustomerLogEnum style;

	public int getBossId() {
		return bossId;
	}

	public void setBossId(int bossId) {
		this.bossId = bossId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public float getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(float payMoney) {
		this.payMoney = payMoney;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerTel() {
		return customerTel;
	}

	public void setCustomerTel(String customerTel) {
		this.customerTel = customerTel;
	}

	public String getCustomerSerial() {
		return customerSerial;
	}

	public void setCustomerSerial(String customerSerial) {
		this.customerSerial = customerSerial;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public Date getCustomerVdate() {
		return customerVdate;
	}

	public void setCustomerVdate(Date customerVdate) {
		this.customerVdate = customerVdate;
	}

	public WechatCustomerLogEnum getStyle() {
		return style;
	}

	public void setStyle(WechatCustomerLogEnum style) {
		this.style = style;
	}

	/**
	 * Empty or null customer fields are skipped, and each part after the first is preceded by a
	 * comma. For name A, no serial, phone T and grade G, the line starts "A，T，G，" before the
	 * change text.
	 */
	@Override
	public String getItem() {
		StringBuilder sb = new StringBuilder();
		if (!Fusion.isEmpty(customerName)) {
			sb.append(customerName);
		}
		if (!Fusion.isEmpty(customerSerial)) {
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append(customerSerial);
		}
		if (!Fusion.isEmpty(customerTel)) {
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append(customerTel);
		}
		if (!Fusion.isEmpty(gradeName)) {
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append(gradeName);
		}
		// The comma before the change text is added only when some customer field was written.
		if (sb.length() > 0) {
			sb.append("，");
		}
		// style must be set before getItem runs, because it is dereferenced without a null check.
		// Its display text is followed directly by the amount and 元.
		sb.append(style.getDisplay());
		sb.append(MMCUtil.getFloatToStr(payMoney));
		sb.append("元");
		if (!Fusion.isEmpty(summary)) {
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append(summary);
		}
		if (cdate != null) {
			if (sb.length() > 0) {
				sb.append("，");
			}
			// A null cdate omits the time; otherwise MMCUtil.getCommonDateFormat renders it as the
			// last part.
			sb.append(MMCUtil.getCommonDateFormat(cdate));
		}
		return sb.toString();
	}
}
