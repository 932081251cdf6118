/*
 * Form-posts commission list queries and recharge updates, taking every field from the caller's
 * map.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Commission;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Both methods send the map as URL-encoded form fields. Retrofit rejects a null map, a null key or
 * a null value.
 */
public interface CommissionApi {
    /**
     * 提成记录
     */
    @FormUrlEncoded
    @POST("api/commission/querylist.do")
    Observable<QueryResponse<Commission>> queryCommissionList(@FieldMap Map<String, String> queryParams);

    /**
     * 更新提成信息
     */
    @FormUrlEncoded
    @POST("api/commission/updaterecharge.do")
    Observable<ApiResponse> updateRecharge(@FieldMap Map<String, String> updateParams);
}
