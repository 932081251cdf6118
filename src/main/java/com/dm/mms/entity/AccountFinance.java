package com.dm.mms.entity;

/**
 * 账号财务信息
 */
public class AccountFinance {

    private int sms;//剩余短信条数
    private int newWxh;
    private boolean clearData;

    public int getSms() {
        return sms;
    }

    public void setSms(int sms) {
        this.sms = sms;
    }

    public int getNewWxh() {
        return newWxh;
    }

    public void setNewWxh(int newWxh) {
        this.newWxh = newWxh;
    }

    public boolean isClearData() {
        return clearData;
    }

    public void setClearData(boolean clearData) {
        this.clearData = clearData;
    }
}
