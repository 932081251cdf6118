/*
 * Stores one commission record for a service sale: the service, an optional employee, ids of the
 * consumption and its detail line, price and payment amounts, commission, serial number and
 * creation time. getItem gives the employee, service, count, amounts due and received, and
 * commission. getDescription shows the creation time through a shared formatter.
 */
package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaleDeductItem extends BeanListItem {
    /**
     * One static formatter is shared by every instance. The pattern gives year, month and day with
     * Chinese unit characters, then 24-hour time, using Locale.CHINA.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);

    private int serviceId;
    private String serviceName;
    /**
     * employee may be null; getItem checks for this before reading its name.
     */
    private Employee employee;
    /**
     * cdate is treated as milliseconds since the epoch, because getDescription passes it to new
     * Date(long). A value of 0 therefore prints the epoch start in the device time zone.
     */
    private long cdate;
    private long consumeDetailId;
    private long consumeId;
    /**
     * getItem reads serviceCount, shouldPay, realPay and deduct. The other floats are only stored.
     */
    private float deduct, money, realMoney, realPay, serviceCount, servicePrice, shouldPay;
    private String sn;
    private int storeId;
    private int viewMode;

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

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public long getCdate() {
        return cdate;
    }

    public void setCdate(long cdate) {
        this.cdate = cdate;
    }

    public long getConsumeDetailId() {
        return consumeDetailId;
    }

    public void setConsumeDetailId(long consumeDetailId) {
        this.consumeDetailId = consumeDetailId;
    }

    public long getConsumeId() {
        return consumeId;
    }

    public void setConsumeId(long consumeId) {
        this.consumeId = consumeId;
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

    public float getRealMoney() {
        return realMoney;
    }

    public void setRealMoney(float realMoney) {
        this.realMoney = realMoney;
    }

    public float getRealPay() {
        return realPay;
    }

    public void setRealPay(float realPay) {
        this.realPay = realPay;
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

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public String getItem() {
        StringBuilder sb = new StringBuilder();
        // The employee name and its trailing comma are added only when an employee is set;
        // otherwise the line starts at the service name.
        if (employee != null) {
            sb.append(employee.getName()).append("，");
        }
        // No separator follows the service name, so the count attaches to it directly. If
        // getFloatToStr returns "2" for a service named "Wash", the line reads "Wash2次，".
        sb.append(serviceName);
        sb.append(MMCUtil.getFloatToStr(serviceCount)).append("次，");
        sb.append("应收").append(MMCUtil.getFloatToStr(shouldPay)).append("元，");
        sb.append("实收").append(MMCUtil.getFloatToStr(realPay)).append("元，");
        sb.append("提成").append(MMCUtil.getFloatToStr(deduct)).append("元");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        // Formats cdate on each call with the shared static formatter.
        return format.format(new Date(cdate));
    }
}
