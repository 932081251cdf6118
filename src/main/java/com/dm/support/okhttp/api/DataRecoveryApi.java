/*
 * Lists deleted records and restores them for six kinds of data: titles, employees, customers,
 * services, payment types and card grades. Each kind pairs a call on its querylist path with a
 * call on its recovery path, and every call returns a Single. The customer, service, payment type
 * and grade list paths are the same ones other interfaces use for ordinary lists. Only the request
 * body can ask for deleted records.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.Title;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Every method sends a RequestBody that the caller builds, unchanged. A list call decodes into a
 * QueryResponse of the matching entity, while a recovery call returns only an ApiResponse.
 */
public interface DataRecoveryApi {

    // 查询已经删除的职位数据
    @POST("api/title/querylist.do")
    Single<QueryResponse<Title>> listInvalidTitle(@Body RequestBody invalidData);

    // 恢复职位数据
    @POST("api/title/recovery.do")
    Single<ApiResponse> recoveryTitle(@Body RequestBody recoveryData);

    // 查询已经删除的人员数据
    @POST("api/employee/querylist.do")
    Single<QueryResponse<Employee>> listInvalidEmployee(@Body RequestBody invalidData);

    // 恢复员工数据
    @POST("api/employee/recovery.do")
    Single<ApiResponse> recoveryEmployee(@Body RequestBody recoveryData);

    // 查询已经删除的顾客数据
    @POST("api/customer/querylist.do")
    Single<QueryResponse<Customer>> listInvalidCustomer(@Body RequestBody invalidData);

    // 恢复顾客数据
    @POST("api/customer/recovery.do")
    Single<ApiResponse> recoveryCustomer(@Body RequestBody recoveryData);

    // 查询已经删除的服务数据
    @POST("api/service/querylist.do")
    Single<QueryResponse<Service>> listInvalidService(@Body RequestBody invalidData);

    // 恢复服务数据
    @POST("api/service/recovery.do")
    Single<ApiResponse> recoveryService(@Body RequestBody recoveryData);

    // 查询已经删除的类型数据
    @POST("api/paytype/querylist.do")
    Single<QueryResponse<Payment>> listInvalidPayment(@Body RequestBody invalidData);

    // 恢复类型数据
    @POST("api/paytype/recovery.do")
    Single<ApiResponse> recoveryPayment(@Body RequestBody recoveryData);

    // 查询已经删除的会员卡数据
    @POST("api/grade/querylist.do")
    Single<QueryResponse<CustomerGrade>> listInvalidGrade(@Body RequestBody invalidData);

    // 恢复会员卡数据
    @POST("api/grade/recovery.do")
    Single<ApiResponse> recoveryGrade(@Body RequestBody recoveryData);
}
