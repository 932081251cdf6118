package com.dm.mms.enumerate;

/**
 * 收支类型
 */
public enum BalanceType {
    RECEIPT("收入"),
    EXPENSE("支出");

    private final String description;

    BalanceType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
