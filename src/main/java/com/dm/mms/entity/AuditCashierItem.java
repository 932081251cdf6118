package com.dm.mms.entity;

import java.util.Locale;

/**
 * 收银员统计项
 */
public class AuditCashierItem extends BeanListItem {

    private String operatorName;
    private float serviceCount;

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public float getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(float serviceCount) {
        this.serviceCount = serviceCount;
    }

    @Override
    public String getItem() {
        return String.format(Locale.CHINA, "%s %.1f单", operatorName, serviceCount);
    }
}
