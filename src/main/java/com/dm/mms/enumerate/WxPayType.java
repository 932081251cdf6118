/*
 * Distinguishes WeChat payment from paying with the member card balance, each with a display
 * label.
 */
package com.dm.mms.enumerate;

public enum WxPayType {
    WX("微信支付"), Customer("会员卡余额支付");

    private final String name;

    WxPayType(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return name;
    }
}
