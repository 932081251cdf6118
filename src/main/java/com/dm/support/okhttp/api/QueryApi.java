/*
 * Report queries: commission statistics, WeChat recharge logs and their total, referral sales,
 * staff action logs, work-order logs and queue logs. Most calls take a JSON body the caller
 * builds. saleQuery sends a form map, and queryQueueActionLog sends three named form fields.
 * sumWechatCustomerLog returns the raw reply as a String, so the caller has to pull out the total
 * itself; the other calls decode into a QueryResponse of an entity type.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.QueryResponse;
import com.dm.mmc.query.commission.CommissionStatistic;
import com.dm.mmc.query.storeaction.entity.QueueActionLogEntity;
import com.dm.mmc.query.storeaction.entity.StoreActionEntity;
import com.dm.mmc.query.storeaction.entity.WorkOrderActionLog;
import com.dm.mms.entity.RecommendDeductLogItem;
import com.dm.mms.entity.WechatCustomerLog;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * listWechatCustomerLog and sumWechatCustomerLog take the same kind of query parameters, one
 * returning a page of logs and the other the money total. queryQueueActionLog sends criteria, page
 * and order as form fields. Retrofit leaves out a null criteria or order instead of sending an
 * empty value. Single and Observable are mixed here, so callers have to handle each return type to
 * match.
 */
public interface QueryApi {

    /**
     * @param queryParams 查询参数
     * @return Single<QueryResponse < CommissionStatistic>>
     */
    @POST("api/audit2/queryemployeerecommendcardaudit.do")
    Single<QueryResponse<CommissionStatistic>> statisticCommission(@Body RequestBody queryParams);

    /**
     * 得到微信充值顾客信息
     *
     * @param wechatCustomerQueryParams 微信充值顾客查询参数
     * @return 微信充值顾客信息
     */
    @POST("api/wxhpayorder/querylist.do")
    Observable<QueryResponse<WechatCustomerLog>> listWechatCustomerLog(@Body RequestBody wechatCustomerQueryParams);

    /**
     * 获取微信充值金额总和
     *
     * @param wechatCustomerQueryParams 微信充值顾客查询参数
     * @return 微信充值金额总和(data)
     */
    @POST("api/wxhpayorder/summoney.do")
    Observable<String> sumWechatCustomerLog(@Body RequestBody wechatCustomerQueryParams);

    /**
     * 拉新查询列表信息。
     *
     * @param queryParams 查询参数
     * @return Observable<QueryResponse<RecommendDeductLogItem>>
     */
    @FormUrlEncoded
    @POST("api/knsale/querylist.do")
    Observable<QueryResponse<RecommendDeductLogItem>> saleQuery(@FieldMap Map<String, String> queryParams);


    /**
     * 查询员工操作记录。
     *
     * @param queryParams 查询参数
     * @return Observable<QueryResponse<StoreActionEntity>>
     */
    @POST("api/actionlog/querylist.do")
    Observable<QueryResponse<StoreActionEntity>> queryStoreActions(@Body RequestBody queryParams);

    /**
     * 工单操作日志
     *
     * @param queryParams 查询参数
     * @return Single<QueryResponse<WorkOrderActionLog>>
     */
    @POST("api/actionlog/queryworkorderloglist.do")
    Single<QueryResponse<WorkOrderActionLog>> queryWorkOrderActions(@Body RequestBody queryParams);

    /**
     * 服务排队日志查询
     *
     * @param criteria 查询内容
     * @param page     查询页码
     * @param order    排顺
     * @return Single<QueryResponse < QueueActionLogEntity>>
     */
    @FormUrlEncoded
    @POST("api/queue2/querylog.do")
    Single<QueryResponse<QueueActionLogEntity>> queryQueueActionLog(
            @Field("criteria") String criteria,
            @Field("page") int page,
            @Field("order") String order);
}
