/*
 * Asks the server to send SMS notices for consumption, goods sales and recharges. Each request
 * form-posts a map the caller builds. The consume and expense calls return an SMSDataResponse of
 * Consume, while rechargeSms returns one of SecureLog.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.SMSDataResponse;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.SecureLog;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * consumeSms and consumeSmsV2 take the same map type and differ only in path, so the caller picks
 * the version. expenseSms also decodes into Consume, even though it covers goods sales.
 */
public interface NotificationApi {
    /**
     * 发送消费的通知
     */
    @FormUrlEncoded
    @POST("api/consume/sendsms.do")
    Observable<SMSDataResponse<Consume>> consumeSms(@FieldMap Map<String, String> consumeData);

    /**
     * 发送消费的通知
     */
    @FormUrlEncoded
    @POST("api/consume/sendsmsv2.do")
    Observable<SMSDataResponse<Consume>> consumeSmsV2(@FieldMap Map<String, String> consumeData);

    /**
     * 发送商品销售的通知
     */
    @FormUrlEncoded
    @POST("api/expense/sendsms.do")
    Observable<SMSDataResponse<Consume>> expenseSms(@FieldMap Map<String, String> expenseLog);

    /**
     * 发送充值的通知
     */
    @FormUrlEncoded
    @POST("api/customer/chargesmsv2.do")
    Observable<SMSDataResponse<SecureLog>> rechargeSms(@FieldMap Map<String, String> secureData);
}
