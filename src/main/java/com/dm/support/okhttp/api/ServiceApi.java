/*
 * Lists services either by page or all at once, sending the same kind of form map to two different
 * paths.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Service;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 服务信息查询
 */
public interface ServiceApi {
    /**
     * The paged list. queryListAll posts the same map shape to querylistall.do instead.
     */
    @FormUrlEncoded
    @POST("api/service/querylist.do")
    Observable<QueryResponse<Service>> queryList(@FieldMap Map<String, String> queryParams);

    /**
     * 查询全部数据。
     */
    @FormUrlEncoded
    @POST("api/service/querylistall.do")
    Observable<QueryResponse<Service>> queryListAll(@FieldMap Map<String, String> queryParams);
}
