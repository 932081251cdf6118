package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

/**
 * 收银员按支付方式的收款统计
 */
public class CashierLogStatisticItem extends BeanListItem {

    private int operatorId;
    private String operatorName;
    private int paymentId;
    private String paymentName;
    private float money;
    private String displayTime;//统计时段

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    @Override
    public String getItem() {
        return operatorName + "，" + paymentName + MMCUtil.getFloatToStr(money) + "元";
    }

    @Override
    public String getDescription() {
        return displayTime;
    }
}
