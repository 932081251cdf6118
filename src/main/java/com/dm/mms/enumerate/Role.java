package com.dm.mms.enumerate;

/**
 * 员工角色。Declaration order matters: RoleSelectListFragment maps ordinal() back through values().
 */
public enum Role {
    BOSS("老板"),
    MANAGER("店长"),
    CASHIER("收银员"),
    EMPLOYEE("员工"),
    GOODMANAGER("库管员"),
    ACCOUNTING("会计"),
    UNKNOWN("未知角色");

    private final String description;

    Role(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
