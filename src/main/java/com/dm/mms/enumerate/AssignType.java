/*
 * Kinds of clock assignment, each with a Chinese label held in a final field, so labels never
 * change.
 */
package com.dm.mms.enumerate;

/**
 * 时钟类型
 */
public enum AssignType {
    QUEUE("轮钟"), //正常排钟

    APPOINT("点钟"),
    CONDITION("选钟"),
    TEMP("不排钟"),
    ADD("加钟"),
    ADDWORK("加班钟");

    private final String description;

    AssignType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
