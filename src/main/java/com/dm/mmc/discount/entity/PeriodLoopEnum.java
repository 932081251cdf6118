/*
 * Lists the repeat patterns for a time-period discount, each with display text and a tag; both
 * month kinds share the MONTH tag.
 */
package com.dm.mmc.discount.entity;

public enum PeriodLoopEnum {
    WEEK("每周指定星期", "WEEK"),
    YEAR("每年指定日期范围", "YEAR"),
    MONTH("每月指定日期范围", "MONTH"),
    MONTH_REVERSE("每月指定日期范围（倒数）", "MONTH");

    public final String display;
    public final String tag;

    PeriodLoopEnum(String display, String tag) {
        this.display = display;
        this.tag = tag;
    }
}
