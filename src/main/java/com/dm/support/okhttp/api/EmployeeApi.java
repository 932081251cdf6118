/*
 * Updates an employee and reads the current service queue.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Employee;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface EmployeeApi {

    /**
     * Sends a prebuilt body and returns an Observable, not a Single.
     */
    @POST("api/employee/update.do")
    Observable<ApiResponse> update(@Body RequestBody data);

    /**
     * Sits under the queue2 path rather than employee, yet returns Employee entries. The map
     * supplies every form field.
     */
    @FormUrlEncoded
    @POST("api/queue2/getcurrentqueue.do")
    Observable<QueryResponse<Employee>> getCurrentQueue(@FieldMap Map<String, String> queryParams);
}
