/*
 * Reads and writes the commission entries attached to a charge record through CommissionApi. Each
 * method builds a string parameter map, runs the call on the io scheduler and hands the result to
 * the caller's callback on the Android main thread. Results are forwarded as received, without a
 * response-code check.
 */
package com.dm.support.okhttp.model;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.log.charge.ChargeCommissionItem;
import com.dm.mms.entity.Commission;
import com.dm.support.CriteriaUtil;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.CommissionApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class CommissionModel extends ApiModel {
    private static final String field_secure_id = "secureId";
    private static final String field_recharge_id = "rechargeId";
    private static final String field_data = "data";
    /**
     * Fixed order string that sorts query results on the cdate field; it is sent unchanged with
     * every commission query.
     */
    private static final String order_create_time_desc = "{\"direction\":1,\"field\":\"cdate\"}";

    protected CommissionModel() {
    }

    public void queryCommissionByChargeLogId(int secureId, ApiCallback<QueryResponse<Commission>> callback) {
        Map<String, String> requestParam = getApiQueryParam();
        requestParam.put("order", order_create_time_desc);
        // The caller's id filters on the secureId field through CriteriaUtil.eq, added on top of
        // the paging and query defaults from getApiQueryParam.
        requestParam.put("criteria", CriteriaUtil.eq(field_secure_id, secureId));
        RetrofitUtils.get(CommissionApi.class)
                .queryCommissionList(requestParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<Commission>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<Commission> response) {
                        callback.syncSuccess(response);
                    }
                });
    }

    public void updateChargeCommission(int secureId, List<ChargeCommissionItem> data, ApiCallback<ApiResponse> callback) {
        Map<String, String> requestParam = getApiDefaultParam();
        // The same id is sent under rechargeId here, while the query filters on it as secureId.
        requestParam.put(field_recharge_id, String.valueOf(secureId));
        // An empty list is sent as the literal [] so the data field always holds a JSON array;
        // otherwise fastjson serializes the items, so two items become a two-element array.
        if (Fusion.isEmpty(data)) {
            requestParam.put(field_data, "[]");
        } else {
            requestParam.put(field_data, JSON.toJSONString(data));
        }
        RetrofitUtils.get(CommissionApi.class)
                .updateRecharge(requestParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
                    @Override
                    public void onNext(ApiResponse response) {
                        callback.syncSuccess(response);
                    }
                });
    }

}
