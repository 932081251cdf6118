/*
 * Declares the Retrofit POST endpoint that returns the staff list as a single-shot response.
 */
package com.dm.mmc.contactus;

import com.dm.bean.response.QueryResponse;

import io.reactivex.Single;

import retrofit2.http.POST;

public interface StaffApi {
    /**
     * 特别客服列表
     * @return StaffEntity 列表
     */
    @POST("api/contractme/querylist.do")
    Single<QueryResponse<StaffEntity>> listStaff();
}
