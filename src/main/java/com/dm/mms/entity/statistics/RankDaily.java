/*
 * Records one store's figures for a single day: service counts and hours, split into appointment
 * and queue service, plus the total payment split into VIP, cash and other. The date is kept as a
 * String alongside an int month. It is a BeanListItem with no getItem override, so its list text
 * comes from the base class.
 */
package com.dm.mms.entity.statistics;

import com.dm.mms.entity.BeanListItem;

public class RankDaily extends BeanListItem {

    private int id;
    private int storeId;
    private int month;
    private String date;
    private float serviceCount;
    private float serviceHour;
    private float appointServiceCount;
    private float appointServiceHour;
    private float queueServiceCount;
    private float queueServiceHour;
    private float totalPay;
    private float vipPay;
    private float cashPay;
    private float otherPay;

    @Override
    public int getId() {
        return id;
    }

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getServiceCount() {
        return serviceCount;
    }

    /**
     * Counts are floats, not ints, so fractional counts are kept as given.
     */
    public void setServiceCount(float serviceCount) {
        this.serviceCount = serviceCount;
    }

    public float getServiceHour() {
        return serviceHour;
    }

    public void setServiceHour(float serviceHour) {
        this.serviceHour = serviceHour;
    }

    public float getAppointServiceCount() {
        return appointServiceCount;
    }

    /**
     * The appointment and queue pairs are set separately; nothing here makes them add up to
     * serviceCount and serviceHour.
     */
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

    public float getTotalPay() {
        return totalPay;
    }

    /**
     * totalPay is stored independently of vipPay, cashPay and otherPay; no code here sums the
     * three parts.
     */
    public void setTotalPay(float totalPay) {
        this.totalPay = totalPay;
    }

    public float getVipPay() {
        return vipPay;
    }

    public void setVipPay(float vipPay) {
        this.vipPay = vipPay;
    }

    public float getCashPay() {
        return cashPay;
    }

    public void setCashPay(float cashPay) {
        this.cashPay = cashPay;
    }

    public float getOtherPay() {
        return otherPay;
    }

    public void setOtherPay(float otherPay) {
        this.otherPay = otherPay;
    }
}
