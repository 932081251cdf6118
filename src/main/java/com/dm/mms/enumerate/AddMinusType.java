/*
 * Four add or minus item strategies, crossing all staff versus individual staff with every month
 * versus a single month, each with a label.
 */
package com.dm.mms.enumerate;

/**
 * 加减项策略
 */
public enum AddMinusType {
    ALL_STUFF_PER_MONTH("所有员工每月加减项"),
    ALL_STUFF_CURRENT_MONTH("所有员工单月加减项"),
    SINGLE_STUFF_CURRENT_MONTH("个别员工单月加减项"),
    SINGLE_STUFF_PER_MONTH("个别员工每月加减项");

    private String description;

    AddMinusType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
