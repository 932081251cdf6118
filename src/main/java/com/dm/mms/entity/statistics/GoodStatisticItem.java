/*
 * Holds one product's sales totals for a store and month, filled through setters. getItem turns
 * them into a Chinese summary line of units sold, amount due, amount received and accumulated
 * discount. goodId, debt, month, storeId and viewMode are stored but not printed.
 */
package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Locale;

public class GoodStatisticItem extends BeanListItem {

    private int goodId;
    private int month;
    private String name;
    private int count;
    private float debt;
    private float realMoney;
    private float realPay;
    private float shouldPay;
    private int storeId;
    private int viewMode;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getDebt() {
        return debt;
    }

    public void setDebt(float debt) {
        this.debt = debt;
    }

    public int getGoodId() {
        return goodId;
    }

    public void setGoodId(int goodId) {
        this.goodId = goodId;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        // The discount is computed here as shouldPay minus realMoney, not minus realPay. For
        // example, shouldPay 120 and realMoney 100 print a discount of 20 regardless of realPay.
        // Locale.CHINA fixes how %d is formatted, whatever the device default locale is.
        return String.format(Locale.CHINA, "%s，销售%d件，总应收%s元，总实收%s元，累计优惠%s元",
                name,
                count,
                MMCUtil.getFloatToStr(shouldPay),
                MMCUtil.getFloatToStr(realPay),
                MMCUtil.getFloatToStr(shouldPay - realMoney));
    }
}
