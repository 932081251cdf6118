package com.dm.mms.entity;

import com.dm.mms.enumerate.BalanceType;

/**
 * 收支项目
 */
public class BalanceItem extends BeanListItem {

    private String name;
    private BalanceType type;
    private String remark;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BalanceType getType() {
        return type;
    }

    public void setType(BalanceType type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The item set by the caller, or the name when none was set.
     */
    @Override
    public String getItem() {
        String item = super.getItem();
        return item == null ? name : item;
    }
}
