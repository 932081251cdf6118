package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

/**
 * 员工钟数排行项
 */
public class RankEmployee extends BeanListItem {

    private String name;
    private float serviceCount;
    private float serviceHour;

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
