/*
 * Retrofit form-encoded endpoint that returns one page of system notices. page, criteria and order
 * are sent as form fields, and the reply is wrapped in an RxJava Single.
 */
package com.dm.mmc.system.client;

import com.dm.bean.response.QueryResponse;
import com.dm.mmc.system.entity.SystemNoticeEntity;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface NoticeApi {
    // 系统公告列表
    @FormUrlEncoded
    @POST("api/notice/querysysnoticelist.do")
    Single<QueryResponse<SystemNoticeEntity>> listSystemNotice(@Field("page") int page,
                                                               @Field("criteria") String criteria,
                                                               @Field("order") String order);
}
