/*
 * Wraps the customer-grade endpoints of GradeApi: listing grades, reading a grade's service and
 * goods prices, and creating or updating a grade. Each request runs on the RxJava io scheduler and
 * delivers to the main thread through an ApiModelObserver, whose onNext turns the response into a
 * callback call. The three query methods share one rule: a non-empty item list is success, code
 * 9003 is success with an empty list, and anything else is a failure carrying the server's result
 * text when it has one. syncNoVipGradePrice chains all three queries in order and fills MemCache
 * and PreferenceCache from their results.
 */
package com.dm.support.okhttp.model;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.GradeApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GradeModel extends ApiModel {

    /**
     * Form keys written by buildParams, create and update; the Java names differ from the keys
     * sent, e.g. field_count_info is sent as once_infos and field_field carries the term type.
     */
    private static final String field_name = "name";
    private static final String field_type = "cardtype";
    private static final String field_recharge = "rechargeable";
    private static final String field_point_able = "pointable";
    private static final String field_fee = "fee";
    private static final String field_count_info = "once_infos";
    private static final String field_repeat_buy = "onceCardRepeatBuy";
    private static final String field_commission = "onceCardCommission";
    private static final String field_term = "term";
    private static final String field_field = "field";
    private static final String field_prices = "price";
    private static final String field_points = "points";

    protected GradeModel() {
    }

    /**
     * Fetches all grades with the standard query parameters; a non-empty result is written to
     * PreferenceCache before the callback sees it.
     */
    public void queryGradeList(ApiCallback<List<CustomerGrade>> callback) {
        RetrofitUtils.get(GradeApi.class).queryGradeList(getApiQueryParam()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<CustomerGrade>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<CustomerGrade> response) {
                        if (!Fusion.isEmpty(response.getItems())) {
                            PreferenceCache.saveCustomerGradeList(response.getItems());
                            callback.syncSuccess(response.getItems());
                        } else {
                            // An empty item list with code 9003 is reported as success with a new
                            // empty list, and the cache is left untouched in that case.
                            if (response.getCode() == 9003) {
                                callback.syncSuccess(new ArrayList<>());
                            } else if(!Fusion.isEmpty(response.getResult())) {
                                callback.syncFailed(response.getResult());
                            }else {
                                callback.syncFailed();
                            }
                        }
                    }
                });
    }

    /**
     * 根据客户级别查询费用设置
     * @param callback
     */
    public void queryServicePriceByGradeId(int gradeId, ApiCallback<List<ServicePrice>> callback) {
        // Adds the grade id to the query parameters; unlike queryGradeList, the returned prices
        // are not cached here, which syncNoVipGradePrice does itself.
        Map<String, String> params = getApiQueryParam();
        params.put("id",String.valueOf(gradeId));
        RetrofitUtils.get(GradeApi.class).queryServicePrice(params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<ServicePrice>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<ServicePrice> response) {
                        if (!Fusion.isEmpty(response.getItems())) {
                            callback.syncSuccess(response.getItems());
                        } else {
                            if (response.getCode() == 9003) {
                                callback.syncSuccess(new ArrayList<>());
                            } else if(!Fusion.isEmpty(response.getResult())) {
                                callback.syncFailed(response.getResult());
                            }else {
                                callback.syncFailed();
                            }
                        }
                    }
                });
    }

    /**
     * 根据客户级别查询商品费用设置
     * @param callback
     */
    public void queryGoodsPriceByGrade(int gradeId,ApiCallback<List<SupplyGoodPrice>> callback) {
        // Same request and result handling as queryServicePriceByGradeId, against the goods price
        // endpoint; results are not cached here.
        Map<String, String> params = getApiQueryParam();
        params.put("id",String.valueOf(gradeId));
        RetrofitUtils.get(GradeApi.class).queryGoodsPrice(params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<SupplyGoodPrice>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<SupplyGoodPrice> response) {
                        if (!Fusion.isEmpty(response.getItems())) {
                            callback.syncSuccess(response.getItems());
                        } else {
                            if (response.getCode() == 9003) {
                                callback.syncSuccess(new ArrayList<>());
                            } else if(!Fusion.isEmpty(response.getResult())) {
                                callback.syncFailed(response.getResult());
                            }else {
                                callback.syncFailed();
                            }
                        }
                    }
                });
    }

    /**
     * Loads the prices of the grade whose readonly flag is 1 in three steps: grade list, then its
     * service prices, then its goods prices, each started from the previous step's success
     * callback. The caller's callback only ever receives the no-argument syncSuccess() or
     * syncFailed(); it never gets an Integer value from this method.
     */
    public void syncNoVipGradePrice(ApiCallback<Integer> callback) {
        queryGradeList(new ApiCallback<List<CustomerGrade>>() {
            @Override
            public void syncSuccess() {
                // A no-argument success from the grade query is passed straight through without
                // querying any prices.
                callback.syncSuccess();
            }

            @Override
            public void syncSuccess(List<CustomerGrade> result) {
                // Picks the first grade whose readonly flag is 1; if none matches, gradeId stays 0
                // and both price queries below are sent with id 0.
                int gradeId = 0;
                for (CustomerGrade grade : result) {
                    if (grade.getReadonly() == 1) {
                        gradeId = grade.getId();
                        break;
                    }
                }
                // gradeId is reassigned in the loop, so it is not effectively final; this copy is
                // what the nested anonymous callbacks capture.
                int finalGradeId = gradeId;
                queryServicePriceByGradeId(gradeId, new ApiCallback<List<ServicePrice>>() {
                    @Override
                    public void syncSuccess(List<ServicePrice> result) {
                        // Service prices go both to MemCache and to PreferenceCache under the
                        // grade id, e.g. grade 3 gives saveServicePrices(3, list); goods prices
                        // below are kept only in MemCache.
                        MemCache.noVipServicePrice = result;
                        PreferenceCache.saveServicePrices(finalGradeId, result);
                        // The goods query starts only after service prices arrived as a list, so
                        // any other outcome of the service query leaves MemCache.noVipGoodsPrice
                        // unchanged.
                        queryGoodsPriceByGrade(finalGradeId, new ApiCallback<List<SupplyGoodPrice>>() {
                            @Override
                            public void syncSuccess(List<SupplyGoodPrice> result) {
                                MemCache.noVipGoodsPrice = result;
                                dismiss();
                                callback.syncSuccess();
                            }

                            @Override
                            public void syncSuccess() {
                                dismiss();
                                callback.syncSuccess();
                            }

                            // A failed or errored goods query still reports syncSuccess() to the
                            // caller, so the sync finishes with whatever service prices were
                            // stored.
                            @Override
                            public void syncFailed(String errInfo) {
                                dismiss();
                                callback.syncSuccess();
                            }

                            @Override
                            public void syncFailed() {
                                dismiss();
                                callback.syncSuccess();
                            }

                            @Override
                            public void syncError(Throwable e) {
                                dismiss();
                                callback.syncSuccess();
                            }
                        });
                    }

                    @Override
                    public void syncSuccess() {
                        dismiss();
                        callback.syncSuccess();
                    }

                    // Failures of the service price query are likewise reported as success, and in
                    // that case the goods query is never sent.
                    @Override
                    public void syncFailed(String errInfo) {
                        dismiss();
                        callback.syncSuccess();
                    }

                    @Override
                    public void syncFailed() {
                        dismiss();
                        callback.syncSuccess();
                    }

                    @Override
                    public void syncError(Throwable e) {
                        dismiss();
                        callback.syncSuccess();
                    }
                });
            }

            // Only a failure to load the grade list reaches the caller as syncFailed(); the error
            // text and throwable are not passed on.
            @Override
            public void syncFailed(String errInfo) {
                callback.syncFailed();
            }

            @Override
            public void syncFailed() {
                callback.syncFailed();
            }

            @Override
            public void syncError(Throwable e) {
                callback.syncFailed();
            }
        });
    }

    /**
     * 新建客户级别
     * @param grade
     * @param prices
     * @param callback
     */
    public void create(CustomerGrade grade, Map<Integer, Float> prices, Map<Integer, Integer> points,ApiCallback<DataResponse<CustomerGrade>> callback) {
        // Create and update build the same body: token parameters, the grade fields from
        // buildParams, then prices and points serialized to JSON text by fastjson; the two differ
        // only in the GradeApi endpoint.
        Map<String, String> params = getApiTokenParam();
        buildParams(grade, params);
        params.put(field_prices, JSON.toJSONString(prices));
        params.put(field_points, JSON.toJSONString(points));
        RetrofitUtils.get(GradeApi.class).create(parseRequestBody(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<CustomerGrade>>(context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<CustomerGrade> response) {
                        // onNext passes the DataResponse on without checking its code, unlike the
                        // query methods above.
                        callback.syncSuccess(response);
                    }
                });
    }

    /**
     * 更新客户级别
     * @param grade
     * @param prices
     * @param callback
     */
    public void update(CustomerGrade grade, Map<Integer, Float> prices,Map<Integer, Integer> points, ApiCallback<DataResponse<CustomerGrade>> callback) {
        // Same body as create; buildParams adds the id here whenever grade.getId() is non-zero.
        Map<String, String> params = getApiTokenParam();
        buildParams(grade, params);
        params.put(field_prices, JSON.toJSONString(prices));
        params.put(field_points, JSON.toJSONString(points));
        RetrofitUtils.get(GradeApi.class).update(parseRequestBody(params)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<CustomerGrade>>(context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<CustomerGrade> response) {
                        callback.syncSuccess(response);
                    }
                });
    }

    /**
     * 拼装数据
     * @param grade
     * @param params
     */
    private void buildParams(CustomerGrade grade, Map<String, String> params) {
        // The id key is only sent for a non-zero id, e.g. 12 gives id=12, while a grade with id 0
        // sends no id.
        if(grade.getId() != 0){
            params.put("id",String.valueOf(grade.getId()));
        }
        params.put(field_name, grade.getName());
        // getCardType() and getTermType() must be non-null, since name() is called on both.
        params.put(field_type, grade.getCardType().name());
        params.put(field_recharge, String.valueOf(grade.getRechargeable()));
        params.put(field_point_able, String.valueOf(grade.getPointable()));
        params.put(field_fee, MMCUtil.getFloatToStr(grade.getFee()));
        // Once-card settings (repeat buy, commission, once_infos) are only sent for
        // CardType.ONCE_CARD; other card types omit these keys.
        if (grade.getCardType() == CardType.ONCE_CARD) {
            params.put(field_repeat_buy, String.valueOf(grade.getOnceCardRepeatBuy()));
            params.put(field_commission, String.valueOf(grade.getOnceCardCommission()));
            params.put(field_count_info, grade.getOnceCardInfos());
        }
        if(!Fusion.isEmpty(grade.getRemark())){
            params.put("remark", grade.getRemark());
        }
        params.put(field_field, grade.getTermType().name());
        // A FOREVER term always sends term=0 whatever getTerm() holds; any other term type sends
        // getTerm(), e.g. 12 gives term=12.
        if (grade.getTermType() == CustomerTerm.FOREVER) {
            params.put(field_term,"0");
        } else {
            params.put(field_term,String.valueOf(grade.getTerm()));
        }
    }

}
