package com.dm.mms.entity;

import java.util.List;

/**
 * 短信发送结果
 */
public class SendSmsResult {

    private boolean success;
    private int successCount;
    private int failCount;
    private int reason;//失败原因码
    private List<String> failedNumber;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public List<String> getFailedNumber() {
        return failedNumber;
    }

    public void setFailedNumber(List<String> failedNumber) {
        this.failedNumber = failedNumber;
    }
}
