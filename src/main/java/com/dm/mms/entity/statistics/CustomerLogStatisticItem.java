/*
 * Holds one customer's account statistics: balances, recharge totals and count, service
 * consumption and product purchases. Callers fill it through setters, and getItem renders it as a
 * single Chinese summary line for list display. getItem reads every stored figure except
 * customerId and viewMode.
 */
package com.dm.mms.entity.statistics;

import android.text.TextUtils;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

public class CustomerLogStatisticItem extends BeanListItem {
    private long customerId;
    private String customerName;
    private String gradeName;
    private float money;
    private float rechargeBonus;
    /**
     * bonus is an int while the other money fields are floats; getItem widens it to float and
     * prints it as the bonus balance, separate from rechargeBonus, which is the accumulated
     * recharged bonus.
     */
    private int bonus, rechargeCount, consumeCount, sellCount;
    private float rechargeMoney, consumeMoney, sellMoney;
    private String serial;
    private int viewMode;

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }
    
    public int getRechargeCount() {
        return rechargeCount;
    }

    public void setRechargeCount(int rechargeCount) {
        this.rechargeCount = rechargeCount;
    }

    public float getRechargeBonus() {
        return rechargeBonus;
    }

    public void setRechargeBonus(float rechargeBonus) {
        this.rechargeBonus = rechargeBonus;
    }

    public float getRechargeMoney() {
        return rechargeMoney;
    }

    public void setRechargeMoney(float rechargeMoney) {
        this.rechargeMoney = rechargeMoney;
    }

    public int getConsumeCount() {
        return consumeCount;
    }

    public void setConsumeCount(int consumeCount) {
        this.consumeCount = consumeCount;
    }

    public float getConsumeMoney() {
        return consumeMoney;
    }

    public void setConsumeMoney(float consumeMoney) {
        this.consumeMoney = consumeMoney;
    }

    public int getSellCount() {
        return sellCount;
    }

    public void setSellCount(int sellCount) {
        this.sellCount = sellCount;
    }

    public float getSellMoney() {
        return sellMoney;
    }

    public void setSellMoney(float sellMoney) {
        this.sellMoney = sellMoney;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public String getItem() {

        StringBuilder sb = new StringBuilder();
        // customerName is appended with no check, so a null name shows as the literal text "null"
        // at the head of the line.
        sb.append(customerName);
        // TextUtils.isEmpty is true for both null and "", so a missing serial or grade drops its
        // whole segment, including its leading full-width comma. For example, with serial null and
        // grade "Gold", the line reads "Name，Gold，本金余额…".
        if (!TextUtils.isEmpty(serial)) {
            sb.append("，").append(serial);
        }
        if (!TextUtils.isEmpty(gradeName)) {
            sb.append("，").append(gradeName);
        }
        // Money values pass through MMCUtil.getFloatToStr, but counts are appended as raw ints.
        // Every segment ends with a full-width comma except the last, which ends with "元".
        sb.append("，本金余额").append(MMCUtil.getFloatToStr(money)).append("元，");
        sb.append("赠金余额").append(MMCUtil.getFloatToStr(bonus)).append("元，");
        sb.append("累计充值本金").append(MMCUtil.getFloatToStr(rechargeMoney)).append("元，");
        sb.append("累计充值赠金").append(MMCUtil.getFloatToStr(rechargeBonus)).append("元，");
        sb.append("累计充值次数").append(rechargeCount).append("，");
        sb.append("消费次数").append(consumeCount).append("，");
        sb.append("服务消费金额").append(MMCUtil.getFloatToStr(consumeMoney)).append("元，");
        sb.append("商品购买次数").append(sellCount).append("，");
        sb.append("商品消费金额").append(MMCUtil.getFloatToStr(sellMoney)).append("元");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        // Delegates unchanged to the BeanListItem implementation, so the description matches the
        // inherited one.
        return super.getDescription();
    }
}
