package com.dm.bean.response;

import com.dm.bean.Pagination;

import java.util.List;

/**
 * 分页查询响应：当前页的记录与分页信息
 */
public class QueryResponse<T> extends ApiResponse {

    private List<T> items;

    private Pagination page;

    public QueryResponse() {
        super();
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public Pagination getPage() {
        return page;
    }

    public void setPage(Pagination page) {
        this.page = page;
    }
}
