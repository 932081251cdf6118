/*
 * Reads account and store option lists and writes account options, each by posting a body the
 * caller builds. This interface has no call for writing store options.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.AccountOption;
import com.dm.mms.entity.StoreOption;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Account options use the api/op paths and store options the api/store path. Both reads reply with
 * a QueryResponse list, and the write returns only an ApiResponse.
 */
public interface OptionsApi {
    /**
     * 查询账号的配置信息
     *
     * @param username 登录账号
     * @return AccountOption
     */
    @POST("api/op/getoptions.do")
    Observable<QueryResponse<AccountOption>> listBossOptions(@Body RequestBody username);

    /**
     * 查询店铺的配置信息
     *
     * @param storeOptions 查询参数
     * @return StoreOption
     */
    @POST("api/store/getoptions.do")
    Observable<QueryResponse<StoreOption>> listStoreOptions(@Body RequestBody storeOptions);

    /**
     * 修改账号的配置信息
     *
     * @param optionData 更新的配置信息
     * @return ApiResponse
     */
    @POST("api/op/setoptions.do")
    Observable<ApiResponse> setBossOptions(@Body RequestBody optionData);


}
