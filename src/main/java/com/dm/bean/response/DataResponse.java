package com.dm.bean.response;

/**
 * 携带单个数据对象的响应
 */
public class DataResponse<T> extends ApiResponse {

    private T object;

    public DataResponse() {
        super();
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
