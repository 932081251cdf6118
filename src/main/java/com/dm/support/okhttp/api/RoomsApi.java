/*
 * Lists rooms through a single form post.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Room;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RoomsApi {

    /**
     * Every form field comes from the caller's map, and Retrofit throws on a null key or value.
     */
    @FormUrlEncoded
    @POST("api/room/querylist.do")
    Observable<QueryResponse<Room>> queryList(@FieldMap Map<String, String> queryParams);
}
