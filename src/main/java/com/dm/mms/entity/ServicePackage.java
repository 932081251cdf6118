package com.dm.mms.entity;

import java.util.List;

/**
 * 小程序服务套餐
 */
public class ServicePackage {

    private String name;
    private List<MpServiceItem> serviceSet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MpServiceItem> getServiceSet() {
        return serviceSet;
    }

    public void setServiceSet(List<MpServiceItem> serviceSet) {
        this.serviceSet = serviceSet;
    }
}
