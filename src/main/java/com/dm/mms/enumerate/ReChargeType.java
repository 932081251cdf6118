package com.dm.mms.enumerate;

/**
 * 充值来源：结账时充值或其他充值
 */
public enum ReChargeType {
    OTHER,
    CHECKOUT;
}
