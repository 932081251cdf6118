package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

/**
 * 日营业统计中的一种支付方式
 */
public class BusinessAuditByDayPayment {

    private String name;
    private float money;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public String getItem() {
        return name + MMCUtil.getFloatToStr(money) + "元";
    }
}
