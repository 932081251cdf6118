package com.dm.mms.entity;

/**
 * 店内公告
 */
public class Announcement extends BeanListItem {

    private String title;
    private String content;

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

    @Override
    public String getItem() {
        String item = super.getItem();
        return item == null ? title : item;
    }

    @Override
    public String getDescription() {
        String description = super.getDescription();
        return description == null ? content : description;
    }
}
