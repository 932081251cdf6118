/*
 * Stores one service's totals for a store and month: visits, times, hours, amounts due and
 * received, and fixed commission. getItem prints them as a Chinese summary line ending in a full
 * stop. storeId, serviceId, realMoney, month and viewMode are stored but not printed.
 */
package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Locale;

public class ServiceStatisticItem extends BeanListItem {
    private int storeId;
    private int serviceId;
    private String name;
    private int count;
    /**
     * count is an int printed as person-visits (人次), while times and hours are floats printed
     * through getFloatToStr.
     */
    private float times;
    private float hours;
    private float fixDeduct;
    private float realMoney;
    private float realPay;
    private float shouldPay;
    private int month;
    private int viewMode;

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getTimes() {
        return times;
    }

    public void setTimes(float times) {
        this.times = times;
    }

    public float getHours() {
        return hours;
    }

    public void setHours(float hours) {
        this.hours = hours;
    }

    public float getFixDeduct() {
        return fixDeduct;
    }

    public void setFixDeduct(float fixDeduct) {
        this.fixDeduct = fixDeduct;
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

    public float getShouldPay() {
        return shouldPay;
    }

    public void setShouldPay(float shouldPay) {
        this.shouldPay = shouldPay;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public String getItem() {
        // The discount here is shouldPay minus realPay; for example, 300 due and 250 received
        // prints 50. The argument order must match the placeholders: the %d slot takes the int
        // count, and every %s slot takes a formatted string.
        return String.format(Locale.CHINA, "%s，%s次，%s钟，%d人次，应收%s元，实收%s元，累计优惠%s元，提成%s元。",
                name,
                MMCUtil.getFloatToStr(times),
                MMCUtil.getFloatToStr(hours),
                count,
                MMCUtil.getFloatToStr(shouldPay),
                MMCUtil.getFloatToStr(realPay),
                MMCUtil.getFloatToStr(shouldPay - realPay),
                MMCUtil.getFloatToStr(fixDeduct));
    }
}
