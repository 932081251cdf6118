package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.dm.mms.enumerate.Option;

/**
 * 门店设置项：键与值
 */
public class StoreOption {

    private int storeId;
    private String key;
    private String value;

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public StoreOption() {
    }

    public StoreOption(Option option, String value) {
        this.key = option.getKey();
        this.value = value;
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
