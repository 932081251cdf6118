/*
 * Fetches store statistics from the server and hands them to an ApiCallback on the Android main
 * thread. Each method follows the same path: it takes a parameter map from the ApiModel base, adds
 * the time range or other filters as strings, calls the matching StatisticApi endpoint through
 * RetrofitUtils, runs the request on the RxJava IO scheduler and observes the result on the main
 * thread. Most methods start from getApiQueryParam; the two customer-log methods start from
 * getApiDefaultParam. The list methods report syncFailed with a constant no-data message when
 * Fusion.isEmpty flags the items, so syncSuccess only ever gets a list it does not flag.
 * customerLogDetail differs: it passes the whole QueryResponse, page data included, with no check.
 */
package com.dm.support.okhttp.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.support.Fusion;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.SecureLog;
import com.dm.mms.entity.statistics.CashierLogStatisticItem;
import com.dm.mms.entity.statistics.CustomerLogStatisticItem;
import com.dm.mms.entity.statistics.GoodStatisticItem;
import com.dm.mms.entity.statistics.SaleDeductItem;
import com.dm.mms.entity.statistics.ServiceCountStatisticItem;
import com.dm.mms.entity.statistics.ServiceStatisticItem;
import com.dm.mms.entity.statistics.StoreVipBusinessStatistic;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.StatisticApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

/**
 * The protected constructor keeps callers outside this package and its subclasses on getInstance.
 * The context handed to every observer is the field inherited from ApiModel.
 */
public class StatisticModel extends ApiModel {

    protected StatisticModel() {
    }

    /**
     * get() gives a StatisticModel because Builder is keyed by StatisticModel.class.
     */
    public static StatisticModel getInstance(Context context) {
        return Builder.getInstance(StatisticModel.class).context(context).get();
    }

