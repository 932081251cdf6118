package com.dm.mms.entity.statistics;

import com.dm.mms.enumerate.AssignType;

import java.util.Map;

/**
 * 服务项目按派工方式的次数、钟数统计
 */
public class ServiceCountStatisticItem {

    private int serviceId;
    private String sname;
    private Map<AssignType, CountItem> countAndHoursMap;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public Map<AssignType, CountItem> getCountAndHoursMap() {
        return countAndHoursMap;
    }

    public void setCountAndHoursMap(Map<AssignType, CountItem> countAndHoursMap) {
        this.countAndHoursMap = countAndHoursMap;
    }

    /**
     * 次数与钟数
     */
    public static class CountItem {
        public float count;
        public float hours;
    }
}
