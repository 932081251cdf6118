/*
 * Enumerates payment methods, each tied to a fixed zero or negative integer id, with a Chinese
 * display label and a subset that can be assigned.
 */
package com.dm.mms.enumerate;

public enum PaymentType {
    CASH(-1),
    VIP(-2),
    MP(-3),
    OTHERS(0),
    POINTS(-4),
    WXH(-5),
    SQB(-10),
    VIP_LINKAGE(-100),
    MULTI(-666),
    ALL(-100);

    private final int id;

    public int getId() {
        return id;
    }

    /**
     * OTHERS and ALL have no case here, so they fall through and return null.
     */
    public String getDisplay() {
        switch (this) {
            case CASH: return "现金支付";
            case VIP: return "会员卡支付";
            case MP: return "小程序订单支付";
            case POINTS: return "积分支付";
            case SQB: return "收钱吧支付";
            case WXH: return "公众号微信支付";
            case MULTI: return "多支付方式支付";
            case VIP_LINKAGE: return "远程联动会员卡支付";
        }
        return null;
    }

    PaymentType(int id) {
        this.id = id;
    }

    /**
     * Builds a new array on each call, so a caller may change it without affecting later calls.
     */
    public static PaymentType[] assignable() {
        return new PaymentType[] { CASH, VIP, SQB };
    }
}
