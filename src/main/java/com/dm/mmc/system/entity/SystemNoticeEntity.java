package com.dm.mmc.system.entity;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Date;

/**
 * 系统公告
 */
public class SystemNoticeEntity extends BeanListItem {

    private String title;
    private String content;
    private Date cdate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
        return title;
    }

    @Override
    public String getDescription() {
        return content;
    }
}
