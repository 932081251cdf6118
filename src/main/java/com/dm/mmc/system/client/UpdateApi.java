/*
 * Retrofit form-encoded endpoint that returns one page of app update log entries. page, criteria
 * and order are sent as form fields, and the reply comes back as an RxJava Single.
 */
package com.dm.mmc.system.client;

import com.dm.bean.response.QueryResponse;
import com.dm.mmc.system.entity.AppUpdateLogEntity;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UpdateApi {
    @FormUrlEncoded
    @POST("api/update/querylist.do")
    Single<QueryResponse<AppUpdateLogEntity>> listAppUpdateLog(@Field("page") int page,
                                                               @Field("criteria") String criteria,
                                                               @Field("order") String order);
}
