package com.dm.mms.entity;

/**
 * 公众号自动回复：关键字与回复内容
 */
public class WeChatReply extends BeanListItem {

    private String keyWord;
    private String content;

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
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
        return item == null ? keyWord : item;
    }

    @Override
    public String getDescription() {
        String description = super.getDescription();
        return description == null ? content : description;
    }
}
