/*
 * Coupon kinds, from common coupons to ones granted to new mini-program users, for inviting
 * friends or for completing a profile, each labelled.
 */
package com.dm.mms.enumerate;

public enum CouponType {
    Common("普通"),
    NewUser("小程序新用户"),
    Share("邀请新朋友"),
    Profile("完善个人资料");

    private String description;

    CouponType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
