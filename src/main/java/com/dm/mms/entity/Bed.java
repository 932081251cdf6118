package com.dm.mms.entity;

/**
 * 床位
 */
public class Bed extends BeanListItem {

    private String name;
    private String remark;
    private Room room;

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

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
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
