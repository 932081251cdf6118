package com.dm.mms.entity;

/**
 * 单个号码的短信发送任务
 */
public class SentMission {

    private int id;
    private String phoneNumber;
    private String content;
    private boolean sented;
    private boolean success;
    private int failreason;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSented() {
        return sented;
    }

    public void setSented(boolean sented) {
        this.sented = sented;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getFailreason() {
        return failreason;
    }

    public void setFailreason(int failreason) {
        this.failreason = failreason;
    }
}
