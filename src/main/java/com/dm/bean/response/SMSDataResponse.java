/*
 * Extends DataResponse with the SMSLog records of up to two sent messages and an int log id, held
 * in plain getter/setter fields.
 */
package com.dm.bean.response;

import com.dm.mms.entity.SMSLog;

/**
 * 发送短信响应对象
 */
public class SMSDataResponse<T> extends DataResponse<T> {

    private SMSLog sms1;
    private SMSLog sms2;

    private int logId;

    /**
     * Package-private, so only classes in com.dm.bean.response can call this constructor directly.
     */
    SMSDataResponse() {
        super();
    }

    public SMSLog getSms1() {
        return sms1;
    }

    public void setSms1(SMSLog sms1) {
        this.sms1 = sms1;
    }

    public SMSLog getSms2() {
        return sms2;
    }

    public void setSms2(SMSLog sms2) {
        this.sms2 = sms2;
    }


    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }
}
