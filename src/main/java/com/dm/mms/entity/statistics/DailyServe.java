package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;

/**
 * 某月员工日钟数排行
 */
public class DailyServe extends StatsEntity {

    private int storeId;
    private int month;
    private String name;
    private float serviceCount;
    private float serviceHour;

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(float serviceCount) {
        this.serviceCount = serviceCount;
    }

    public float getServiceHour() {
        return serviceHour;
    }

    public void setServiceHour(float serviceHour) {
        this.serviceHour = serviceHour;
    }

    @Override
    public String getItem() {
        return name;
    }

    @Override
    public String getDescription() {
        return MMCUtil.getFloatToStr(serviceCount) + "次，" + MMCUtil.getFloatToStr(serviceHour) + "钟";
    }
}
