/*
 * Fetches boss and store settings from the server into local caches, and uploads edited boss
 * options. syncAllOptions runs the two fetches in sequence, boss options first and then store
 * options, and calls the caller's syncOver only after the second one ends. Boss options are
 * matched by key and written into static MemCache fields and setters. Store options are handed to
 * PreferenceCache as a list. Each request method calls resetApiInstance before using apiInstance
 * and starts paramsBuilder from resetDefault.
 */
package com.dm.support.okhttp.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.AccountOption;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.local.BossOption;
import com.dm.support.okhttp.api.OptionsApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;

import java.util.List;

public class OptionsModel extends AbstractNetModel<OptionsApi> {

    /**
     * The store fetch starts inside the boss fetch's syncOver, so the two requests never overlap.
     * Both internal callbacks turn success and the no-argument syncFailed into syncOver, so a
     * failed boss fetch still moves on to the store fetch. The caller only ever learns that both
     * ended, not whether they succeeded, and a null callback is allowed.
     */
    public static void syncAllOptions(Activity context, final ApiCallback<?> callback) {
        final OptionsModel model = ApiModel.Builder.getInstance(OptionsModel.class)
                .context(context).progress(false).get();
        model.syncBossOptions(new DefaultApiCallback<QueryResponse<AccountOption>>() {
            @Override
            public void syncOver() {
                model.syncStoreOptions(new DefaultApiCallback<QueryResponse<StoreOption>>() {
                    @Override
                    public void syncOver() {
                        if (callback != null)
                            callback.syncOver();
                    }
                });
            }
        });
    }

    protected OptionsModel() {}

