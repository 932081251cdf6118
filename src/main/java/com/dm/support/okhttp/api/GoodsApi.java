package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * updateSellLog always adds cash=1 to the URL; callers cannot change it. Both goods list queries
 * post the caller's form map (token, store id, page) and differ only in path.
 */
public interface GoodsApi {
    /**
     * 删除售出记录
     */
    @FormUrlEncoded
    @POST("api/expense/deletesell.do")
    Single<ApiResponse> deleteSellLog(@Field("id") int sellLogId);

    /**
     * 更新商品售出
     *
     * @param sellLogId 售出的记录ID
     * @return Single
     */
    @FormUrlEncoded
    @POST("api/expense/updatesell.do?cash=1")
    Single<DataResponse<Supply>> updateSellLog(
            @Field("id") int sellLogId,
            @Field("expense") String updateData
    );

    /**
     * 售出记录查询
     */
    @FormUrlEncoded
    @POST("api/expense/queryselllist.do")
    Single<QueryResponse<Supply>> listSellLog(
            @Field("page") int page,
            @Field("order") String order,
            @Field("criteria") String criteria
    );

    /**
     * 查询售出商品信息
     *
     * @param sellLogId 售出的记录ID
     * @return Single
     */
    @FormUrlEncoded
    @POST("api/expense/query.do")
    Single<DataResponse<Supply>> querySellLog(@Field("id") int sellLogId);

    /**
     * 商品信息查询
     *
     * @return QueryResponse
     */
    @FormUrlEncoded
    @POST("api/good/querylist.do")
    Observable<QueryResponse<SupplyGood>> queryList(@FieldMap Map<String, String> queryParams);

    /**
     * 全部商品信息查询
     *
     * @return QueryResponse
     */
    @FormUrlEncoded
    @POST("api/good/querylistall.do")
    Observable<QueryResponse<SupplyGood>> queryListAll(@FieldMap Map<String, String> queryParams);

    /**
     * 商品顾客售出记录
     *
     * @param queryParams 查询的参数
     * @return 销售顾客记录
     */
    @FormUrlEncoded
    @POST("api/expense/querystatus.do")
    Observable<QueryResponse<SupplyExpense>> queryStatus(@FieldMap Map<String, String> queryParams);
}
