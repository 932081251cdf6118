package com.dm.support.okhttp.api;

import com.dm.bean.response.SMSDataResponse;
import com.dm.mms.entity.Consume;

import io.reactivex.Observable;
import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Bodies go out unconverted, with the caller's RequestBody content type. create emits through
 * Observable; update uses Single, which signals one result or an error.
 */
public interface ConsumeApi {

    /**
     * 保存新的消费数据
     *
     * @param consumeData 消费数据
     * @return {@link Observable}
     */
    @POST("api/consume/create.do")
    Observable<SMSDataResponse<Consume>> create(@Body RequestBody consumeData);

    /**
     * 更新消费数据
     *
     * @param updateData 携带的更新参数
     * @return {@link Single}
     */
    @POST("api/consume/updatev2.do")
    Single<SMSDataResponse<Consume>> update(@Body RequestBody updateData);
}
