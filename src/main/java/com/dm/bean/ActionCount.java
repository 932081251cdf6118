package com.dm.bean;

import com.dm.mms.enumerate.CustomerAction;

/**
 * 会员操作及其次数
 */
public class ActionCount {

    private CustomerAction name;
    private float value;

    public CustomerAction getName() {
        return name;
    }

    public void setName(CustomerAction name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
