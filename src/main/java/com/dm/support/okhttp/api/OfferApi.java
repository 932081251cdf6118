package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.discount.entity.DiscountActivityEntity;

import io.reactivex.Observable;
import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Every call sends a caller-built RequestBody unchanged, so names like showDisable or offerId only
 * describe its content; nothing here encodes them. delete and enable are separate endpoints.
 * batchEnable covers many offers at once and is the only Single.
 */
public interface OfferApi {
    /**
     * 活动列表信息查询
     *
     * @param showDisable 根据此参数查询列表中的数据（可用或禁用）
     * @return QueryResponse
     */
    @POST("api/offer/querylist.do")
    Observable<QueryResponse<DiscountActivityEntity>> queryList(@Body RequestBody showDisable);

    /**
     * 批量使用与未使用活动指令
     *
     * @param enableData 禁用或启用的活动信息
     * @return ApiResponse
     */
    @POST("api/offer/batchenable.do")
    Single<ApiResponse> batchEnable(@Body RequestBody enableData);

    /**
     * 查询折扣活动详情
     *
     * @param offerId 活动ID
     * @return DataResponse
     */
    @POST("api/offer/query.do")
    Observable<DataResponse<DiscountActivityEntity>> query(@Body RequestBody offerId);

    /**
     * 更新折扣活动信息
     *
     * @param offerDetail 更新内容
     * @return ApiResponse
     */
    @POST("api/offer/update.do")
    Observable<ApiResponse> update(@Body RequestBody offerDetail);

    /**
     * 创建新的折扣活动
     *
     * @param offerDetail 新的折扣活动内容
     * @return DataResponse
     */
    @POST("api/offer/create.do")
    Observable<DataResponse<DiscountActivityEntity>> create(@Body RequestBody offerDetail);

    /**
     * 禁用指定ID的折扣活动
     *
     * @param offerId 需要禁用的折扣活动ID
     * @return ApiResponse
     */
    @POST("api/offer/delete.do")
    Observable<ApiResponse> delete(@Body RequestBody offerId);

    /**
     * 启用指定ID的折扣活动
     *
     * @param offerId 需要启用的折扣活动ID
     * @return ApiResponse
     */
    @POST("api/offer/enable.do")
    Observable<ApiResponse> enable(@Body RequestBody offerId);

}
