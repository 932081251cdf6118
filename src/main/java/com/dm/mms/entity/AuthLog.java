package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

import java.util.Date;

/**
 * 账号登录授权记录
 */
public class AuthLog extends BeanListItem {

    private String remark;
    private Date cdate;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    @Override
    public String getItem() {
        return remark;
    }

    @Override
    public String getDescription() {
        return MMCUtil.getCommonDateFormat(cdate);
    }
}
