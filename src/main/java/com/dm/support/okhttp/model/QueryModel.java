/*
 * Runs queries for sales, store actions, work-order actions, queue action logs and commission
 * statistics. The paged log queries share one pattern: the sort order is the inherited
 * dateDescending serialised with fastjson, and a PageApiCallback is wrapped in
 * QueryResponseApiCallback before it reaches execute. querySale is the exception: it goes through
 * RetrofitUtils and RxJava directly, subscribing on the io scheduler and delivering on the Android
 * main thread.
 */
package com.dm.support.okhttp.model;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.query.commission.CommissionStatistic;
import com.dm.mmc.query.storeaction.entity.QueueActionLogEntity;
import com.dm.mmc.query.storeaction.entity.StoreActionEntity;
import com.dm.mmc.query.storeaction.entity.WorkOrderActionLog;
import com.dm.mms.entity.RecommendDeductLogItem;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.QueryApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;
import com.dm.support.okhttp.inter.PageApiCallback;
import com.dm.support.okhttp.inter.QueryResponseApiCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class QueryModel extends AbstractNetModel<QueryApi> {

    protected QueryModel() {
    }

    /**
     * Adds the criteria to the map from getApiQueryParam and hands the callback the bare item list
     * rather than the QueryResponse. An empty or null list is reported as syncFailed with a fixed
     * message, and the response code is not inspected. callback is dereferenced without a null
     * check.
     */
    public void querySale(String criteria, final ApiCallback<List<RecommendDeductLogItem>> callback) {
        Map<String, String> map = getApiQueryParam();
        map.put("criteria", criteria);
        RetrofitUtils.get(QueryApi.class)
                .saleQuery(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<RecommendDeductLogItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<RecommendDeductLogItem> response) {
                        if (Fusion.isEmpty(response.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(response.getItems());
                        }
                    }
                });
    }

    public void queryStoreActions(String criteria, int pageIndex,
                                  PageApiCallback<? super StoreActionEntity> callback) {
        resetApiInstance();
        execute(apiInstance
                        .queryStoreActions(paramsBuilder.resetDefault()
                                .put("criteria", criteria)
                                .put("page", pageIndex)
                                .put("order", com.alibaba.fastjson.JSON.toJSONString(dateDescending))
                                .toRequestBody()),
                new QueryResponseApiCallback<>(callback));
    }

    /**
     * Sends began and ended as given, with xls set to false. Unlike the log queries, it starts
     * from resetPageDefault and passes the callback to execute unwrapped.
     */
    public void statisticCommission(long began, long ended,
                                    ApiCallback<QueryResponse<CommissionStatistic>> callback) {
        resetApiInstance();
        execute(apiInstance.statisticCommission(paramsBuilder
                .resetPageDefault()
                .put("xls", false)
                .put("start", began).put("end", ended).toRequestBody()), callback);
    }

    public void queryWorkOrderActions(String criteria, int pageIndex,
                                      PageApiCallback<? super WorkOrderActionLog> callback) {
        resetApiInstance();
        execute(apiInstance
                        .queryWorkOrderActions(paramsBuilder.resetDefault()
                                .put("criteria", criteria)
                                .put("page", pageIndex)
                                .put("order",
                                        com.alibaba.fastjson.JSON.toJSONString(dateDescending))
                                .toRequestBody()),
                new QueryResponseApiCallback<>(callback));
    }

    /**
     * Unlike the other log queries, criteria, page and order are passed as separate API arguments
     * rather than through paramsBuilder.
     */
    public void queryQueueActionLogs(String criteria, int pageIndex,
                                     PageApiCallback<? super QueueActionLogEntity> callback) {
        resetApiInstance();
        execute(apiInstance.queryQueueActionLog(criteria, pageIndex,
                JSON.toJSONString(dateDescending)),
                new QueryResponseApiCallback<>(callback));
    }
}
