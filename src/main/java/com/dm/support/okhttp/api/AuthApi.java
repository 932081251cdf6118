/*
 * Declares Retrofit calls for account actions: changing the login phone, asking for an SMS
 * verification code, resetting the password and posting to the setemergency endpoint. Each call
 * returns a Single that emits one ApiResponse or fails.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthApi {
    /**
     * The body goes out exactly as given, so the caller sets its content type and encoding.
     */
    @POST("api/auth/changePhone.do")
    Single<ApiResponse> changeLoginPhone(@Body RequestBody entity);

    @POST("api/sms/verifycode.do")
    Single<ApiResponse> requestVerifyCode(@Body RequestBody Phone);

    /**
     * Unlike the other calls, which take a ready-made body, this one sends seven separate form
     * fields. Retrofit leaves out any field whose value is null.
     */
    @FormUrlEncoded
    @POST("api/auth/reset.do")
    Single<ApiResponse> resetPassword(
            @Field("login") String phone,
            @Field("password") String password,
            @Field("code") String code,
            @Field("mac") String mac,
            @Field("imei") String imei,
            @Field("model") String model,
            @Field("api") String api
    );

    @POST("api/auth/setemergency.do")
    Single<ApiResponse> setEmergency(@Body RequestBody data);
}
