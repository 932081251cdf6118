/*
 * Declares a Retrofit form POST to api/cleadata/{path}.do, with the path chosen by the caller,
 * sending token, store id and code and returning the ApiResponse as an RxJava Single.
 */
package com.dm.mmc.boss;

import com.dm.bean.response.ApiResponse;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ClearDataApi {

    @POST("api/cleadata/{path}.do")
    @FormUrlEncoded
    Single<ApiResponse> deleteData(@Path("path") String url,
                                   @Field("token") String token,
                                   @Field("storeid") int storeId,
                                   @Field("code") String code);

}
