/*
 * Declares two Retrofit POST endpoints for store options. Each sends a prebuilt RequestBody, such
 * as ApiModel's form body, and emits a plain ApiResponse.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface StoreApi {

	@POST("api/store/setoption.do")
	Observable<ApiResponse> setOption(@Body RequestBody params);

	@POST("api/store/setoptions.do")
	Observable<ApiResponse> setOptions(@Body RequestBody params);

}
