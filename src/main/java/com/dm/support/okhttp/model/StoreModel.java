/*
 * Writes store options to the server and, once the server answers RC_OK, copies them into
 * PreferenceCache and tells HomeActivity that options changed. Both setters take a token parameter
 * map, put the option data as JSON under the key "option", turn the map into a body with
 * parseRequestBody and post it through StoreApi, observing the answer on the main thread. A code
 * other than RC_OK is passed to syncFailed with the server's result text, and the local cache is
 * left as it was. getOption builds the same single StoreOption that setStoreOption sends, without
 * any network call.
 */
package com.dm.support.okhttp.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.StoreApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;
import com.dm.ui.activity.HomeActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class StoreModel extends ApiModel {

    protected StoreModel() {
    }

    /**
     * Reads the store id from AsyncMemCacheUtils, so getCurrentStore() must return a store or
     * getId() throws. A null or empty value falls back to the option's default; for example, value
     * "" becomes option.getDefaultValue().
     */
    public static StoreOption getOption(Option option, String value) {
        StoreOption storeOption = new StoreOption();
        storeOption.setStoreId(AsyncMemCacheUtils.getCurrentStore().getId());
        storeOption.setKey(option.getKey());
        storeOption.setValue(TextUtils.isEmpty(value) ? option.getDefaultValue() : value);
        return storeOption;
    }

    /**
     * Builds its StoreOption inline by the same rules as getOption, so a change to the default
     * rule must be made in both places. optionItem is final so the observer can cache exactly the
     * value that was sent.
     */
    public void setStoreOption(Option option, String value, final ApiCallback<?> callback) {
        final StoreOption optionItem = new StoreOption();
        optionItem.setStoreId(AsyncMemCacheUtils.getCurrentStore().getId());
        optionItem.setKey(option.getKey());
        optionItem.setValue(TextUtils.isEmpty(value) ? option.getDefaultValue() : value);
        Map<String, String> paramMap = getApiTokenParam();
        paramMap.put("option", optionItem.toJSONString());
        RetrofitUtils.get(StoreApi.class).setOption(parseRequestBody(paramMap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
                    @Override
                    public void onNext(ApiResponse responseMessage) {
                        // As in setStoreOptions, PreferenceCache and HomeActivity are updated
                        // before syncSuccess runs, so the callback reads the new value.
                        if (responseMessage.getCode() == IResponseCode.RC_OK) {
                            PreferenceCache.changeStoreOption(optionItem);
                            HomeActivity.notifyStoreOptionChange();
                            callback.syncSuccess();
                        } else {
                            callback.syncFailed(responseMessage.getResult());
                        }
                    }
                });
    }

    /**
     * Unlike setStoreOption, the options are sent as given, with no default put in for empty
     * values. The list is serialised with BeanListItem's property filter and no extra serializer
     * features. After RC_OK, each option is written to PreferenceCache in turn, followed by a
     * single HomeActivity notification.
     */
    public void setStoreOptions(final List<StoreOption> options, final ApiCallback<?> callback) {
        Map<String, String> paramMap = getApiTokenParam();
        paramMap.put("option", JSON.toJSONString(options, BeanListItem.getPropertyFilter(), new SerializerFeature[0]));
        RetrofitUtils.get(StoreApi.class).setOptions(parseRequestBody(paramMap))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
                    @Override
                    public void onNext(ApiResponse responseMessage) {
                        if (responseMessage.getCode() == IResponseCode.RC_OK) {
                            for (StoreOption option : options) {
                                PreferenceCache.changeStoreOption(option);
                            }
                            HomeActivity.notifyStoreOptionChange();
                            callback.syncSuccess();
                        } else {
                            callback.syncFailed(responseMessage.getResult());
                        }
                    }
                });
    }
}
