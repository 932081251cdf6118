package com.dm.mms.entity;

/**
 * 优惠券
 */
public class Coupon {

    private String name;
    private float money;//优惠金额
    private float satisfy;//满多少元可用，0 表示直降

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

    public float getSatisfy() {
        return satisfy;
    }

    public void setSatisfy(float satisfy) {
        this.satisfy = satisfy;
    }
}
