/*
 * Records a commission earned by an employee on one consumption detail. It carries the store,
 * consumption and service ids, the service quantity and price, the payment amounts, the commission
 * and a creation time. Apart from plain accessors, getItem renders employee, service name, count
 * and commission amount, and getDescription renders cdate as a local date-time string.
 */
package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecommendDeductLogItem extends BeanListItem {

	/**
	 * A single static formatter, Locale.CHINA, year-month-day with 24-hour time to the second;
	 * every instance's getDescription uses it.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
	
	private String sn;
	private int storeId;
	private int consumeId;
	private int consumeDetailId;
	private int serviceId;
	private String serviceName;
	/**
	 * Unlike OnceCardInfo, counts and amounts here are plain floats, not scaled integers.
	 */
	private float serviceCount;
	private float servicePrice;
	private float shouldPay;
	private float realPay;
	private float realMoney;
	private float deduct;
	private float money;
	/**
	 * Epoch milliseconds, turned into a Date only in getDescription.
	 */
	private long cdate;

	/**
	 * Not set through the scalar fields; getItem uses its own getItem text, or placeholder text
	 * when it is null.
	 */
	private Employee employee;
	
	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public int getConsumeId() {
		return consumeId;
	}

	public void setConsumeId(int consumeId) {
		this.consumeId = consumeId;
	}

	public int getConsumeDetailId() {
		return consumeDetailId;
	}

	public void setConsumeDetailId(int consumeDetailId) {
		this.consumeDetailId = consumeDetailId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public float getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(float serviceCount) {
		this.serviceCount = serviceCount;
	}

	public float getServicePrice() {
		return servicePrice;
	}

	public void setServicePrice(float servicePrice) {
		this.servicePrice = servicePrice;
	}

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

	public float getRealMoney() {
		return realMoney;
	}

	public void setRealMoney(float realMoney) {
		this.realMoney = realMoney;
	}

	public float getDeduct() {
		return deduct;
	}

	public void setDeduct(float deduct) {
		this.deduct = deduct;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public long getCdate() {
		return cdate;
	}

	public void setCdate(long cdate) {
		this.cdate = cdate;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	@Override
	public String getItem() {
		StringBuilder buf = new StringBuilder();
		if (employee != null) {
			buf.append(employee.getItem());
			buf.append("，");
		} else {
			buf.append("未知技师，");
		}
		// serviceName is appended as stored, with no cache lookup.
		buf.append(serviceName);
		buf.append(MMCUtil.getFloatToStr(serviceCount));
		buf.append("次，");
		buf.append("提成");
		buf.append(MMCUtil.getFloatToStr(deduct));
		buf.append("元");
		return buf.toString();
	}

	@Override public String getDescription() { return format.format(new Date(cdate)); }
}
