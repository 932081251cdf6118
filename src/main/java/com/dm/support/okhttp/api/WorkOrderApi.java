/*
 * Declares Retrofit endpoints for work orders. The list query form-encodes a filter map. Create,
 * update and delete post a prebuilt RequestBody. Create and update emit the saved order, and
 * delete emits only a status.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.WorkOrder;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WorkOrderApi {

	@FormUrlEncoded
	@POST("api/order/querylist.do")
	Observable<QueryResponse<WorkOrder>> queryList(@FieldMap Map<String, String> filters);

	/**
	 * As a Single it emits one response or one error, which ApiModel's Single overload of execute
	 * handles with a cancelable progress dialog.
	 */
	@POST("api/order/delete.do")
	Single<ApiResponse> delete(@Body RequestBody params);

	@POST("api/order/create.do")
	Observable<DataResponse<WorkOrder>> create(@Body RequestBody params);

	@POST("api/order/update.do")
	Observable<DataResponse<WorkOrder>> update(@Body RequestBody params);
}
