/*
 * Holds the half-time switch and a table of prices per member level, and answers lookups by level.
 * getServicePrice and getServicePoint each scan the table for the first entry with the given level
 * id. Each returns 0 when nothing matches or the table is null or empty. enableHalfPrice combines
 * the switch with the price lookup.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;

import java.util.ArrayList;

/**
 * 小轮制开关和数据.
 */

public class HalfPrice {
    /**
     * 是否开启小轮制：0不开 1开.
     */
    private int allowHalfTime = 0;

    /**
     * Defaults to 1 and is only stored and exposed; no method in this class reads it.
     */
    private int halfTimeTurnCount = 1;

    /**
     * 此小轮制规则中的会员等级和价格信息.
     */
    private ArrayList<HalfPriceFeature> prices = null;

    public int getAllowHalfTime() {
        return allowHalfTime;
    }

    public void setAllowHalfTime(int allowHalfTime) {
        this.allowHalfTime = allowHalfTime;
    }

    public int getHalfTimeTurnCount() {
        return halfTimeTurnCount;
    }

    public void setHalfTimeTurnCount(int halfTimeTurnCount) {
        this.halfTimeTurnCount = halfTimeTurnCount;
    }

    public ArrayList<HalfPriceFeature> getPrices() {
        return prices;
    }

    public void setPrices(ArrayList<HalfPriceFeature> prices) {
        this.prices = prices;
    }

    /**
     * 返回此会员等级的附加小轮制后上钟费用.
     *
     * @param memberTypeId 会员等级id
     * @return 返回附加小轮制后的上钟价格
     */
    public float getServicePrice(int memberTypeId) {
        if (Fusion.isEmpty(prices)) {
            return 0;
        }

        for (HalfPriceFeature priceFeature : prices) {
            if (priceFeature.memberTypeId == memberTypeId) {
                return priceFeature.halfTimePrice;
            }
        }

        return 0;
    }

    /**
     * 返回此会员等级的附加小轮制后所需的积分.
     *
     * @param memberTypeId 会员等级id
     * @return 返回附加小轮制后所需的积分
     */
    public int getServicePoint(int memberTypeId) {
        if (Fusion.isEmpty(prices)) {
            return 0;
        }

        for (HalfPriceFeature priceFeature : prices) {
            if (priceFeature.memberTypeId == memberTypeId) {
                return priceFeature.integration;
            }
        }

        return 0;
    }

    /**
     * 判断此会员等级下是否允许小轮制.
     *
     * @param memberTypeId 会员等级id
     * @return 是否允许小轮制
     */
    public boolean enableHalfPrice(int memberTypeId) {
        // Both conditions must hold: allowHalfTime is exactly 1 and the price is above 0. A level
        // listed with price 0, or missing from the table, is therefore reported as not allowed
        // even when the switch is on.
        return allowHalfTime == 1 && getServicePrice(memberTypeId) > 0;
    }
}
