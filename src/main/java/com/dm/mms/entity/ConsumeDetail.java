/*
 * Holds one service line of a consumption record and turns it into list-row text, with amounts and
 * counts printed through MMCUtil.getFloatToStr. The counts-card fields (expiry, count and detail)
 * map to the JSON names onceCardTime, onceCardCount and onceCardInfos, and their accessors switch
 * between zero, "[]" and null. initItem(url, isGabageMode) and initItem() store item and
 * description text in the inherited fields. When showModelEnum is CONSUME or POINTS_CONSUME,
 * getItem and getDescription build fresh text from the fields and ignore the stored text. CONSUME
 * and DEFAULT descriptions also add the counts-card deduction whenever one was used.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.AssignType;

import java.util.Date;

public class ConsumeDetail extends BeanListItem{
    private Consume consume;
    private int serviceId;
    private int employeeId;
    private String ename;
    private int titleId;
    private int customerId;
    private float serviceCount;
    private float hours;
    private Date cdate;
    private int storeId;
    private String shopName;//店名
    private String sname;
    private AssignType assignType;
    private String cname;
    private float shouldPay;
    private float realPay;
    private float benefit;
    /**
     * isMainCate treats only the value 0 as the main technician.
     */
    private int flag;
    private int points;
    private float oncePrice;
    private float halfPrice;
    private float fixDeduct;
    /**
     * 次卡时间
     * 用时间戳表示
     */
    @JSONField(name = "onceCardTime")
    private Long offCountsExpiredTime;
    /**
     * 次卡次数
     * 乘以10的整数，抵扣一次需要减10，抵扣半次需要减5
     */
    @JSONField(name = "onceCardCount")
    private Integer offCounts;
    /**
     * 次卡记录详细
     */
    @JSONField(name = "onceCardInfos")
    private String offCountsDetail;

    @JSONField(name = "onceCardTime")
    public Long getOffCountsExpiredTime() {
        // A null expiry is reported as 0L, the same value the setter turns back into null, so a
        // get followed by a set keeps the field unchanged.
        return offCountsExpiredTime == null ? 0L : offCountsExpiredTime;
    }

    @JSONField(name = "onceCardTime")
    public void setOffCountsExpiredTime(long offCountsExpiredTime) {
        // 0 is kept as null.
        this.offCountsExpiredTime = offCountsExpiredTime == 0L ? null : offCountsExpiredTime;
    }

    @JSONField(name = "onceCardCount")
    public Integer getOffCounts() {
        return offCounts == null ? 0 : offCounts;
    }

    @JSONField(name = "onceCardCount")
    public void setOffCounts(Integer offCounts) {
        // Both null and 0 are stored as null, and the getter reports that as 0 again.
        this.offCounts = offCounts == null || offCounts == 0 ? null : offCounts;
    }

    @JSONField(name = "onceCardInfos")
    public String getOffCountsDetail() {
        // An empty JSON array "[]" reads as null, so callers treat it like no detail at all; the
        // stored string itself is left unchanged.
        return "[]".equals(offCountsDetail) ? null : offCountsDetail;
    }

    @JSONField(name = "onceCardInfos")
    public void setOffCountsDetail(String offCountsDetail) {
        this.offCountsDetail = offCountsDetail;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public Consume getConsume() {
        return consume;
    }

    public void setConsume(Consume consume) {
        this.consume = consume;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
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

    public int getTitleId() {
        return titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public float getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(float serviceCount) {
        this.serviceCount = serviceCount;
    }

    public float getHours() {
        return hours;
    }

    public void setHours(float hours) {
        this.hours = hours;
    }

    public float getFixDeduct() {
        return fixDeduct;
    }

    public void setFixDeduct(float fixDeduct) {
        this.fixDeduct = fixDeduct;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public AssignType getAssignType() {
        return assignType;
    }

    public void setAssignType(AssignType assignType) {
        this.assignType = assignType;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public float getShouldPay() {
        return shouldPay;
    }

    public void setShouldPay(float shouldPay) {
        this.shouldPay = shouldPay;
    }

    public float getRealPay() {
        return realPay;
    }

    public void setRealPay(float realPay) {
        this.realPay = realPay;
    }

    public float getBenefit() {
        return benefit;
    }

    public void setBenefit(float benefit) {
        this.benefit = benefit;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public float getOncePrice() {
        return oncePrice;
    }

    public void setOncePrice(float oncePrice) {
        this.oncePrice = oncePrice;
    }

    public float getHalfPrice() {
        return halfPrice;
    }

    public void setHalfPrice(float halfPrice) {
        this.halfPrice = halfPrice;
    }


    @JSONField(serialize = false)
    public boolean isUsedOffCounts() {
        // True only for a positive stored count; the null check also guards the unboxing of
        // offCounts.
        return offCounts != null && offCounts > 0;
    }

    public boolean isAddModel = false;

    /**
     *是否是主技师
     */
    public boolean isMainCate() {
        return flag == 0;
    }

    /**
     * Picks a layout by exact match on url, which must be non-null since equals is called on it.
     * Any other url returns at once and leaves item, description and speak string as they were.
     */
    public void initItem(String url, boolean isGabageMode) {
        StringBuilder itemBuilder = new StringBuilder();
        StringBuilder descriptionBuilder = null;
        if (url.equals("api/query/queryworklist.do")) {
            if (!isGabageMode) {
                itemBuilder.append(ename);
                itemBuilder.append("，");
            }
            itemBuilder.append(sname);
            itemBuilder.append("，");
            // assignType must be set for work-list rows, because its description is always
            // appended.
            itemBuilder.append(assignType.getDescription());
            itemBuilder.append("，");
            itemBuilder.append(MMCUtil.getFloatToStr(serviceCount));
            itemBuilder.append("次");
            itemBuilder.append(MMCUtil.getFloatToStr(this.hours));
            itemBuilder.append("钟，");
            // The commission amount appears only when it is positive and MMCUtil.getLookPermission
            // allows it.
            if (this.fixDeduct > 0 && MMCUtil.getLookPermission()) {
                itemBuilder.append("提成金额");
                itemBuilder.append(MMCUtil.getFloatToStr(this.fixDeduct));
                itemBuilder.append("元，");
            }
            if (!Fusion.isEmpty(cname)) {
                itemBuilder.append("客户姓名");
                itemBuilder.append(cname);
                itemBuilder.append("，");
            }
            itemBuilder.append(MMCUtil.getCommonDateFormat(cdate));
            // An empty shop name is replaced in the field itself, not only in the text, so later
            // getShopName calls return the replacement as well.
            if (Fusion.isEmpty(shopName)) {
                shopName = "本店";
            }
            itemBuilder.append("，");
            itemBuilder.append("店名：");
            itemBuilder.append(shopName);
        } else if (url.equals("api/query/queryservicelist.do")) {
            // The service name runs straight into the count with no separator; only this branch
            // builds a description, holding the totals due and received.
            itemBuilder.append(sname);
            itemBuilder.append(MMCUtil.getFloatToStr(serviceCount));
            itemBuilder.append("次");
            itemBuilder.append(MMCUtil.getFloatToStr(this.hours));
            itemBuilder.append("钟");
            descriptionBuilder = new StringBuilder();
            descriptionBuilder.append("总应收");
            descriptionBuilder.append(MMCUtil.getFloatToStr(shouldPay));
            descriptionBuilder.append("元，");
            descriptionBuilder.append("总实收");
            descriptionBuilder.append(MMCUtil.getFloatToStr(this.realPay));
            descriptionBuilder.append("元");
        } else
            return;
        // The work-list branch reaches here with a null description, which clears any earlier one,
        // and the speak string is cleared on both paths.
        setItem(itemBuilder.toString());
        setDescription(descriptionBuilder == null ? null : descriptionBuilder.toString());
        setSpeakString(null);
    }

    /**
     * Sets only the description and leaves the item text untouched; with look permission the
     * commission is printed even when it is 0.
     */
    public void initItem() {
        StringBuilder dscpSb = new StringBuilder();
        dscpSb.append(MMCUtil.getFloatToStr(this.serviceCount));
        dscpSb.append("次");
        dscpSb.append(MMCUtil.getFloatToStr(this.hours));
        dscpSb.append("钟");
        if (MMCUtil.getLookPermission()) {
            dscpSb.append("，提成");
            dscpSb.append(MMCUtil.getFloatToStr(this.fixDeduct));
            dscpSb.append("元");
        }
        setDescription(dscpSb.toString());
        setSpeakString(null);
    }

    /**
     * Only CONSUME and POINTS_CONSUME change the rendering; DEFAULT and SERVICES_LOG both use the
     * stored item and description.
     */
    public enum ShowModelEnum {
        DEFAULT,
        CONSUME,
        POINTS_CONSUME,
        SERVICES_LOG
    }

    /**
     * A public field that callers change to switch how getItem and getDescription render; it
     * starts at DEFAULT.
     */
    public ShowModelEnum showModelEnum = ShowModelEnum.DEFAULT;

    @Override
    public String getItem() {
        switch (showModelEnum) {
            case CONSUME:
            case POINTS_CONSUME:
                // Built on every call, so text stored by setItem is ignored in these modes; a null
                // name is printed as the text "null".
                return ename + " " + sname;
            default:
                return super.getItem();
        }
    }

    @Override
    public String getDescription() {
        // offCounts is stored times ten, so dividing by 10f gives the number of uses: 15 shows as
        // a deduction of 1.5 uses and 5 shows as half a use.
        String offCountsText = isUsedOffCounts() ? "，抵扣" + MMCUtil.getFloatToStr(offCounts / 10f) + "次"
                : "";
        switch (showModelEnum) {
            case CONSUME:
                return MMCUtil.getFloatToStr(serviceCount) + "次，应收"
                        + MMCUtil.getFloatToStr(shouldPay)
                        + "元，实收"
                        +(MMCUtil.getFloatToStr(realPay))
                        + "元"
                        + offCountsText;
            case POINTS_CONSUME:
                // Points redemption shows neither amounts nor the counts-card deduction.
                return MMCUtil.getFloatToStr(this.serviceCount) + "次，积分兑换";
            default:
                // The work-list rows have no description of their own: only the deduction, if any.
                if (super.getDescription() == null) {
                    // substring(1) drops the leading full-width comma, so a description made only
                    // of the deduction does not start with a separator.
                    return offCountsText.isEmpty() ? null : offCountsText.substring(1);
                }
                // With a stored description, the deduction is appended with its comma, for example
                // after the count, hours and commission text from initItem().
                return super.getDescription() + offCountsText;
        }
    }
}
