/*
 * Holds one day's sales summary, and getItem rebuilds its display text on every call from the time
 * label, visit count, service, goods and total amounts, and each non-null payment entry.
 */
package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

import java.util.Map;

public class BusinessAuditByDay extends BeanListItem {

	private float allSale;
	private float serviceSale;
	private float supplySale;
	private int count;
	private String time;

	private int storeId;

	private Map<String, BusinessAuditByDayPayment> payments;

	public float getAllSale() {
		return allSale;
	}

	public void setAllSale(float allSale) {
		this.allSale = allSale;
	}

	public float getServiceSale() {
		return serviceSale;
	}

	public void setServiceSale(float serviceSale) {
		this.serviceSale = serviceSale;
	}

	public float getSupplySale() {
		return supplySale;
	}

	public void setSupplySale(float supplySale) {
		this.supplySale = supplySale;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public Map<String, BusinessAuditByDayPayment> getPayments() {
		return payments;
	}

	public void setPayments(Map<String, BusinessAuditByDayPayment> payments) {
		this.payments = payments;
	}
	
	/**
	 * Overrides the base getter, so a value passed to setItem is not what this returns. For
	 * example, count 3 gives the time label, then "3人次" and the three amounts formatted by
	 * getFloatToStr.
	 */
	public String getItem() {
		StringBuilder sb = new StringBuilder();
		sb.append(time);
		sb.append("，");
		sb.append(count);
		sb.append("人次，");
		sb.append("服务消费");
		sb.append(MMCUtil.getFloatToStr(serviceSale));
		sb.append("元，");
		sb.append("商品消费");
		sb.append(MMCUtil.getFloatToStr(supplySale));
		sb.append("元，");
		sb.append("总计");
		sb.append(MMCUtil.getFloatToStr(allSale));
		sb.append("元");
		if(payments != null && !payments.isEmpty()) {
			// Payment entries are appended in the map's iteration order, each after a comma, and
			// null entries are skipped.
			for(String key : payments.keySet()) {
				BusinessAuditByDayPayment payment = payments.get(key);
				if(payment == null) {
					continue;
				}
				sb.append("，");
				sb.append(payment.getItem());
			}
		}
		return sb.toString();
	}

}
