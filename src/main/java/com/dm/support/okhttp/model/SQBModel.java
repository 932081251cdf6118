/*
 * Sends the current store's cloud id as bossId, together with the token parameters, to
 * SQBApi.update. It subscribes on the io scheduler and observes on the Android main thread.
 */
package com.dm.support.okhttp.model;

import com.dm.common.AsyncMemCacheUtils;
import com.dm.mms.entity.WeChatOption;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.SQBApi;
import com.dm.support.okhttp.inter.ApiModelObserver;
import com.dm.support.okhttp.inter.DefaultApiCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class SQBModel extends ApiModel {

    protected SQBModel() {
    }

    public void querySqbConfig(boolean hasUpdateTipTemplate,
                               boolean hasMemberNotifyTemplate, String welcome,
                               DefaultApiCallback<WeChatOption> callback) {
        Map<String, String> map = getApiTokenParam();
        // String.valueOf is needed because the token map holds only strings. getCurrentStore() is
        // dereferenced directly, so a current store must exist.
        map.put("bossId", String.valueOf(AsyncMemCacheUtils.getCurrentStore().getCloudId()));
        RetrofitUtils.get(SQBApi.class).update(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<String>(context, callback, progress) {
                    @Override
                    public void onNext(String response) {
                    }
                });
    }

}