    /**
     * Requests the boss options for the current store's cloud id and copies the recognised ones
     * into MemCache. On success or the no-argument failure, the given callback receives only
     * syncOver, never the response, and it may be null.
     */
    public void syncBossOptions(final ApiCallback<QueryResponse<AccountOption>> callback) {
        resetApiInstance();
        ApiCallback<QueryResponse<AccountOption>> internal =
                new DefaultApiCallback<QueryResponse<AccountOption>>() {

                    @Override
                    public void syncSuccess(QueryResponse<AccountOption> response) {
                        // Items are applied only when the code is RC_OK and the list is non-empty.
                        // Otherwise MemCache is left as it was and the callback is still told
                        // syncOver.
                        if (response.getCode() == IResponseCode.RC_OK && !Fusion.isEmpty(response.getItems())) {
                            for (AccountOption item : response.getItems()) {
                                // Keys not listed here are skipped with no effect. Numeric values
                                // go through Integer.parseInt or Float.parseFloat, so a value such
                                // as "abc" throws NumberFormatException. That ends the loop before
                                // any later items and before syncOver below is reached.
                                switch (item.getKey()) {
                                    case "wx_message_show_customer_name":
                                        // Boolean.parseBoolean ignores case, so "TRUE" gives true
                                        // here. The keys below compare with equals("true"), where
                                        // "TRUE" gives false and a null value throws
                                        // NullPointerException.
                                        MemCache.wechat_message_show_customer_name =
                                                Boolean.parseBoolean(item.getValue());
                                        break;
                                    case "sms_birthday_date":
                                        MemCache.notificationVipBirthday =
                                                Integer.parseInt(item.getValue());
                                        break;
                                    case "wx_customer_valid_date":
                                        MemCache.notificationVipValid =
                                                Integer.parseInt(item.getValue());
                                        break;
                                    case "customer_birthday_notice":
                                        MemCache.notificationVipBirthdayType =
                                                Integer.parseInt(item.getValue());
                                        break;
                                    case "customer_expire_notice":
                                        MemCache.notificationVipValidType =
                                                Integer.parseInt(item.getValue());
                                        break;
                                    case "customer_pay_method":
                                        MemCache.customer_pay_method =
                                                Integer.parseInt(item.getValue());
                                        break;
                                    case "customer_pay_ratio":
                                        MemCache.customer_pay_ratio =
                                                Integer.parseInt(item.getValue());
                                        break;
                                    case "search_customer_mode":
                                        MemCache.setSearch_customer_exact(
                                                item.getValue().equals("true"));
                                        break;
                                    case "search_fuzzy_last_four":
                                        MemCache.setSearchFuzzyLastFour(
                                                item.getValue().equals("true"));
                                        break;
                                    case "vip_storedcard_chargepoints_turn_on":
                                        MemCache.setVip_storedcard_chargepoints_turn_on(
                                                item.getValue().equals("true"));
                                        break;
                                    case "vip_storedcard_chargepoints_exchangevalue":
                                        // Exchange values are parsed as floats, so "0.5" is
                                        // accepted here, while the integer keys such as
                                        // customer_pay_ratio would reject it.
                                        MemCache.setVip_storedcard_chargepoints_exchangevalue(
                                                Float.parseFloat(item.getValue()));
                                        break;
                                    case "vip_scorecard_consumepoints_turn_on":
                                        MemCache.setVip_scorecard_consumepoints_turn_on(
                                                item.getValue().equals("true"));
                                        break;
                                    case "vip_scorecard_consumepoints_exchangevalue":
                                        MemCache.setVip_scorecard_consumepoints_exchangevalue(
                                                Float.parseFloat(item.getValue()));
                                        break;
                                    case "vip_storedcard_consumepoints_turn_on":
                                        MemCache.setVip_storedcard_consumepoints_turn_on(
                                                item.getValue().equals("true"));
                                        break;
                                    case "vip_storedcard_consumepoints_exchangevalue":
                                        MemCache.setVip_storedcard_consumepoints_exchangevalue(
                                                Float.parseFloat(item.getValue()));
                                        break;
                                    case "vip_points_turn_on":
                                        MemCache.setVip_points_turn_on(
                                                item.getValue().equals("true"));
                                        break;
                                    case "customer_sign_point":
                                        MemCache.vip_customer_sign_point =
                                                Integer.parseInt(item.getValue());
                                        break;
                                }
                            }
                            if (callback != null)
                                callback.syncOver();
                        } else if (callback != null)
                            callback.syncOver();
                    }

                    // Only the no-argument failure is overridden here. It still reports syncOver
                    // so that syncAllOptions can continue to the store fetch.
                    @Override
                    public void syncFailed() {
                        if (callback != null)
                            callback.syncOver();
                    }
                };
        // The cloud id comes from AsyncMemCacheUtils.getCurrentStore(), whose result is
        // dereferenced directly, whereas setBossOptions reads MemCache.getCloudId() instead.
        execute(apiInstance.listBossOptions(paramsBuilder
                .resetDefault()
                .put("cloudid", AsyncMemCacheUtils.getCurrentStore().getCloudId())
                .toRequestBody()), internal);
    }

    /**
     * Fetches store options with only the default parameters and saves the returned item list to
     * PreferenceCache.
     */
    public void syncStoreOptions(final ApiCallback<QueryResponse<StoreOption>> callback) {
        resetApiInstance();
        ApiCallback<QueryResponse<StoreOption>> internal = new
                DefaultApiCallback<QueryResponse<StoreOption>>() {
                    @Override
                    public void syncSuccess(QueryResponse<StoreOption> response) {
                        // The items are stored without checking the response code or whether the
                        // list is empty, so whatever list the response holds is passed on as it
                        // is.
                        PreferenceCache.setStoreOption(response.getItems());
                        if (callback != null)
                            callback.syncOver();
                    }

                    @Override
                    public void syncFailed() {
                        if (callback != null)
                            callback.syncOver();
                    }
                };
        execute(apiInstance
                .listStoreOptions(paramsBuilder
                        .resetDefault()
                        .toRequestBody()), internal);
    }

    /**
     * Uploads the given boss options as one fastjson string under "option", together with the
     * cloud id converted to text. The raw ApiResponse goes straight to the caller's callback,
     * without the MemCache handling used by the sync methods.
     */
    public void setBossOptions(
            ApiCallback<ApiResponse> callback, List<BossOption> bossOptions) {
        resetApiInstance();
        execute(apiInstance
                .setBossOptions(paramsBuilder
                        .resetDefault()
                        .put("cloudid", String.valueOf(MemCache.getCloudId()))
                        .put("option", JSON.toJSONString(bossOptions))
                        .toRequestBody()), callback);
    }
}
