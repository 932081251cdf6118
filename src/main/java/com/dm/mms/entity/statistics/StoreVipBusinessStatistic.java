/*
 * Holds the accumulated recharge and consumption of members who come from one store while at
 * another store. getItem prints both store names in brackets with the two totals.
 */
package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Locale;

public class StoreVipBusinessStatistic extends BeanListItem {

    private int cloudId;
    private int storeId;
    private String storeName;
    /**
     * storeFrom is the id of the members' home store; only storeFromName is printed.
     */
    private int storeFrom;
    private String storeFromName;
    private float allRecharge;
    private float allConsume;

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public int getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(int storeFrom) {
        this.storeFrom = storeFrom;
    }

    public String getStoreFromName() {
        return storeFromName;
    }

    public void setStoreFromName(String storeFromName) {
        this.storeFromName = storeFromName;
    }

    public float getAllConsume() {
        return allConsume;
    }

    public void setAllConsume(float allConsume) {
        this.allConsume = allConsume;
    }

    public float getAllRecharge() {
        return allRecharge;
    }

    public void setAllRecharge(float allRecharge) {
        this.allRecharge = allRecharge;
    }

    @Override
    public String getItem() {
        // The home store name comes first, then the store where the money was spent. For example,
        // names "A" and "B" give "【A】会员在【B】累计充值：…". Null names print as "null".
        return String.format(Locale.CHINA, "【%s】会员在【%s】累计充值：%s元，累计消费：%s元",
                storeFromName,
                storeName,
                MMCUtil.getFloatToStr(allRecharge),
                MMCUtil.getFloatToStr(allConsume));
    }
}
