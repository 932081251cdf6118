package com.dm.mms.entity;

/**
 * 联动请求
 */
public class CommonRequest {

    private long consumeId;
    private String request;

    public long getConsumeId() {
        return consumeId;
    }

    public void setConsumeId(long consumeId) {
        this.consumeId = consumeId;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }
}
