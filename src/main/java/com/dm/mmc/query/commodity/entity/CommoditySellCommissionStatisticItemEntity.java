/*
 * Holds one employee's sales-commission statistic row and renders it as list text. getItem builds
 * the title from the optional employee number and name plus the formatted commission total, and
 * getDescription shows the total quantity sold.
 */
package com.dm.mmc.query.commodity.entity;

import android.text.TextUtils;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

public class CommoditySellCommissionStatisticItemEntity extends BeanListItem {
    /**
     * 个人提成总额。
     */
    private float commission;
    /**
     * 累计销售商品数量。
     */
    private int goodCount;
    /**
     * 员工Id。
     */
    private int employeeId;
    /**
     * 员工姓名。
     */
    private String ename;
    /**
     * 员工编号。
     */
    private String sn;

    public float getCommission() {
        return commission;
    }

    public void setCommission(float commission) {
        this.commission = commission;
    }

    public int getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(int goodCount) {
        this.goodCount = goodCount;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String getItem() {
        StringBuilder itemBuffer = new StringBuilder();
        // Number and name are each skipped when null or empty. For example, sn "7" with no name
        // gives "7号，销售提成总额：…元", and with neither value the text starts at the comma.
        if (!TextUtils.isEmpty(sn)) { // 员工编号
            itemBuffer.append(sn);
            itemBuffer.append("号");
        }
        if (!TextUtils.isEmpty(ename)) { // 员工姓名
            itemBuffer.append(ename);
        }
        // The commission part is always appended, so even a zero total still yields a line.
        // MMCUtil.getFloatToStr decides how the float is formatted.
        itemBuffer.append("，").append("销售提成总额：").append(MMCUtil.getFloatToStr(commission)).append("元");
        return itemBuffer.toString();
    }

    @Override
    public String getDescription() {
        return "累计销售商品数量：" + goodCount;
    }
}