    /**
     * Sends page as the literal "-1" alongside start and end; for example start=1000 and end=2000
     * go out as "1000" and "2000". The observer is built with context only and is not handed
     * callback, so callback hears from this method only through onNext.
     */
    public void storeVipStatistic(long start, long end, final ApiCallback<List<StoreVipBusinessStatistic>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        paramMap.put("page", "-1");
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        // subscribeOn moves the network call onto the IO scheduler and observeOn delivers onNext
        // on the main thread, so the callback may touch views directly. The same chain is used by
        // every method below.
        RetrofitUtils.get(StatisticApi.class).storeVipBusiness(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<StoreVipBusinessStatistic>>(context) {
                    @Override
                    public void onNext(QueryResponse<StoreVipBusinessStatistic> responseMessage) {
                        // An empty item list is reported as failure rather than as an empty
                        // success.
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据！");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    /**
     * Paged query where page and style come from the caller, with style sent under the key
     * storeType. The base map comes from getApiDefaultParam instead of getApiQueryParam.
     */
    public void customerLogDetail(long start, long end, int style, int page, final ApiCallback<QueryResponse<SecureLog>> callback) {
        Map<String, String> paramMap = getApiDefaultParam();
        paramMap.put("page", String.valueOf(page));
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        paramMap.put("storeType", String.valueOf(style));
        RetrofitUtils.get(StatisticApi.class).customerLogDetail(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<SecureLog>>(context) {
                    @Override
                    public void onNext(QueryResponse<SecureLog> responseMessage) {
                        // No emptiness check here: an empty page still reaches syncSuccess, so the
                        // caller must handle zero items and decide when paging stops.
                        callback.syncSuccess(responseMessage);
                    }
                });
    }

    /**
     * A plain range query built on getApiDefaultParam, with no page key, unlike storeVipStatistic.
     */
    public void customerLogStatistic(long start, long end, final ApiCallback<List<CustomerLogStatisticItem>> callback) {
        Map<String, String> paramMap = getApiDefaultParam();
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        RetrofitUtils.get(StatisticApi.class).customerLogStatistic(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<CustomerLogStatisticItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<CustomerLogStatisticItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    /**
     * month and the start/end pair are alternatives. A null or empty month sends start and end;
     * any other month sends only month, and both times are ignored. For example, month=null with
     * start=10 and end=20 sends start="10" and end="20" and no month key.
     */
    public void cashierLogStatistic(long start, long end, String month, final ApiCallback<List<CashierLogStatisticItem>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        if (TextUtils.isEmpty(month)) {
            paramMap.put("start", String.valueOf(start));
            paramMap.put("end", String.valueOf(end));
        } else {
            paramMap.put("month", month);
        }
        RetrofitUtils.get(StatisticApi.class).cashierLogStatistic(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<CashierLogStatisticItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<CashierLogStatisticItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    /**
     * Sends a plain start/end range to the cashierLogDetail endpoint and returns the same item
     * type as cashierLogStatistic, but it has no month option.
     */
    public void cashierLogDetail(long start, long end, final ApiCallback<List<CashierLogStatisticItem>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        RetrofitUtils.get(StatisticApi.class).cashierLogDetail(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<CashierLogStatisticItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<CashierLogStatisticItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    /**
     * serviceStatistic, saleStatistic, goodStatistic and serviceCountStatistic share this exact
     * shape. They differ only in endpoint and item type, and none sends a page key.
     */
    public void serviceStatistic(long start, long end, final ApiCallback<List<ServiceStatisticItem>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        RetrofitUtils.get(StatisticApi.class).serviceStatistic(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<ServiceStatisticItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<ServiceStatisticItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    public void saleStatistic(long start, long end, final ApiCallback<List<SaleDeductItem>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        RetrofitUtils.get(StatisticApi.class).saleStatistic(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<SaleDeductItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<SaleDeductItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    public void goodStatistic(long start, long end, final ApiCallback<List<GoodStatisticItem>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        RetrofitUtils.get(StatisticApi.class).goodStatistic(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<GoodStatisticItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<GoodStatisticItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    public void serviceCountStatistic(long start, long end, final ApiCallback<List<ServiceCountStatisticItem>> callback) {
        Map<String, String> paramMap = getApiQueryParam();
        paramMap.put("start", String.valueOf(start));
        paramMap.put("end", String.valueOf(end));
        RetrofitUtils.get(StatisticApi.class).serviceCountStatistic(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<ServiceCountStatisticItem>>(context) {
                    @Override
                    public void onNext(QueryResponse<ServiceCountStatisticItem> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            callback.syncSuccess(responseMessage.getItems());
                        }
                    }
                });
    }

    /**
     * This is a generic form of the fixed endpoints above. url selects the endpoint and the items are
     * converted to tClass here. The month rule is the same as in cashierLogStatistic: a non-empty
     * month replaces start and end.
     */
    public <T extends BeanListItem> void statistic(String url, long start, long end, String month,
                                                   Class<T> tClass, final ApiCallback<List<T>> callback) {
        // Builds the same month-or-range map as cashierLogStatistic; keep the two in step if that
        // rule changes.
        Map<String, String> paramMap = getApiQueryParam();
        if (TextUtils.isEmpty(month)) {
            paramMap.put("start", String.valueOf(start));
            paramMap.put("end", String.valueOf(end));
        } else {
            paramMap.put("month", month);
        }
        RetrofitUtils.get(StatisticApi.class).statistic(url, paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<JSONObject>>(context, callback) {
                    @Override
                    public void onNext(QueryResponse<JSONObject> responseMessage) {
                        if (Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncFailed("没有查询到数据");
                        } else {
                            // Items arrive as generic JSONObject values. Serialising them back to
                            // a JSON string and parsing that as an array of tClass turns each one
                            // into a T. Values carry over only where response keys match tClass
                            // properties.
                            callback.syncSuccess(JSON.parseArray(JSON.toJSONString(responseMessage.getItems()), tClass));
                        }
                    }
                });
    }
}
