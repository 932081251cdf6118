package com.dm.mms.enumerate;

/**
 * 提成类型。The ordinal is sent as the "type" criteria value.
 */
public enum CommissionType {
    CHARGE("充值提成"),
    CARD("办卡提成");

    private final String description;

    CommissionType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
