package com.dm.support.okhttp.api;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The payment calls pass the Authorization header value exactly as given, and Retrofit drops the
 * header when that value is null. Every call returns the raw body as a String for the caller to
 * parse. The base URL has no path, so all endpoints resolve from the host root. update posts to
 * the store option query path.
 */
public interface SQBApi {

    /**
     * 收钱吧域名
     */
    String sqbDomainUrl = "https://vsi-api.shouqianba.com";

    /**
     * 普通付款
     *
     * @param option   配置信息
     * @param reqField BODY参数
     * @return 结果字符串
     */
    @FormUrlEncoded
    @POST("upay/v2/pay")
    Observable<String> pay(@Header("Authorization") String option, @FieldMap Map<String, String> reqField);

    /**
     * 预下单
     *
     * @param option   配置信息
     * @param reqField BODY参数
     * @return 结果字符串
     */
    @FormUrlEncoded
    @POST("upay/v2/precreate")
    Observable<String> preCreate(@Header("Authorization") String option, @FieldMap Map<String, String> reqField);

    /**
     * 撤销交易
     *
     * @param option   配置信息
     * @param reqField BODY参数
     * @return 结果字符串
     */
    @FormUrlEncoded
    @POST("upay/v2/revoke")
    Observable<String> revoke(@Header("Authorization") String option, @FieldMap Map<String, String> reqField);

    /**
     * 交易查询
     *
     * @param option   配置信息
     * @param reqField BODY参数
     * @return 结果字符串
     */
    @FormUrlEncoded
    @POST("upay/v2/query")
    Observable<String> query(@Header("Authorization") String option, @FieldMap Map<String, String> reqField);

    /**
     * 退款
     *
     * @param option   配置信息
     * @param reqField BODY参数
     * @return 结果字符串
     */
    @FormUrlEncoded
    @POST("upay/v2/refund")
    Observable<String> refund(@Header("Authorization") String option, @FieldMap Map<String, String> reqField);

    /**
     * 查询收钱吧配置
     *
     * @param reqField BODY参数
     * @return 结果字符串
     */
    @FormUrlEncoded
    @POST("api/store/querysqboption.do")
    Observable<String> update(@FieldMap Map<String, String> reqField);
}
