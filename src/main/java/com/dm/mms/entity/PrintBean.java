package com.dm.mms.entity;

/**
 * 打印请求：type 为 consume 或 charge，id 为记录编号，vdate 为会员卡有效期
 */
public class PrintBean {

    private long id;
    private String type;
    private long vdate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getVdate() {
        return vdate;
    }

    public void setVdate(long vdate) {
        this.vdate = vdate;
    }
}
