package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

import java.util.Date;

/**
 * 小程序订单操作记录
 */
public class MpOrderLog extends BeanListItem {

    private String operator;
    private String content;
    private Date cdate;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    @Override
    public String getItem() {
        return operator == null ? content : operator + "，" + content;
    }

    @Override
    public String getDescription() {
        return MMCUtil.getCommonDateFormat(cdate);
    }
}
