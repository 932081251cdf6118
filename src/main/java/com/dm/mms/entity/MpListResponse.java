package com.dm.mms.entity;

import java.util.List;

/**
 * 小程序分页数据：content 为当前页，first/last 为首页、末页标记，number 为页号
 */
public class MpListResponse<T> {

    private List<T> content;
    private Boolean first;
    private Boolean last;
    private int number;

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public Boolean getFirst() {
        return first;
    }

    public void setFirst(Boolean first) {
        this.first = first;
    }

    public Boolean getLast() {
        return last;
    }

    public void setLast(Boolean last) {
        this.last = last;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
