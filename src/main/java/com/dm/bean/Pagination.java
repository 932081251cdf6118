package com.dm.bean;

/**
 * 分页信息：当前页号以及是否有上一页、下一页
 */
public class Pagination {

    private int page;
    private boolean hasNext;
    private boolean hasPrev;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isHasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }
}
