/*
 * Declares one Retrofit endpoint that posts a prebuilt request body and emits a paged list of
 * WorkToken items as an Observable.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.WorkToken;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TokenApi {

	@POST("api/token/querylist.do")
	Observable<QueryResponse<WorkToken>> queryList(@Body RequestBody params);
}
