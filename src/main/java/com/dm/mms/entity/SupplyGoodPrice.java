package com.dm.mms.entity;

/**
 * 商品对某会员卡类型的价格与所需积分
 */
public class SupplyGoodPrice {

    private SupplyGood good;
    private CustomerGrade grade;
    private float price;
    private int points;

    public SupplyGood getGood() {
        return good;
    }

    public void setGood(SupplyGood good) {
        this.good = good;
    }

    public CustomerGrade getGrade() {
        return grade;
    }

    public void setGrade(CustomerGrade grade) {
        this.grade = grade;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
