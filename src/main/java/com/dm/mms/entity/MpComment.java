package com.dm.mms.entity;

import com.dm.mmc.MMCUtil;

import java.util.Date;
import java.util.List;

/**
 * 小程序订单评价
 */
public class MpComment extends BeanListItem {

    private long orderId;
    private MpOrder object;//被评价的订单
    private String userName;
    private boolean anonymous;
    private boolean autoComment;//默认好评
    private int prize;//评分，满分 100
    private String comment;
    private String reply;//商家回复
    private List<String> images;
    private List<MpOrderDetail> details;
    private Date createdDate;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public MpOrder getObject() {
        return object;
    }

    public void setObject(MpOrder object) {
        this.object = object;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAutoComment() {
        return autoComment;
    }

    public void setAutoComment(boolean autoComment) {
        this.autoComment = autoComment;
    }

    public int getPrize() {
        return prize;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public List<MpOrderDetail> getDetails() {
        return details;
    }

    public void setDetails(List<MpOrderDetail> details) {
        this.details = details;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * 评价人，评价内容
     */
    @Override
    public String getItem() {
        StringBuilder sb = new StringBuilder();
        sb.append(anonymous || userName == null ? "匿名用户" : userName);
        sb.append("，");
        sb.append(autoComment ? "默认好评" : comment);
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return MMCUtil.formatResTime(createdDate);
    }
}
