package com.dm.mms.enumerate;

/**
 * 进货支出类型
 */
public enum SupplyExpenseType {
    SUPPLY,
    SALE;
}
