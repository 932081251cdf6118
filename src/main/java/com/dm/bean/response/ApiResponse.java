package com.dm.bean.response;

/**
 * 接口响应：code 与 result，code 为 IResponseCode.RC_OK 时表示成功
 */
public class ApiResponse extends com.elvator.support.auth.ApiResponse {

    public ApiResponse() {
        super();
    }

    public ApiResponse(int code, String result) {
        super(code, result);
    }
}
