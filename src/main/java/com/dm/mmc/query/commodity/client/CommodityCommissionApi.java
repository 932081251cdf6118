/*
 * Declares the Retrofit endpoint for the employee sell-commission statistics query. It is a
 * form-encoded POST that sends start and end as long fields and is answered as an RxJava Single of
 * QueryResponse items.
 */
package com.dm.mmc.query.commodity.client;

import com.dm.bean.response.QueryResponse;
import com.dm.mmc.query.commodity.entity.CommoditySellCommissionStatisticItemEntity;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CommodityCommissionApi {

    @FormUrlEncoded
    @POST("api/query/queryemployeesellgroup.do")
    Single<QueryResponse<CommoditySellCommissionStatisticItemEntity>> statisticSellCommission(@Field("start") long start, @Field("end") long end);
}
