/*
 * Tracks which kinds of server data have changed, as bits of one long, and fans each change out to
 * listeners. A static block registers listeners that pass null to the matching PreferenceCache
 * setters, refetch store options on a new thread, or notify the home screen. onDataChange sets the
 * changed bits in the shared state and then calls every listener whose registered mask overlaps
 * them; other code reads and clears those bits through isStateChanged and setState, and resetState
 * marks everything changed again.
 */
package com.dm.support;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.SyncDataEnum;
import com.dm.mmc.service.UmNotificationHandleService;
import com.dm.mms.entity.StoreOption;
import com.dm.ui.activity.HomeActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClientCacheHelper {

    /**
     * Bit set of changed data kinds; Long.MAX_VALUE marks every bit except the sign bit, so the
     * first isStateChanged check for any code below bit 63 returns true.
     */
    private static long state = Long.MAX_VALUE;

    /**
     * Keyed by the exact mask a listener was registered with, not by single bits, so BED|ROOM is
     * one key and matching uses overlap tests rather than get.
     */
    private static final HashMap<Long, Set<OnDataChangedListener>> syncListener = new HashMap<>();

    static {
        registerSyncCode(SyncDataEnum.STORE_OPTIONS.code, code -> new Thread(ClientCacheHelper::updateStoreOption).start());
        registerSyncCode(SyncDataEnum.BED.code | SyncDataEnum.ROOM.code, code -> PreferenceCache.saveRoomList(null));
        registerSyncCode(SyncDataEnum.RECHARGE_ACTIVITY.code, code -> PreferenceCache.saveChargeActivityList(null));
        registerSyncCode(SyncDataEnum.EMPLOYEE.code, code -> PreferenceCache.saveEmployeeList(null));
        registerSyncCode(SyncDataEnum.PAYMENT.code, code -> PreferenceCache.savePaymentList(null));
        registerSyncCode(SyncDataEnum.SERVICE.code, code -> PreferenceCache.saveServiceList(null));
        registerSyncCode(SyncDataEnum.TITLE.code, code -> PreferenceCache.saveTitleList(null));
        registerSyncCode(SyncDataEnum.BALANCE_ITEM.code, code -> PreferenceCache.setBalanceItems(null));
        registerSyncCode(SyncDataEnum.CUSTOMER_GRADE.code, code -> PreferenceCache.saveCustomerGradeList(null));
        registerSyncCode(SyncDataEnum.STORE_SERVICE.code, code -> PreferenceCache.saveStoreServices(PreferenceCache.getCurrentStoreId(DmBTSPPApplication.getContext()), null));

        // 预约变动
        registerSyncCode(SyncDataEnum.RESERVATION.code, code -> {
            ReservationWarner.getInstance().change();
            HomeActivity.notifyReservationChange(UmNotificationHandleService.NOTIFY_ID_RESERVATION);
        });
        // 员工变动  工单变动 订单变动
        registerSyncCode(SyncDataEnum.EMPLOYEE.code | SyncDataEnum.WORK_ORDER.code | SyncDataEnum.WORK_QUEUE.code,
                code -> {
                    HomeActivity.notifyEmployeeChange();
                    HomeActivity.notifyOrderChange();
                });
    }

    public interface OnDataChangedListener {
        void onDataChanged(long changedCode);
    }

    /**
     * Adds l to the set for this exact mask, creating the set on first use; the HashSet ignores a
     * second add of the same listener instance.
     */
    public static void registerSyncCode(long code, OnDataChangedListener l) {
        Set<OnDataChangedListener> set = syncListener.get(code);
        if (set == null) {
            syncListener.put(code, set = new HashSet<>());
        }
        set.add(l);
    }

    /**
     * ORs the given kinds into one mask; with no arguments the mask is 0, which onDataChange never
     * matches.
     */
    public static void registerSyncCode(OnDataChangedListener l, SyncDataEnum ... arr) {
        long code = 0L;
        for (SyncDataEnum sde: arr) {
            code |= sde.code;
        }

        registerSyncCode(code, l);
    }

    /**
     * Each matching listener receives the full cn, not only the overlapping bits. Example: cn =
     * EMPLOYEE fires both the EMPLOYEE key and the EMPLOYEE|WORK_ORDER|WORK_QUEUE key.
     */
    public static void onDataChange(long cn) {
        if (cn == 0L)
            return;

        synchronized (ClientCacheHelper.class) {
            // Recorded before notifying, so a listener that calls isStateChanged already sees
            // these bits set.
            ClientCacheHelper.state |= cn;
        }

        // HashMap order is unspecified, so listeners under different keys run in no fixed order,
        // all on the caller's thread.
        for (long i: syncListener.keySet()) {
            if ((cn & i) == 0L)
                continue;

            Set<OnDataChangedListener> set = syncListener.get(i);
            if (set == null)
                continue;

            for (ClientCacheHelper.OnDataChangedListener l : set) {
                if (l == null)
                    continue;

                l.onDataChanged(cn);
            }
        }
    }

    /**
     * True when any of the given kinds is marked changed; with no arguments it returns false.
     */
    public static synchronized boolean isStateChanged(SyncDataEnum ... arr) {
        long code = 0L;
        for (SyncDataEnum sde: arr) {
            code |= sde.code;
        }

        return (code & ClientCacheHelper.state) != 0;
    }

    /**
     * true sets the given bits and false clears them; other bits are untouched.
     */
    public static synchronized void setState(boolean state, SyncDataEnum ... arr) {
        long code = 0L;
        for (SyncDataEnum sde: arr) {
            code |= sde.code;
        }
        if (state)
            ClientCacheHelper.state |= code;
        else
            ClientCacheHelper.state &= ~ code;
    }

    public static synchronized void resetState() {
        ClientCacheHelper.state = Long.MAX_VALUE;
    }

    /**
     * Posts the token and current store id as a form with 10-second connect and read timeouts;
     * only an HTTP 200 with a non-null body that parses to RC_OK updates the stored options, and
     * any exception is printed and dropped.
     */
    static void updateStoreOption() {
        try {
            HttpRequest req = HttpRequest.post(MMCUtil.getUrl("api/store/getoptions.do"));
            req.connectTimeout(10000);
            req.readTimeout(10000);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", MemCache.getToken());
            Context ctx = DmBTSPPApplication.getContext();

            params.put("storeid", PreferenceCache.getCurrentStoreIdStr(ctx));
            req.form(params);

            int code = req.ok() ? HttpURLConnection.HTTP_OK : req.code();
            if (code != HttpURLConnection.HTTP_OK)
                return;

            String response = req.body();
            Log.d("--------------------response:" + response);

            if (response == null)
                return;

            QueryResponse<StoreOption> queryResponse =
                    JSON.parseObject(response, new TypeReference<QueryResponse<StoreOption>>() {});
            if (queryResponse.getCode() == IResponseCode.RC_OK)
                PreferenceCache.setStoreOption(queryResponse.getItems());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
