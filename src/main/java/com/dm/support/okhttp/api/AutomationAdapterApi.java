/*
 * Talks to a separate adapter host. uploadInfo and queryInfo form-post a map the caller builds,
 * and queryVersion reads an integer version. uploadInfo hands back the raw reply as a String, so
 * it needs a converter that can produce strings.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.DataResponse;
import com.dm.support.automation.AutomationTaskResponse;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * 获取任务信息接口。
 */
public interface AutomationAdapterApi {
    /**
     * The relative paths below resolve against this base. The trailing slash keeps the adapter/
     * segment from replacing the last path segment.
     */
    String adapter_domain_url = "http://adapter.vendor.example/";

    /**
     * 上传本地信息。
     */
    @FormUrlEncoded
    @POST("adapter/uploadinfo.do")
    Observable<String> uploadInfo(@FieldMap Map<String, String> fields);

    /**
     * 查询新信息。
     */
    @FormUrlEncoded
    @POST("adapter/queryinfo.do")
    Observable<AutomationTaskResponse> queryInfo(@FieldMap Map<String, String> fields);

    /**
     * 查询最新版本。
     */
    @GET("adapter/queryversion.do")
    Observable<DataResponse<Integer>> queryVersion();
}
