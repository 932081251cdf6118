/*
 * Queries MpOrder lists through MpOrderApi, adding optional filters to the standard query
 * parameters and reporting results on the main thread; queryTodoOrderList is a preset call of
 * queryList.
 */
package com.dm.support.okhttp.model;

import com.elvator.support.Fusion;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.MpOrder;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.MpOrderApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class MpOrderModel extends ApiModel {
    protected MpOrderModel() {
    }

    /**
     * Sentinels leave a filter out: page -1, a start or end of 0 or less, and an empty status each
     * omit their key. Unlike the grade queries, an empty item list is always reported as a
     * failure, with the server's result text when it has one.
     */
    public void queryList(int page, long start, long end, String status, ApiCallback<List<MpOrder>> callback) {
        Map<String, String> params = getApiQueryParam();
        if (!Fusion.isEmpty(status)) {
            params.put("status", status);
        }
        if (page != -1) {
            params.put("page", String.valueOf(page));
        }
        if (start > 0) {
            params.put("start", String.valueOf(start));
        }
        if (end > 0) {
            params.put("end", String.valueOf(end));
        }
        RetrofitUtils.get(MpOrderApi.class).queryList(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<MpOrder>>(context,callback,progress){
                    @Override
                    public void onNext(QueryResponse<MpOrder> response) {
                        if(!Fusion.isEmpty(response.getItems())){
                            callback.syncSuccess(response.getItems());
                        }else {
                            if(!Fusion.isEmpty(response.getResult())){
                                callback.syncFailed(response.getResult());
                            }else {
                                callback.syncFailed();
                            }
                        }
                    }
                });
    }

    public void queryTodoOrderList(ApiCallback<List<MpOrder>> callback) {
        // Passes page -1 and end -1 so neither is sent, start as the current time in milliseconds,
        // and status Paid,Refund, so only start and status are added to the query.
        queryList(-1, System.currentTimeMillis(), -1, "Paid,Refund", callback);
    }
}
