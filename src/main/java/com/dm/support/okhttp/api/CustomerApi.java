/*
 * Customer endpoints. One form post opens a new card from an old one, and four JSON-body calls
 * cover lookup by id, paged lists, updates and the debt offset amount. old2new returns a Single;
 * the others return an Observable.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Customer;

import io.reactivex.Observable;
import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * old2new maps each Java parameter to a form field with a different name: originCid is sent as id
 * and newCardGrade as gradeId. Booleans and numbers go out as their string form, so transPoint is
 * sent as true or false.
 */
public interface CustomerApi {

    /**
     * 老卡开新卡
     */
    @FormUrlEncoded
    @POST("api/customer/createcustomerbyoldcard.do")
    Single<ApiResponse> old2new(
            @Field("id") int originCid,
            @Field("transPoint") boolean transPoint,
            @Field("serial") String cardSerial,
            @Field("gradeId") int newCardGrade,
            @Field("field") String originCardField,
            @Field("term") long term);

    /**
     * 通过ID查询顾客
     */
    @POST("api/customer/query.do")
    Observable<DataResponse<Customer>> queryById(@Body RequestBody data);

    /**
     * 查询顾客列表
     */
    @POST("api/customer/querylist.do")
    Observable<QueryResponse<Customer>> queryList(@Body RequestBody data);

    /**
     * 更新顾客
     */
    @POST("api/customer/update.do")
    Observable<DataResponse<Customer>> update(@Body RequestBody data);

    /**
     * 查询持卡人欠款抵消信息
     */
    @POST("api/customer/querydebtdeduct.do")
    Observable<DataResponse<Float>> queryDebtDeduct(@Body RequestBody data);
}
