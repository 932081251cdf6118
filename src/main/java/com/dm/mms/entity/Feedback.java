package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

import java.util.Date;

/**
 * 问题反馈
 */
public class Feedback extends BeanListItem {

    private String content;
    private String reply;//客服回复
    private boolean unread;//有未读回复
    private Date cdate;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    /**
     * 生成显示项：问题列表只显示内容及未读标记，问题详情附带回复
     */
    public void buildView(boolean isSummary) {
        StringBuilder sb = new StringBuilder();
        if (isSummary && unread) {
            sb.append("有新回复，");
        }
        sb.append(content);
        if (!isSummary && reply != null) {
            sb.append("，回复：");
            sb.append(reply);
        }
        setItem(sb.toString());
        setDescription(MMCUtil.getCommonDateFormat(cdate));
        setSpeakString(null);
    }
}
