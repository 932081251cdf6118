/*
 * Loads store settings, employees, services, goods, rooms, work orders, payments, grades and
 * reservations from the server, and writes most of the results into MemCache or PreferenceCache.
 * It also submits queue and employee changes, and fetches and shares a WeChat QR image. Requests
 * use one of two channels. The first is an AsyncPostDialog with an IAsyncPostTask: handleResponse
 * parses the body, keeps it in the task's response field and returns its code, and onSuccess or
 * onFail then read that field. The second is a Retrofit observable that runs on the io scheduler
 * and is observed on the Android main thread. getCurrentStore and getBaseRequestParam supply the
 * token and store id. Results reach the caller through AsyncPostCallback, usually as a single
 * typed array.
 */
package com.dm.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.UrlDownloader;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.ActionOperate;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.AccountOption;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.EmployeeApi;
import com.dm.support.okhttp.api.GoodsApi;
import com.dm.support.okhttp.api.ReservationApi;
import com.dm.support.okhttp.api.RoomsApi;
import com.dm.support.okhttp.api.ServiceApi;
import com.dm.support.okhttp.api.WorkOrderApi;
import com.dm.ui.activity.HomeActivity;
import com.dm.ui.activity.WeChatCustomerServerActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncMemCacheUtils {

    private static final String DEBUG_DATA_FILE_NAME = "云记账数据诊断.log";
    /**
     * Header and parameter key for the store id; the dialog headers and the Retrofit parameter
     * maps both use it.
     */
    private static final String field_store_id = "storeid";
    /**
     * Key for the session token taken from MemCache.getToken().
     */
    private static final String field_token = "token";
    /**
     * Key for the page parameter; every list request here sends "-1", which the comment in
     * syncGoodsExpense describes as fetching everything.
     */
    private static final String field_page = "page";
    /**
     * Key for the store's cloud id, sent only by syncBossOptions.
     */
    private static final String field_cloud_id = "cloudid";

    /**
     * 异步加载的回调函数
     */
    public interface AsyncPostCallback {
        /**
         * The payload depends on the caller. Most sync methods pass one typed array wrapped in
         * Object[], so objects[0] is the whole array. Others pass nothing, a message string, an
         * index, or a list plus one element.
         */
        void asyncSuccess(Object... objects);

        /**
         * Failure payloads also vary: often empty, sometimes a Throwable (syncEmployeeState) or a
         * store index (postQueryStoreReservation).
         */
        void asyncFailed(Object... objects);
    }

    /**
     * No-op callback for callers that need only the caching side effect, as in the prefetches that
     * syncStoreOption starts.
     */
    public static class DefaultAsyncPostCallback implements AsyncPostCallback {

        @Override
        public void asyncSuccess(Object... objects) {
        }

        @Override
        public void asyncFailed(Object... objects) {
        }
    }

    /**
     * Resolves the store in four steps: the store saved in preferences, then MemCache.getStore(),
     * then the first entry of MemCache.getStores(). If none of these exist, a placeholder with id
     * 0 and an empty shop name is built, so the shown code never returns null.
     */
    public static Store getCurrentStore() {
        Store curStore = PreferenceCache.getCurrentStore(DmBTSPPApplication.getContext());
        if (curStore == null) {
            curStore = MemCache.getStore();
        }
        if (curStore == null) {
            List<Store> storeList = MemCache.getStores();
            if (!Fusion.isEmpty(storeList)) {
                curStore = storeList.get(0);
            }
        }
        if (curStore == null) {
            // With the placeholder, request maps built from this store send storeid "0".
            curStore = new Store();
            curStore.setId(0);
            curStore.setShopName("");
        }
        return curStore;
    }

    /**
     * 同步老板选项
     */
    public static void syncBossOptions(final Activity activity, final AsyncPostCallback callback) {
        Store store = getCurrentStore();
        if (store == null) {
            return;
        }
        // The token, store id and cloud id go out as request headers on the dialog rather than as
        // a parameter map.
        final AsyncPostDialog dialog = new AsyncPostDialog(activity, null, "加载老板设置");
        dialog.setHeader(field_token, MemCache.getToken());
        dialog.setHeader(field_store_id, String.valueOf(store.getId()));
        dialog.setHeader(field_cloud_id, String.valueOf(store.getCloudId()));
        String url = MMCUtil.getUrl("api/op/getoptions.do");
        dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
            // Filled by handleResponse before onSuccess or onFail read it; it stays null if
            // parsing throws.
            QueryResponse<AccountOption> response = null;

            @Override
            public boolean onSuccess() {
                // Reads the response field that handleResponse set, so this relies on
                // handleResponse having run first with a non-null result.
                List<AccountOption> items = response.getItems();
                if (!items.isEmpty()) {
                    for (AccountOption item : items) {
                        String key = item.getKey();
                        // Each known key writes one MemCache setting, and unknown keys are
                        // ignored. Switching on a String throws NullPointerException if a key is
                        // null.
                        switch (key) {
                            case "search_customer_mode":
                                // equals("true") is case-sensitive, so "TRUE" or "True" store
                                // false here. The wx_message_show_customer_name case below uses
                                // Boolean.parseBoolean, which accepts any case.
                                MemCache.setSearch_customer_exact(item.getValue().equals("true"));
                                break;
                            case "search_fuzzy_last_four":
                                MemCache.setSearchFuzzyLastFour(item.getValue().equals("true"));
                                break;
                            case "vip_scorecard_consumepoints_turn_on":
                                MemCache.setVip_scorecard_consumepoints_turn_on(item.getValue().equals("true"));
                                break;
                            case "vip_storedcard_chargepoints_turn_on":
                                MemCache.setVip_storedcard_chargepoints_turn_on(item.getValue().equals("true"));
                                break;
                            case "vip_storedcard_consumepoints_turn_on":
                                MemCache.setVip_storedcard_consumepoints_turn_on(item.getValue().equals("true"));
                                break;
                            case "vip_points_turn_on":
                                MemCache.setVip_points_turn_on(item.getValue().equals("true"));
                                break;
                            case "vip_storedcard_consumepoints_exchangevalue":
                                // Float.parseFloat throws on a missing or non-numeric value, which
                                // stops the loop partway with earlier keys already applied.
                                MemCache.setVip_storedcard_consumepoints_exchangevalue(Float.parseFloat(item.getValue()));
                                break;
                            case "vip_storedcard_chargepoints_exchangevalue":
                                MemCache.setVip_storedcard_chargepoints_exchangevalue(Float.parseFloat(item.getValue()));
                                break;
                            case "vip_scorecard_consumepoints_exchangevalue":
                                MemCache.setVip_scorecard_consumepoints_exchangevalue(Float.parseFloat(item.getValue()));
                                break;
                            case "wx_message_show_customer_name":
                                MemCache.wechat_message_show_customer_name =
                                        Boolean.parseBoolean(item.getValue());
                                break;
                            case "wx_customer_valid_date":
                                // Integer.parseInt throws NumberFormatException for values such as
                                // "7.5" or "", and the exception leaves onSuccess before
                                // callback.asyncSuccess runs.
                                MemCache.notificationVipValid =
                                        Integer.parseInt(item.getValue());
                                break;
                            case "customer_expire_notice":
                                MemCache.notificationVipValidType =
                                        Integer.parseInt(item.getValue());
                                break;
                            case "customer_birthday_notice":
                                MemCache.notificationVipBirthdayType =
                                        Integer.parseInt(item.getValue());
                                break;
                            case "sms_birthday_date":
                                MemCache.notificationVipBirthday =
                                        Integer.parseInt(item.getValue());
                                break;
                            case "customer_sign_point":
                                MemCache.vip_customer_sign_point =
                                        Integer.parseInt(item.getValue());
                                break;
                            case "customer_pay_method":// 设置会员卡扣款方式
                                MemCache.customer_pay_method =
                                        Integer.parseInt(item.getValue());
                                break;
                            case "customer_pay_ratio":
                                MemCache.customer_pay_ratio =
                                        Integer.parseInt(item.getValue());
                                break;
                        }
                    }
                }
                // Called once after the loop, with no arguments, including when the item list is
                // empty.
                callback.asyncSuccess();
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    callback.asyncFailed();
                }
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    QueryResponse<AccountOption> response = JSON.parseObject(
                            responseText, new TypeReference<QueryResponse<AccountOption>>() {
                            }
                    );
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * 门店里定义的当前状态
     */
    public static void syncStoreOption(final Activity activity, final AsyncPostCallback callback) {
        writeDebugLog("开始查询店内配置");
        AsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "加载店内设置");
        String url = MMCUtil.getUrl("api/store/getoptions.do");
        dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<StoreOption> response = null;

            // Saves the option list to preferences first, because the remind thresholds read below
            // come from that saved list.
            public boolean onSuccess() {
                PreferenceCache.setStoreOption(response.getItems());
                StringBuilder storeMsg = new StringBuilder();
                Store store = getCurrentStore();
                if (store != null) {
                    String remindDays = PreferenceCache.getStoreOption(Option.LEFT_DAYS_REMIND);
                    // Both thresholds are parsed as int, so a non-numeric saved option throws
                    // here.
                    int left_days_remind = Integer.parseInt(remindDays);
                    String remindSms = PreferenceCache.getStoreOption(Option.LEFT_SMS_REMIND);
                    int left_sms_remind = Integer.parseInt(remindSms);
                    // Builds a renewal reminder. With a days threshold of 7, leftDays 3 gives
                    // "<shop>有效期剩余3天，" and leftDays 0 gives "<shop>已过期，". A negative leftDays or
                    // anything above 7 adds nothing.
                    if (store.getLeftDays() >= 0 && store.getLeftDays() <= left_days_remind) {
                        storeMsg.append(store.getShopName());
                        if (store.getLeftDays() == 0) {
                            storeMsg.append("已过期，");
                        } else {
                            storeMsg.append("有效期剩余").append(store.getLeftDays()).append("天，");
                        }
                    }
                    int leftSMS = MemCache.getLoginResponse().getLeftSms();
                    // Zero SMS left is excluded by the > 0 test. With a threshold of 100 and 50
                    // left, "云短信剩余50条，" is appended.
                    if (leftSMS > 0 && leftSMS <= left_sms_remind) {
                        storeMsg.append("云短信剩余").append(leftSMS).append("条，");
                    }
                    // The closing sentence is added only when at least one reminder was appended,
                    // so the callback gets "" when nothing is due.
                    if (storeMsg.length() > 0) {
                        storeMsg.append("为了不影响您的使用请尽快续费。");
                    }
                }
                // Chooses a background prefetch by role. Employees reload the service list for the
                // current store. Other roles load goods only when none are cached yet. Both
                // prefetches use DefaultAsyncPostCallback, so their results go only to the caches.
                if (MemCache.getRole() == Role.EMPLOYEE) {
                    syncServiceList(-1, false, new DefaultAsyncPostCallback());
                } else if (PreferenceCache.getSupplyGoods() == null) {
                    syncGoods(-1, new DefaultAsyncPostCallback());
                }
                // The reminder text is the single callback argument and may be empty.
                callback.asyncSuccess(storeMsg.toString());
                return true;
            }

            public boolean onFail() {
                // A list-empty code is treated as success with no options. An empty list is saved,
                // onSuccess runs and reports success, and asyncFailed is skipped because the
                // method returns before the try.
                if (MMCUtil.isListEmptyCode(response)) {
                    List<StoreOption> newResult = new ArrayList<StoreOption>();
                    response.setItems(newResult);
                    onSuccess();
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    callback.asyncFailed();
                }
            }

            public int handleResponse(String responseText) {
                // writeDebugLog has an empty body, so this call has no effect.
                writeDebugLog(responseText);
                try {
                    Log.d("----------get option response:" + responseText);
                    QueryResponse<StoreOption> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<StoreOption>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * A positive storeId loads the services of that store through queryList and caches them per
     * store. Zero or negative (callers pass -1) uses the current store id, calls queryListAll and
     * replaces the general service list.
     */
    public static void syncServiceList(final int storeId, final boolean manager, final AsyncPostCallback callback) {
        Map<String, String> mapRequestJson = getBaseRequestParam();
        if (storeId > 0) {
            mapRequestJson.put(field_store_id, String.valueOf(storeId));
        } else {
            mapRequestJson.put(field_store_id, String.valueOf(getCurrentStore().getId()));
        }
        mapRequestJson.put(field_page, "-1");

        Observable<QueryResponse<Service>> observable;
        if (storeId > 0) {
            observable = RetrofitUtils.get(ServiceApi.class).queryList(mapRequestJson);
        } else {
            observable = RetrofitUtils.get(ServiceApi.class).queryListAll(mapRequestJson);
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<Service>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<Service> response) {
                        // For a manager, a null or empty list becomes an empty list and counts as
                        // success. For anyone else, only null fails; a non-null empty list still
                        // succeeds and is cached.
                        List<Service> result = response.getItems();
                        if (manager && Fusion.isEmpty(result)) {
                            result = new ArrayList<>();
                        }
                        if (result == null) {
                            callback.asyncFailed();
                        } else {
                            if (storeId > 0) {
                                PreferenceCache.saveStoreServices(storeId, result);
                            } else {
                                PreferenceCache.saveServiceList(result);
                            }
                            // The array is wrapped in Object[] so the varargs receive it as one
                            // element. A bare Service[] would be spread into separate Service
                            // arguments.
                            callback.asyncSuccess(new Object[]{result.toArray(new Service[]{})});
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parse errors are only logged here; the callback gets no call
                        // on this path.
                        android.util.Log.d("DM_DEBUG", e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Uses storeId exactly as given, with no fallback to the current store, although the base map
     * already holds the current store id, which this put overwrites.
     */
    public static void syncGoodsExpense(int storeId, final AsyncPostCallback callback) {
        Map<String, String> mapRequestJson = getBaseRequestParam();
        mapRequestJson.put(field_store_id, String.valueOf(storeId));
        mapRequestJson.put(field_page, "-1");// 取全部

        RetrofitUtils.get(GoodsApi.class).queryStatus(mapRequestJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<SupplyExpense>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<SupplyExpense> response) {
                        // A null item list becomes an empty array, so success is reported even
                        // when the server returns no items. Nothing is cached.
                        List<SupplyExpense> result = response.getItems();
                        if (result == null) {
                            result = new ArrayList<SupplyExpense>();
                        }
                        callback.asyncSuccess(new Object[]{result.toArray(new SupplyExpense[]{})});
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.d("DM_DEBUG", e.toString());
                        // Unlike syncGoods, errors here do reach the callback.
                        callback.asyncFailed();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Has the same store selection as syncServiceList. A positive id is cached per store in the
     * map returned by getStoresupplygoods(). Otherwise the current store is queried through
     * queryListAll and the result replaces the general goods cache.
     */
    public static void syncGoods(int storeId, final AsyncPostCallback callback) {
        Map<String, String> mapRequestJson = getBaseRequestParam();
        if (storeId > 0) {
            mapRequestJson.put(field_store_id, String.valueOf(storeId));
        } else {
            mapRequestJson.put(field_store_id, String.valueOf(getCurrentStore().getId()));
        }
        mapRequestJson.put(field_page, "-1");

        Observable<QueryResponse<SupplyGood>> observable;
        if (storeId > 0) {
            observable = RetrofitUtils.get(GoodsApi.class).queryList(mapRequestJson);
        } else {
            observable = RetrofitUtils.get(GoodsApi.class).queryListAll(mapRequestJson);
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<SupplyGood>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<SupplyGood> response) {
                        // Null items become an empty list, so an empty cache entry is stored
                        // rather than leaving the previous value.
                        List<SupplyGood> result = response.getItems();
                        if (result == null) {
                            result = new ArrayList<SupplyGood>();
                        }
                        if (storeId > 0) {
                            PreferenceCache.getStoresupplygoods().put(storeId, result);
                        } else {
                            PreferenceCache.setSupplyGoods(result);
                        }
                        callback.asyncSuccess(new Object[]{result.toArray(new SupplyGood[]{})});
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.d("DM_DEBUG", e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Uses the base parameters, so rooms always come from the current store.
     */
    public static void syncRoom(final AsyncPostCallback callback) {
        Map<String, String> mapRequestJson = getBaseRequestParam();
        mapRequestJson.put(field_page, "-1");
        RetrofitUtils.get(RoomsApi.class).queryList(mapRequestJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<Room>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<Room> response) {
                        // The room cache is replaced only when the server returns at least one
                        // room. An empty or null result reports failure and keeps the old cache.
                        if (!Fusion.isEmpty(response.getItems())) {
                            PreferenceCache.saveRoomList(response.getItems());
                            callback.asyncSuccess(new Object[]{response.getItems().toArray(new Room[]{})});
                        } else {
                            callback.asyncFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.d("DM_DEBUG", e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Work orders go only to the callback and are not cached. An empty result is reported as
     * failure.
     */
    public static void syncWorkOrder(final AsyncPostCallback callback) {
        Map<String, String> mapRequestJson = getBaseRequestParam();
        mapRequestJson.put(field_page, "-1");
        RetrofitUtils.get(WorkOrderApi.class).queryList(mapRequestJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<WorkOrder>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<WorkOrder> response) {
                        if (!Fusion.isEmpty(response.getItems())) {
                            callback.asyncSuccess(new Object[]{response.getItems().toArray(new WorkOrder[]{})});
                        } else {
                            callback.asyncFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.d("DM_DEBUG", e.toString());
                        callback.asyncFailed();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 加载当前排钟队列中的员工列表
     */
    public static void syncEmployeeState(final Context activity, final ActionOperate operate, final AsyncPostCallback callback) {
        Map<String, String> mapRequestJson = getBaseRequestParam();
        mapRequestJson.put(field_page, "-1");
        RetrofitUtils.get(EmployeeApi.class).getCurrentQueue(mapRequestJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<Employee>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<Employee> response) {
                        // Picks the payload shape. For ActionOperate.SELECT with exactly one
                        // queued employee and the lock-assign setting on, the callback gets the
                        // List plus that employee as two arguments. Otherwise it gets a single
                        // Employee[].
                        List<Employee> employees = response.getItems();
                        if (Fusion.isEmpty(employees)) {
                            callback.asyncFailed();
                        } else if (operate == ActionOperate.SELECT
                                && employees.size() == 1
                                && PreferenceCache.getLockAssignSetting(activity)) {
                            callback.asyncSuccess(employees, employees.get(0));
                        } else {
                            Employee[] result = employees.toArray(new Employee[]{});
                            callback.asyncSuccess(new Object[]{result});
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.d("DM_DEBUG", e.toString());
                        // The Throwable is passed on so the caller can tell an error apart from an
                        // empty queue, which calls asyncFailed with no arguments.
                        callback.asyncFailed(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 提交排钟队列
     */
    public static void submitEmployeeStateQueue(final Activity activity, List<Integer> queue,
                                                final AsyncPostCallback callback) {
        AsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "提交排钟临时调整");
        // The employee id order is sent as one JSON header. A queue of 3, 1, 2 is sent as
        // "[3,1,2]".
        dialog.setHeader("queue", JSON.toJSONString(queue, false));
        String url = MMCUtil.getUrl("api/queue2/setcurrentqueue.do");
        dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                // Other screens are told about the change before the prompt, and the callback runs
                // last. callback may be null here.
                HomeActivity.notifyEmployeeChange();
                MMCUtil.syncForcePrompt("提交成功");
                if (callback != null) {
                    callback.asyncSuccess();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                // Failure does not reach the callback; it only shows the server's result text when
                // one is present.
                if (response == null || response.getResult() == null) {
                    return false;
                }
                MMCUtil.syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    Log.d("----------submit queue response:" + responseText);
                    QueryResponse<Employee> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<Employee>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * 提交KN员工状态
     */
    public static void handleKnEmployeeState(Activity activity, int empid, String field, String value, String url) {
        // Sends a generic employee state change. The header named by field carries value,
        // alongside kn=true and the employee id, and url is resolved through MMCUtil.getUrl. The
        // empty title means no loading text is passed.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "");
        dialog.setHeader("kn", "true");
        dialog.setHeader("id", String.valueOf(empid));
        dialog.setHeader(field, value);
        dialog.request(MMCUtil.getUrl(url), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                // On success the server's result text is shown as the prompt, so handleResponse
                // must have set a non-null response.
                MMCUtil.syncForcePrompt(response.getResult());
                HomeActivity.notifyEmployeeChange();
                return true;
            }

            @Override
            public boolean onFail() {
                if (response == null || response.getResult() == null) {
                    return false;
                }
                MMCUtil.syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    QueryResponse<Employee> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<Employee>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * 提交员工停排或复排
     */
    public static void submitEmployeeLeaveState(final Activity activity, final Employee employee,
                                                final AsyncPostCallback callback) {
        final String content;
        // The request toggles the current state. A leaved employee is sent leave=0 with the resume
        // label, and any other employee is sent leave=1 with the pause label.
        if (employee.isLeaved()) {
            content = "设置为复排";
        } else {
            content = "设置为停排";
        }
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, content);
        dialog.setHeader("leave", employee.isLeaved() ? "0" : "1");
        dialog.setHeader("id", String.valueOf(employee.getId()));
        dialog.request(MMCUtil.getUrl("api/employee/leave.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                HomeActivity.notifyEmployeeChange();
                // The same label is reused for the success prompt, for example "设置为停排成功！".
                MMCUtil.syncForcePrompt(content + "成功！");
                if (callback != null) {
                    callback.asyncSuccess();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (response == null || response.getResult() == null) {
                    return false;
                }
                MMCUtil.syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    QueryResponse<Employee> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<Employee>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * 提交员工调整轮钟圈数
     */
    public static void submitEmployeeTurnCount(final Activity activity, final Employee employee,
                                               int turnCount, final AsyncPostCallback callback) {
        // Sends an absolute turn count for one employee. ApiResponseIAsyncPostTask handles parsing
        // and failure, and callback must not be null because it is called directly.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "调整员工轮钟圈数");
        dialog.setHeader("employeeid", String.valueOf(employee.getId()));
        dialog.setHeader("turncount", String.valueOf(turnCount));
        dialog.request(MMCUtil.getUrl("api/queue2/adjust.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                callback.asyncSuccess();
                return true;
            }
        });
    }

    /**
     * Compares the class name of the top activity in the most recent task with cls. Any exception,
     * including an empty task list, yields false rather than propagating.
     */
    public static boolean activityIsLife(Activity a, Class<?> cls) {
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            String cname = cn.getClassName();
            return cname.equals(cls.getName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on a new background thread, so the Handler receives the counts on whatever looper it
     * was created for. Any exception in the request or JSON parsing is logged and dropped.
     */
    public static void queryWxCustomMessageCount(final Activity activity, final Handler handler) {
        new Thread() {
            public void run() {
                try {
                    HttpRequest request = HttpRequest.post(MMCUtil.WXCS_KFCOUNT);
                    request.connectTimeout(10000);
                    request.readTimeout(10000);
                    Map<String, String> params = new HashMap<>();
                    params.put("token", MemCache.getToken());
                    request.form(params);
                    // Treats any ok() response as 200 and otherwise uses the real status code, so
                    // only a 200 body is parsed.
                    int code = request.ok() ? HttpURLConnection.HTTP_OK : request.code();
                    if (code == HttpURLConnection.HTTP_OK) {
                        String result = request.body();
                        if (result != null) {
                            JSONObject json = JSON.parseObject(result);
                            JSONObject obj = json.getJSONObject("object");
                            // getInteger returns an Integer, so a missing field throws
                            // NullPointerException on unboxing and the outer catch ends the run.
                            int newCount = obj.getInteger("newCount");
                            int unreadCount = obj.getInteger("unreadCount");
                            Bundle b = new Bundle();
                            b.putInt("newCount", newCount);
                            b.putInt("unreadCount", unreadCount);
                            Message msg = new Message();
                            // The message's what field carries the unread count, and the Bundle
                            // carries both counts for receivers that need newCount.
                            msg.what = unreadCount;
                            msg.setData(b);
                            handler.sendMessage(msg);
                            // Alerts fire only for new messages. Each of the three alert settings
                            // (sound, spoken prompt, opening the chat screen) is checked on its
                            // own.
                            if (newCount > 0) {
                                if (PreferenceCache.getWXFKAlertTypeSetting(activity, R.string.wxkf_setting_sound)) {
                                    try {
                                        MediaPlayer player = MediaPlayer.create(activity, R.raw.notification);
                                        // Releasing the player when playback completes lets each
                                        // alert create a fresh MediaPlayer.
                                        player.setOnCompletionListener(MediaPlayer::release);
                                        player.start();
                                    } catch (Exception e) {
                                        android.util.Log.d("DM_DEBUG", e.toString(), e);
                                    }

                                }
                                if (PreferenceCache.getWXFKAlertTypeSetting(activity, R.string.wxkf_setting_voice)) {
                                    MMCUtil.syncForcePrompt("您有新的微信消息！");
                                }
                                // The chat screen is opened only when it is not already the top
                                // activity, so repeated polls do not stack copies of it.
                                if (!activityIsLife(activity, WeChatCustomerServerActivity.class)) {
                                    if (PreferenceCache.getWXFKAlertTypeSetting(activity, R.string.wxkf_setting_alert)) {
                                        Intent intent = new Intent(activity, WeChatCustomerServerActivity.class);
                                        activity.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    android.util.Log.d("DM_DEBUG", ex.toString(), ex);
                }
            }
        }.start();

    }

    /**
     * Works in two stages. The first request returns the QR image URL as its result text, and the
     * second stage downloads that URL into the file from MMCUtil.getWxqr.
     */
    public static void downloadWxQr(final Activity activity, final AsyncPostCallback callback) {
        final AsyncPostDialog dialog = new AsyncPostDialog(activity, null, "加载微信二维码");
        dialog.setHeader("bossid", String.valueOf(MemCache.getBossId()));
        dialog.request(MMCUtil.QUERYWXQRLIST_URL, new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                String qrUrl = this.response.getResult();
                final AsyncPostDialog dialog2 = new AsyncPostDialog(activity, null, "加载微信二维码");
                File toFile = MMCUtil.getWxqr(activity);
                // The file's parent directory and name are passed separately, so the download
                // lands at the exact path that shareWxQr later checks.
                UrlDownloader task = new UrlDownloader(qrUrl, toFile.getParent(), toFile.getName(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only success and failure dismiss dialog2 and reach the callback.
                        if (msg.what == UrlDownloader.MSG_DL_PROGRESS) {
                            Log.d("url downloader progress");
                        } else if (msg.what == UrlDownloader.MSG_DL_FINISHED) {
                            // success
                            dialog2.safeDismiss();
                            callback.asyncSuccess();
                        } else if (msg.what == UrlDownloader.MSG_DL_FAILED) {
                            MMCUtil.syncPrompt("加载微信二维码失败");
                            dialog2.safeDismiss();
                            callback.asyncFailed();
                        }
                    }
                });
                task.start();
                return true;
            }
        });
    }

    /**
     * Shares the QR image when the file exists and otherwise downloads it first. The download
     * callback calls this method again, so a successful download leads straight to sharing.
     */
    public static void shareWxQr(Activity activity) {
        File qrFile = MMCUtil.getWxqr(activity);
        if (qrFile.exists()) {
            String fileName = qrFile.getName();
            // The extension keeps its dot. A file named "wxqr.png" gives ".png", and the copy
            // becomes "微信公众号.png" under DCIM.
            String ext = fileName.substring(fileName.lastIndexOf("."));
            {
                File dir = new File(activity.getExternalCacheDir(), "示例应用");
                // Sharing goes ahead only if this cache directory exists or can be created,
                // although the copy itself is written under external storage DCIM.
                boolean can_share = dir.exists() && dir.isDirectory() ? true : dir.mkdirs();
                if (can_share) {

                    try (FileInputStream fis = new FileInputStream(qrFile)) {
                        String qr2path = Environment.getExternalStorageDirectory().getPath()
                                + "/DCIM/微信公众号" + ext;
                        File qr2 = new File(qr2path);
                        // An existing copy is deleted first so the FileOutputStream starts from an
                        // empty file, and the result of the delete is only logged.
                        if (qr2.exists()) {
                            boolean deled = qr2.delete();
                            android.util.Log.d("DM_IGNORE", "delete qrcode success ? " + deled);
                        }
                        try (FileOutputStream fos = new FileOutputStream(qr2)) {
                        byte[] buff = new byte[1024 * 5];
                        // Copies in 5 KB chunks until read returns -1 at end of file.
                        while (true) {
                            int len = fis.read(buff);
                            if (len == -1) {
                                break;
                            }
                            fos.write(buff, 0, len);
                        }
                        fos.flush();
                        fos.close();
                        fis.close();
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        Uri uri;
                        if (activity.getApplicationInfo().targetSdkVersion >= 24 &&
                                Build.VERSION.SDK_INT >= 24) {
                            // 通过媒体库获取可分享的图片地址
                            uri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), qr2.getAbsolutePath(), qr2.getName(), null));
                        } else {
                            uri = Uri.fromFile(new File(qr2.getPath()));
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("image/*");
                        activity.startActivity(Intent.createChooser(shareIntent, "分享到："));
                        // Returning here skips the failure prompt below, which runs when the
                        // directory cannot be created or any step in the try throws.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // DM users get MMCUtil.syncPrompt, and everyone else gets a short Toast.
            if (MMCUtil.isDMUser()) {
                MMCUtil.syncPrompt("微信二维码分享失败！");
            } else {
                Toast.makeText(activity, "微信二维码分享失败！", Toast.LENGTH_SHORT).show();
            }

        } else {
            downloadWxQr(activity, new AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... objects) {
                    shareWxQr(activity);
                }

                @Override
                public void asyncFailed(Object... objects) {
                }
            });
        }
    }

    // 开始排钟
    private static void queueTurnCount(Activity activity) {
        // Second step of beginTurnCount, reached only after the user confirms.
        AsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "开始排钟");
        String url = MMCUtil.getUrl("api/queue2/turn.do");
        dialog.request(url, new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                HomeActivity.notifyEmployeeChange();
                MMCUtil.syncForcePrompt("开始排钟成功");
                // The server's result text is the last turn time. It is saved as the
                // QUEUE_LAST_TURN_TIME store option, so PreferenceCache.getStoreOption returns the
                // new value without reloading options.
                String lastTurnTime = this.response.getResult();
                StoreOption option = new StoreOption();
                option.setKey(Option.QUEUE_LAST_TURN_TIME.getKey());
                option.setValue(lastTurnTime);
                PreferenceCache.changeStoreOption(option);
                return true;
            }
        });
    }

    /**
     * First fetches the order the queue would start from today, then asks the user to confirm it.
     * The queue is started only on a positive answer.
     */
    public static void beginTurnCount(final Activity activity) {
        AsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "获取今日排钟顺序");
        String url = MMCUtil.getUrl("api/queue2/nextturn.do");
        dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                StringBuilder sbNames = new StringBuilder("确定将今日排钟起始状态设置为：");
                List<Employee> employees = this.response.getItems();
                // Joins employee items with "，" and closes with "吗？". Items A, B, C give
                // "确定将今日排钟起始状态设置为：A，B，C吗？". An empty list leaves only the prefix.
                for (int i = 0; i < employees.size(); i++) {
                    Employee employee = employees.get(i);
                    if (i == employees.size() - 1) {
                        sbNames.append(employee.getItem()).append("吗？");
                    } else {
                        sbNames.append(employee.getItem()).append("，");
                    }
                }
                // The dialog returns true from onSuccess at once; the confirmation result arrives
                // later through the lambda.
                ConfirmDialog.open(activity, sbNames.toString(), positive -> {
                    if (positive) {
                        AsyncMemCacheUtils.queueTurnCount(activity);
                    }
                });
                return true;
            }

            @Override
            public boolean onFail() {
                if (response == null || response.getResult() == null) {
                    return false;
                }
                MMCUtil.syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    QueryResponse<Employee> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<Employee>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

        });
    }

    /**
     * 加载会员卡类型列表
     */
    public static void syncCustomerGrades(final Activity activity, final AsyncPostCallback callback) {
        // Grades are fetched with page -1, cached by saveCustomerGradeList and returned as one
        // CustomerGrade[].
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "加载会员卡类型列表");
        dialog.setHeader(field_page, String.valueOf(-1));
        dialog.request(MMCUtil.getUrl("api/grade/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<CustomerGrade> response = null;

            @Override
            public boolean onSuccess() {
                final List<CustomerGrade> grades = response.getItems();
                PreferenceCache.saveCustomerGradeList(grades);
                callback.asyncSuccess(new Object[]{grades.toArray(new CustomerGrade[]{})});
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // The finally block runs asyncFailed on every failure, whether or not a prompt
                    // is shown.
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    callback.asyncFailed();
                }
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    Log.d("----------CustomerGrades response:" + responseText);
                    QueryResponse<CustomerGrade> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<CustomerGrade>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * 加载员工列表
     */
    public static void syncEmployeeList(final Activity activity, final AsyncPostCallback callback) {
        // On success the full employee list replaces the cached one and is returned as one
        // Employee[].
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "加载员工列表");
        dialog.setHeader(field_page, String.valueOf(-1));
        dialog.request(MMCUtil.getUrl("api/employee/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                final List<Employee> employees = response.getItems();
                PreferenceCache.saveEmployeeList(employees);
                callback.asyncSuccess(new Object[]{employees.toArray(new Employee[]{})});
                return true;
            }

            @Override
            public boolean onFail() {
                // A list-empty code counts as success with no arguments and leaves the cached
                // employee list unchanged. Callers must handle an empty objects array.
                if (MMCUtil.isListEmptyCode(response)) {
                    callback.asyncSuccess();
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    callback.asyncFailed();
                }
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    Log.e("ssemployee query response:" + responseText);
                    QueryResponse<Employee> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<Employee>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * 加载支付方式列表
     */
    public static void syncPaymentList(Activity activity, final AsyncPostCallback callback) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "加载支付方式列表");
        dialog.setHeader(field_page, String.valueOf(-1));
        dialog.request(MMCUtil.getUrl("api/paytype/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Payment> response = null;

            @Override
            public boolean onSuccess() {
                final List<Payment> payments = response.getItems();
                PreferenceCache.savePaymentList(payments);
                callback.asyncSuccess(new Object[]{payments.toArray(new Payment[]{})});
                return true;
            }

            @Override
            public boolean onFail() {
                // asyncFailed runs first on every failure, including a list-empty code, which here
                // counts as failure. The caller is told before any prompt.
                callback.asyncFailed();
                if (MMCUtil.isListEmptyCode(response)) {
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } catch (Exception e) {
                    // An exception raised while prompting is swallowed and reported as handled.
                    return true;
                }
            }

            @Override
            public int handleResponse(String responseText) {
                try {
                    Log.d("----------PaymentList response:" + responseText);
                    QueryResponse<Payment> response = JSON.parseObject(responseText,
                            new TypeReference<QueryResponse<Payment>>() {
                            });
                    this.response = response;
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * Computes the earliest reservation time to show. For a boss, or when the keep-valid option is
     * 0 or less, the day starts at 03:00:00, and before 3 a.m. the previous day is used: 01:30 on
     * the 10th gives 03:00 on the 9th, and 14:00 on the 10th gives 03:00 on the 10th. Otherwise
     * the keep-valid number of hours is subtracted, so 2 at 14:00 gives 12:00.
     */
    private static Calendar getTodayCalendar() {
        Calendar today = Calendar.getInstance();
        String keepValidString = PreferenceCache.getStoreOption(Option.RESERVATION_KEEP_VALID);
        // The option must parse as an int, or NumberFormatException is thrown.
        int reservation_keep_valid = Integer.parseInt(keepValidString);
        if (MemCache.getRole() == Role.BOSS ||
                reservation_keep_valid <= 0) {
            if (today.get(Calendar.HOUR_OF_DAY) < 3) {
                today.add(Calendar.DAY_OF_MONTH, -1);
            }
            today.set(Calendar.HOUR_OF_DAY, 3);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
        } else {
            today.add(Calendar.HOUR_OF_DAY, -reservation_keep_valid);
        }
        return today;
    }

    // 注意storeId是指定门店，空为全部门店
    public static void syncReservationList(Integer storeId, String criteria, final AsyncPostCallback callback) {
        // Without criteria, the query keeps reservations whose vdate is on or after the time from
        // getTodayCalendar.
        if (Fusion.isEmpty(criteria)) {
            Calendar today = getTodayCalendar();
            criteria = CriteriaUtil.ge("vdate", today.getTime());
        }
        final List<Integer> storeIdList = new ArrayList<>();
        // With an explicit store, or when no store list is cached, a single store is queried and
        // each per-store call goes straight to the caller. That includes the final asyncFailed(1)
        // which marks the end of the list.
        if (storeId != null) {
            storeIdList.add(storeId);
            postQueryStoreReservation(storeIdList, 0, criteria, callback);
        } else if (Fusion.isEmpty(MemCache.getStores())) {
            storeIdList.add(getCurrentStore().getId());
            postQueryStoreReservation(storeIdList, 0, criteria, callback);
        } else {
            for (Store store : MemCache.getStores()) {
                storeIdList.add(store.getId());
            }
            // The end marker from postQueryStoreReservation carries an index equal to the list
            // size, so comparing against maxCount detects it. For 3 stores, indexes 0, 1 and 2 add
            // their reservations, and the call with index 3 delivers all of them at once.
            final int maxCount = MemCache.getStores().size();
            final List<Reservation> reservationList = new ArrayList<>();
            postQueryStoreReservation(storeIdList, 0, criteria, new AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... objects) {
                    if (!Fusion.isEmpty(objects)) {
                        int count = -1;
                        for (Object obj : objects) {
                            if (obj instanceof Integer) {
                                count = (int) obj;
                            } else if (obj instanceof Reservation[]) {
                                Reservation[] reservations = (Reservation[]) obj;
                                reservationList.addAll(
                                        new ArrayList<>(Arrays.asList(reservations))
                                );
                            }
                        }
                        if (count == maxCount) {
                            callback.asyncSuccess(new Object[]{reservationList.toArray(new Reservation[]{})});
                        }
                    }
                }

                @Override
                public void asyncFailed(Object... objects) {
                    if (!Fusion.isEmpty(objects)) {
                        int count = -1;
                        for (Object obj : objects) {
                            if (obj instanceof Integer) {
                                count = (int) obj;
                            } else if (obj instanceof Reservation[]) {
                                Reservation[] reservations = (Reservation[]) obj;
                                reservationList.addAll(
                                        new ArrayList<>(Arrays.asList(reservations))
                                );
                            }
                        }
                        if (count == maxCount) {
                            callback.asyncSuccess(new Object[]{reservationList.toArray(new Reservation[]{})});
                        }
                    }
                }
            });
        }
    }

    // 依次查询列表中各门店的预约
    private static void postQueryStoreReservation(final List<Integer> storeId, final int index, final String criteria, final AsyncPostCallback callback) {
        // Once index reaches the list size, asyncFailed(index) marks the end of the chain instead
        // of sending a request.
        if (storeId.size() == index) {
            callback.asyncFailed(index);
            return;
        }
        // A fresh map is built here instead of getBaseRequestParam, so storeid comes from the list
        // and not from the current store.
        Map<String, String> headers = new HashMap<>();
        headers.put(field_token, MemCache.getToken());
        headers.put(field_store_id, String.valueOf(storeId.get(index)));
        headers.put("criteria", criteria);
        headers.put(field_page, "-1");

        RetrofitUtils.get(ReservationApi.class).queryList(headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QueryResponse<Reservation>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(QueryResponse<Reservation> response) {
                        if (!Fusion.isEmpty(response.getItems())) {
                            // The index is passed first so a merging callback can count progress.
                            callback.asyncSuccess(index, response.getItems().toArray(new Reservation[]{}));
                        } else {
                            callback.asyncFailed(index);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        android.util.Log.d("DM_DEBUG", e.toString());
                        // After onError, onComplete is not delivered, so the chain stops at this
                        // store and no end marker follows.
                        callback.asyncFailed(index);
                    }

                    @Override
                    public void onComplete() {
                        // The next store is requested only from onComplete, so stores are queried
                        // one after another and never in parallel.
                        if (index < storeId.size()) {
                            postQueryStoreReservation(storeId, index + 1, criteria, callback);
                        }
                    }
                });
    }

    /**
     * Returns a new mutable map on each call, holding the token and the current store id, so
     * callers can add or overwrite keys without affecting each other.
     */
    public static HashMap<String, String> getBaseRequestParam() {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put(field_token, MemCache.getToken());
        paramMap.put(field_store_id, String.valueOf(getCurrentStore().getId()));
        return paramMap;
    }

    public static void writeDebugLog(String content) {
    }

}
