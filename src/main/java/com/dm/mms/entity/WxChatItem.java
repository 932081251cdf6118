package com.dm.mms.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dm.mmc.MMCUtil;

import java.util.Date;

/**
 * 公众号聊天消息。type 为微信消息类型：text、image、voice
 */
public class WxChatItem extends BeanListItem {

    private String content;
    private String mediaId;//图片或语音的媒体编号
    private String type;
    private boolean sent;//由本店发出
    private boolean read;
    private Date cdate;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    @JSONField(serialize = false)
    public boolean isVoice() {
        return "voice".equals(type);
    }

    @JSONField(serialize = false)
    public boolean isImage() {
        return "image".equals(type);
    }

    /**
     * 消息时间
     */
    @JSONField(serialize = false)
    public String getFormatDateInfo() {
        return MMCUtil.getCommonDateFormat(cdate);
    }
}
