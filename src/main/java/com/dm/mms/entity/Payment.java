package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mms.enumerate.PaymentType;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式。系统支付方式(现金、会员卡等)的编号是 PaymentType 的编号。
 */
public class Payment extends BeanListItem {

    private String name;
    private String remark;
    private PaymentType category;
    /**
     * 支付比例，百分数：90 表示按服务价格的 90% 收取
     */
    private float ratio;
    /**
     * 定制价格，PaymentPrice 的 JSON 数组
     */
    private String prices;

    /**
     * 创建一个系统支付方式，名称取支付类型的显示名
     */
    public static Payment getSystemPayment(PaymentType type) {
        Payment payment = new Payment();
        payment.setId(type.getId());
        payment.setCategory(type);
        payment.setName(type.getDisplay());
        payment.setRatio(100);
        return payment;
    }

    public static Payment getCashPayment() {
        return getSystemPayment(PaymentType.CASH);
    }

    public static Payment getVipPayment() {
        return getSystemPayment(PaymentType.VIP);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public PaymentType getCategory() {
        return category;
    }

    public void setCategory(PaymentType category) {
        this.category = category;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public String getPrices() {
        return prices;
    }

    public void setPrices(String prices) {
        this.prices = prices;
    }

    /**
     * Parses prices afresh on every call; never null.
     */
    @JSONField(serialize = false)
    public List<PaymentPrice> getCustomPrices() {
        if (Fusion.isEmpty(prices)) {
            return new ArrayList<>();
        }
        List<PaymentPrice> list = JSON.parseArray(prices, PaymentPrice.class);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 某个服务的定制价格(分)，没有定制时为 0
     */
    public int findCustomUnitPrice(int serviceId) {
        for (PaymentPrice price : getCustomPrices()) {
            if (price.getServiceId() == serviceId) {
                return price.getPrice();
            }
        }
        return 0;
    }

    /**
     * The item set by the caller, or the name when none was set.
     */
    @Override
    public String getItem() {
        String item = super.getItem();
        return item == null ? name : item;
    }
}
