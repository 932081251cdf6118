/*
 * Represents a user row keyed by openId, shown in a list by name and by a summary of the last
 * chat. The shown name joins the first linked customer's name with the nickname. The description
 * combines read state, a time of the last chat given relative to today and the chat text.
 * getSpeakString chains getItem and getDescription, so it needs the same fields set as
 * getDescription.
 */
package com.dm.mms.entity;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WxMpUser extends BeanListItem {
    private String openId;

    private String nickName;

    private String sexDesc;

    private String city;

    private String province;

    private String remark;

    private String lastChat;

    private Date lastChatDate;

    /**
     * Boxed Boolean; getDescription unboxes it, so it must be set before that method or
     * getSpeakString is called.
     */
    private Boolean read;

    private List<WxCustomerEntity> customerList;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSexDesc() {
        return sexDesc;
    }

    public void setSexDesc(String sexDesc) {
        this.sexDesc = sexDesc;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLastChat() {
        return lastChat;
    }

    public void setLastChat(String lastChat) {
        this.lastChat = lastChat;
    }

    public Date getLastChatDate() {
        return lastChatDate;
    }

    public void setLastChatDate(Date lastChatDate) {
        this.lastChatDate = lastChatDate;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public List<WxCustomerEntity> getCustomerList() {
        return customerList;
    }

    public void setCustomerList(List<WxCustomerEntity> customerList) {
        this.customerList = customerList;
    }

    /**
     * @Description 获取姓名，如果有客户资料则返回 XXX(昵称)，否则返回 XXX
     * @Return java.lang.String
     */
    public String getShowName() {
        // Only the first linked customer is consulted; a null or empty list, or a first entry with
        // an empty name, falls back to the bare nickname.
        if (customerList != null && customerList.size() > 0) {
            WxCustomerEntity customerEntity = customerList.get(0);
            if (!TextUtils.isEmpty(customerEntity.getName())) {
                // For example, name 张三 and nickname Tom give 张三(Tom).
                return String.format(Locale.CHINA, "%s(%s)", customerEntity.getName(), nickName);
            }
        }
        return nickName;
    }

    @Override
    public String getItem() {
        return getShowName();
    }

    @Override
    public String getDescription() {
        Date today = new Date();
        // Compares day-of-month numbers only, so the gap is right only within one month; a chat on
        // the 3rd seen on the 5th gives 2 and the 前天 prefix.
        int intervalDay = today.getDate() - lastChatDate.getDate();
        // Any change of month or year forces -1, which lands in the default full-date format; a
        // chat on the 31st viewed on the 1st therefore shows a date, not 昨天.
        if (today.getMonth() != lastChatDate.getMonth() || today.getYear() != lastChatDate.getYear())
            intervalDay = -1;
        String dateFormat;
        switch (intervalDay) {
            case 0:
                dateFormat = "HH:mm:ss";
                break;
            case 1:
                dateFormat = "昨天 HH:mm:ss";
                break;
            case 2:
                dateFormat = "前天 HH:mm:ss";
                break;
            // Also reached by negative gaps and by gaps above 2.
            default:
                dateFormat = "MM月dd日 HH:mm:ss";
                break;
        }
        // 如果不是当年，带上年份
        if (today.getYear() != lastChatDate.getYear()) {
            dateFormat = "yyyy年" + dateFormat;
        }
        // The formatter uses the device's default locale and time zone.
        SimpleDateFormat dateDisplayFormat = new SimpleDateFormat(dateFormat);
        String lastChatDateStr = dateDisplayFormat.format(lastChatDate);
        // Reads lastChatDate and read with no null checks, so both must be set; the three parts
        // are joined with full-width commas.
        return (read ? "已读" : "未读") + "，" + lastChatDateStr + "，" + lastChat;
    }

    @Override
    public String getSpeakString() {
        // No separator is inserted between the name and the description.
        return getItem() + getDescription();
    }
}
