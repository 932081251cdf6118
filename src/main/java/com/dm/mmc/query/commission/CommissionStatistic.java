/*
 * Holds one employee's commission totals for card opening and recharge and renders them as a list
 * row. The row shows the employee name, marked as cross-shop when the employee id differs from
 * refId, followed by the summed commission. The shop name serves as the row's description.
 */
package com.dm.mmc.query.commission;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

/**
 * 提成统计
 */
public class CommissionStatistic extends BeanListItem {
    
    /** 店员的 id */
    private int employeeId;
    /** 所属 id */
    private int refId;
    
    /** 办卡提成统计 */
    private int cardDeductCount;
    /**
     * Card-opening commission amount; added to chargeDeductSalary, it forms the displayed total.
     */
    private float cardDeductSalary;
    
    /** 充值提成统计 */
    private int chargeDeductCount;
    private float chargeDeductSalary;
    
    private String name;
    private String shopName;
    
    public int getEmployeeId() {
        return employeeId;
    }
    
    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }
    
    public int getRefId() {
        return refId;
    }
    
    public void setRefId(int refId) {
        this.refId = refId;
    }
    
    public int getCardDeductCount() {
        return cardDeductCount;
    }
    
    public void setCardDeductCount(int cardDeductCount) {
        this.cardDeductCount = cardDeductCount;
    }
    
    public float getCardDeductSalary() {
        return cardDeductSalary;
    }
    
    public void setCardDeductSalary(float cardDeductSalary) {
        this.cardDeductSalary = cardDeductSalary;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getShopName() {
        return shopName;
    }
    
    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
    
    public int getChargeDeductCount() {
        return chargeDeductCount;
    }
    
    public void setChargeDeductCount(int chargeDeductCount) {
        this.chargeDeductCount = chargeDeductCount;
    }
    
    public float getChargeDeductSalary() {
        return chargeDeductSalary;
    }
    
    public void setChargeDeductSalary(float chargeDeductSalary) {
        this.chargeDeductSalary = chargeDeductSalary;
    }
    
    private String getEmployeeDisplay() {
        // Any mismatch between the two ids adds the suffix: with employeeId 5 and refId 7, the row
        // shows the name followed by （跨店）.
        return employeeId != refId ? name + "（跨店）" : name;
    }
    
    private String getTotalDeductValueDisplay() {
        // Only the two salaries are summed, and the counts are not shown. For 120.5 and 30 the
        // text is the formatted 150.5 followed by 元.
        return MMCUtil.getFloatToStr(cardDeductSalary + chargeDeductSalary) + "元";
    }
    
    @Override
    public String getItem() {
        return getEmployeeDisplay() + "，提成：" + getTotalDeductValueDisplay();
    }
    
    @Override
    public String getDescription() {
        return shopName;
    }
    
}
