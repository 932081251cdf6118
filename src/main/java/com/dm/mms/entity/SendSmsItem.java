package com.dm.mms.entity;

import java.util.List;

/**
 * 待发送的短信：号码列表、内容与前缀
 */
public class SendSmsItem {

    private List<String> phoneNumber;
    private String content;
    private String prefix;

    public List<String> getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(List<String> phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
