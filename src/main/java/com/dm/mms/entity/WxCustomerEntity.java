package com.dm.mms.entity;

/**
 * 公众号用户关联的会员
 */
public class WxCustomerEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
