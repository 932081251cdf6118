package com.dm.mms.enumerate;

/**
 * 收银员交接动作：上班、交款、被收款、补款
 */
public enum CashierAction {
    ONDUTY,
    TAKE,
    TAKEBY,
    SUPPLY;
}
