/*
 * Fetches one page of payment types with a form post.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Payment;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The page number is the only field sent, so this method cannot pass any other filter.
 */
public interface PayTypeApi {

    /**
     * 查询支付类型列表
     */
    @FormUrlEncoded
    @POST("api/paytype/querylist.do")
    Single<QueryResponse<Payment>> listPayments(@Field("page") int page);
}
