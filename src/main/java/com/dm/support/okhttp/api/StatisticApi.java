/*
 * Declares Retrofit endpoints for statistics reports. Each method form-encodes the given map as
 * POST fields and emits the server's paged QueryResponse as an RxJava Observable. The request is
 * sent only once that Observable is subscribed. Paths are relative, so they resolve against the
 * base URL of the Retrofit instance that builds this interface. The three constants let callers of
 * the generic statistic method reuse the same paths as the typed methods.
 */
package com.dm.support.okhttp.api;

import com.alibaba.fastjson.JSONObject;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.SecureLog;
import com.dm.mms.entity.statistics.CashierLogStatisticItem;
import com.dm.mms.entity.statistics.CustomerLogStatisticItem;
import com.dm.mms.entity.statistics.GoodStatisticItem;
import com.dm.mms.entity.statistics.SaleDeductItem;
import com.dm.mms.entity.statistics.ServiceCountStatisticItem;
import com.dm.mms.entity.statistics.ServiceStatisticItem;
import com.dm.mms.entity.statistics.StoreVipBusinessStatistic;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface StatisticApi {

	String CASHIER_LOG_STATISTIC = "api/excel/cashierallstat.do";
	String SERVICE_STATISTIC = "api/excel/servicestat.do";
	String CASHIER_LOG_DAILY = "api/excel/cashierstat.do";

	/**
	 * 通用统计: url is a path such as the ones above. Retrofit cannot return a type variable, so the
	 * items come back as JSON objects for the caller to convert to its item type.
	 */
	@FormUrlEncoded
	@POST
	Observable<QueryResponse<JSONObject>> statistic(@Url String url, @FieldMap Map<String, String> params);

	/**
	 * 1.收银统计总结
	 */
	@FormUrlEncoded
	@POST(CASHIER_LOG_STATISTIC)
	Observable<QueryResponse<CashierLogStatisticItem>> cashierLogStatistic(
			@FieldMap Map<String, String> params);

	/**
	 * 1.收银统计详细
	 */
	@FormUrlEncoded
	@POST(CASHIER_LOG_DAILY)
	Observable<QueryResponse<CashierLogStatisticItem>> cashierLogDetail(
			@FieldMap Map<String, String> params);

	/**
	 * 2.服务统计
	 */
	@FormUrlEncoded
	@POST(SERVICE_STATISTIC)
	Observable<QueryResponse<ServiceStatisticItem>> serviceStatistic(
			@FieldMap Map<String, String> params);

	/**
	 * 3.消费统计
	 */
	@FormUrlEncoded
	@POST("api/excel/servicecountstat.do")
	Observable<QueryResponse<ServiceCountStatisticItem>> serviceCountStatistic(
			@FieldMap Map<String, String> params);

	/**
	 * 4.客户日志统计
	 */
	@FormUrlEncoded
	@POST("api/excel/customerstat.do")
	Observable<QueryResponse<CustomerLogStatisticItem>> customerLogStatistic(
			@FieldMap Map<String, String> params);

	/**
	 * 4.客户日志详细
	 */
	@FormUrlEncoded
	@POST("api/excel/customerlog.do")
	Observable<QueryResponse<SecureLog>> customerLogDetail(@FieldMap Map<String, String> params);

	/**
	 * 5.售卖统计
	 */
	@FormUrlEncoded
	@POST("api/excel/salelog.do")
	Observable<QueryResponse<SaleDeductItem>> saleStatistic(@FieldMap Map<String, String> params);

	/**
	 * 6.商品统计
	 */
	@FormUrlEncoded
	@POST("api/excel/goodstat.do")
	Observable<QueryResponse<GoodStatisticItem>> goodStatistic(@FieldMap Map<String, String> params);

	/**
	 * Posts under api/query rather than api/excel, but returns the same paged QueryResponse shape
	 * as the report endpoints.
	 */
	@FormUrlEncoded
	@POST("api/query/querycustomerdatabystore.do")
	Observable<QueryResponse<StoreVipBusinessStatistic>> storeVipBusiness(
			@FieldMap Map<String, String> params);
}
