package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;

/**
 * 某月会员消费排行
 */
public class MonthlyCustomer extends StatsEntity {

    private int storeId;
    private int month;
    private String name;
    private float money;//消费金额
    private int count;//消费次数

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getItem() {
        return name;
    }

    @Override
    public String getDescription() {
        return "消费" + count + "次，" + MMCUtil.getFloatToStr(money) + "元";
    }
}
