/*
 * Models one discount rule that pairs a service id and a grade id with either a percentage
 * discount or a fixed special price, and turns it into text for a list row. Both kinds are stored
 * in one integer: a discount as a percentage where 100 means full price, a special price in
 * hundredths of a yuan. setTypeValue converts user input into that form and getValueInput converts
 * it back. getOfferDisplay and getItem build row text from cached service and grade names, and
 * calculate applies the rule to an amount.
 */
package com.dm.mmc.discount.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Service;

import java.util.HashSet;
import java.util.Set;

public class DiscountRuleEntity extends BeanListItem {

    /**
     * Property names allowed into JSON output; the filter accepts only these, so derived getters
     * such as getItem or getServiceDisplay stay out of toJSONString.
     */
    private final static Set<String> fields = new HashSet<>();
    public final static PropertyFilter fieldFilter;

    static {
        fields.add("serviceId");
        fields.add("gradeId");
        fields.add("type");
        fields.add("value");

        // The filter ignores the owning object and the value and decides by property name alone.
        fieldFilter = (object, name, value) -> fields.contains(name);
    }

    /**
     * 服务项目id
     */
    private int serviceId;
    /**
     * 会员卡id
     */
    private int gradeId;
    /**
     * 优惠类型：0-折扣，1-特价
     */
    private int type;
    /**
     * 折扣或特价的数量/折数
     */
    private int value;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The type argument only picks the conversion and is not written to the type field. A special
     * price is multiplied by 100 and rounded, so 12.35 becomes 1235. A discount is rounded to a
     * whole percentage, so 84.6 becomes 85, and any result outside 1 to 100 becomes 100, meaning
     * no discount.
     */
    public void setTypeValue(int type, float valueInput) {
        if (type == 1) {
            // Adding 0.5 before the int cast rounds halves up for positive input.
            this.value = (int) (valueInput * 100f + 0.5f);
        } else {
            this.value = (int) (valueInput + 0.5f);
            if (this.value <= 0 || this.value > 100) {
                this.value = 100;
            }
        }
    }

    /**
     * Service id 0 stands for all services other than those given their own rule; other ids are
     * looked up in the service cache, with placeholder text when the id is not found.
     */
    public String getServiceDisplay() {
        if (serviceId == 0)
            return "除指定服务项目外其他所有服务";
        Service service = PreferenceCache.serviceMemcache.findServiceById(serviceId);
        if (service != null) {
            return service.getName();
        } else {
            return "未选择服务";
        }
    }

    /**
     * Grade id -1 means every customer and 0 means every member; other ids are looked up in the
     * grade cache.
     */
    public String getGradeDisplay() {
        if (gradeId == -1)
            return "所有顾客";
        if (gradeId == 0)
            return "所有会员";
        CustomerGrade grade = PreferenceCache.gradeMemcache.findCustomerById(gradeId);
        if (grade != null)
            return grade.getName();
        else
            return "未选择会员卡类型";
    }

    @Override
    public String getItem() {
        return this.getServiceDisplay() + "，" + this.getGradeDisplay() + "，" + this.getOfferDisplay();
    }

    public String getTypeDisplay() {
        return this.type == 1 ? "特价" : "折扣";
    }

    /**
     * A discount of 85 shows as 85, 80 as 8 and 5 as 0.5 before the discount suffix, matching how
     * discounts are quoted in tenths. Values of 0 or less, or 100 and above, show as no discount.
     * A special price of 1235 passes 12.35 to MMCUtil.getFloatToStr.
     */
    public String getOfferDisplay() {
        StringBuilder offerDisplay = new StringBuilder();
        if (type == 1) {
            offerDisplay.append("享受特价");
            offerDisplay.append(MMCUtil.getFloatToStr(value / 100f)).append("元");
        } else {
            if (value <= 0 || value >= 100) {
                offerDisplay.append("不享受折扣");
            } else {
                offerDisplay.append("享");
                if (value < 10) {
                    offerDisplay.append("0.").append(value);
                } else if (value % 10 == 0) {
                    offerDisplay.append(value / 10);
                } else {
                    offerDisplay.append(value);
                }
                offerDisplay.append("折优惠");
            }

        }
        return offerDisplay.toString();
    }

    /**
     * Prefill text for editing the value: a discount of 85 gives 85, and a special price of 1235
     * gives 12.35.
     */
    public String getValueInput() {
        return MMCUtil.getFloatToStr(this.value / (type == 0 ? 1f : 100f));
    }

    /**
     * A special price replaces the amount outright, so 1235 returns 12.35 whatever realPay is. A
     * discount of 85 turns 200 into 170; a value outside 1 to 100 returns realPay unchanged.
     */
    public float calculate(float realPay) {
        if (this.type == 1) {
            return this.value / 100f;
        } else {
            return this.value > 0 && this.value <= 100 ? realPay * (value / 100f) : realPay;
        }
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(this, DiscountRuleEntity.fieldFilter);
    }
}
