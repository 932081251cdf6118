package com.dm.mmc.system.entity;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Date;

/**
 * 软件更新日志
 */
public class AppUpdateLogEntity extends BeanListItem {

    private String version;
    private String content;
    private Date cdate;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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
        return version;
    }

    @Override
    public String getDescription() {
        return content;
    }
}
