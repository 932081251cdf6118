/*
 * Pages through mp orders by form-posting a map the caller supplies.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.MpOrder;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit encodes each map entry as one form field, and the reply decodes into a QueryResponse of
 * MpOrder.
 */
public interface MpOrderApi {
    /**
     * @param queryParams 查询参数
     * @return Observable<QueryResponse<MpOrder>>
     */
    @FormUrlEncoded
    @POST("api/mp/querylist.do")
    Observable<QueryResponse<MpOrder>> queryList(@FieldMap Map<String, String> queryParams);
}
