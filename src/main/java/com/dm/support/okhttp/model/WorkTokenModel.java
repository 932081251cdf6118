/*
 * Fetches the work-token list through TokenApi using the inherited query parameters. The request
 * runs on the io scheduler, and the response is handled on the main thread. A successful result is
 * stored in PreferenceCache before the callback is told.
 */
package com.dm.support.okhttp.model;

import android.support.annotation.NonNull;

import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.WorkToken;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.TokenApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WorkTokenModel extends ApiModel {
    protected WorkTokenModel() {
    }

    public void queryList(@NonNull ApiCallback<QueryResponse<WorkToken>> callback){
        RetrofitUtils.get(TokenApi.class)
                .queryList(parseRequestBody(getApiQueryParam()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<WorkToken>>(context,callback,progress) {
                    @Override
                    public void onNext(QueryResponse<WorkToken> response) {
                        if(response.getCode() == IResponseCode.RC_OK){
                            // The items are saved before syncSuccess runs, so the callback can
                            // read them back from PreferenceCache. syncSuccess gets no data, and a
                            // non-OK code saves nothing.
                            PreferenceCache.saveWorktokenList(response.getItems());
                            callback.syncSuccess();
                        }else{
                            callback.syncFailed();
                        }
                    }
                });
    }
}
