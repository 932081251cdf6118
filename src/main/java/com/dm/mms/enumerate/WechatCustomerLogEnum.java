/*
 * Labels customer log entries as consumption (Order) or recharge (Activity), shown through
 * getDisplay.
 */
package com.dm.mms.enumerate;

public enum WechatCustomerLogEnum {

    Order("消费"), Activity("充值");
    private String display;

    WechatCustomerLogEnum(String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
