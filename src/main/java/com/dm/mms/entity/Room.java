package com.dm.mms.entity;

import java.util.List;

/**
 * 房间
 */
public class Room extends BeanListItem {

    private String name;
    private String remark;
    private List<Bed> bedList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Bed> getBedList() {
        return bedList;
    }

    public void setBedList(List<Bed> bedList) {
        this.bedList = bedList;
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
