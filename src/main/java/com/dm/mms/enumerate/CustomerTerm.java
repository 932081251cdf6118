/*
 * Ways a member's validity can be set: forever, until a timestamp, for a number of months or days,
 * or not extended.
 */
package com.dm.mms.enumerate;

public enum CustomerTerm {
    FOREVER("永久"),
    TIMESTAMP("到期时间"),
    MONTH("有效月份"),
    DAY("有效天数"),
    NONE("不延期");

    private String description;

    CustomerTerm(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
