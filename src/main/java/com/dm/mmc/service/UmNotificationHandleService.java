/*
 * Receives push messages through the UmPushHelper listener and turns the supported types into
 * system notifications that open HomeActivity. onMessage reads the type extra. wx messages are
 * also rebroadcast under SERVICE_TAG. mms messages carry a Reservation and mporder messages carry
 * a store id; both are filtered by store and role and then tell the home screen. workorder
 * messages pass without checks. Each notification is posted with the store id as its tag and a
 * per-kind id, so a later push of the same kind for the same store replaces the earlier one.
 */
package com.dm.mmc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.UmPushHelper;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.Reservation;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;
import com.umeng.message.entity.UMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UmNotificationHandleService extends Service implements UmPushHelper.OnMessageListener {
    private static final String TAG_TYPE = "type";
    private static final String TAG_NOTIFY = "notifyType";
    private static final String TAG_RESERVATION = "NOTIFYID_RESERVATION";
    private static final String TAG_WX_MP_ORDER = "NOTIFYID_WXMPORDER_";
    public static final String SERVICE_TAG = UmNotificationHandleService.class.getName();

    private static final String TYPE_MP_ORDER = "mporder";
    private static final String TYPE_WX = "wx";
    private static final String TYPE_MMS = "mms";
    private static final String TYPE_WORK_ORDER = "workorder";
    private static final String FIELD_STORE_ID = "storeId";

    public static final int NOTIFY_ID_RESERVATION = 10045;
    /**
     * Ids run from 10046 to 10050 after the base; a new reservation, for example, is 10050.
     */
    public static final int NOTIFY_ID_WORKORDER = NOTIFY_ID_RESERVATION + 1;
    public static final int NOTIFY_ID_WXMPORDER = NOTIFY_ID_RESERVATION + 2;
    public static final int NOTIFY_ID_WE_CHAT_SERVICE = NOTIFY_ID_RESERVATION + 3;
    public static final int NOTIFY_ID_CANCEL_RESERVATION = NOTIFY_ID_RESERVATION + 4;
    public static final int NOTIFY_ID_NEW_RESERVATION = NOTIFY_ID_RESERVATION + 5;

    /**
     * Holds reservation ids whose next push should be swallowed; an id is removed when its push
     * arrives, so it suppresses only one push.
     */
    private static final Set<Integer> reservationIds = new HashSet<>();

    public static void addId(int nReservationId) {
        reservationIds.add(nReservationId);
    }

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        UmPushHelper umPushHelper = UmPushHelper.getInstance();
        // This instance becomes the push listener as soon as it is created.
        umPushHelper.setListener(this);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(SERVICE_TAG, SERVICE_TAG,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(SERVICE_TAG);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessage(UMessage msg) {
        Log.d("DM_UMLog", "Service handle message");
        Context context = DmBTSPPApplication.getContext();
        Map<String, String> extra = msg.extra;
        String type = extra.get(TAG_TYPE);

        // Defaults to the current store; the mms and mporder branches replace it with the store
        // from the payload.
        int nStoreId = AsyncMemCacheUtils.getCurrentStore().getId();

        int nType;
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (TYPE_WX.equals(type)) {
            nType = NOTIFY_ID_WE_CHAT_SERVICE;

            Intent broadCast = new Intent();
            // The broadcast action equals SERVICE_TAG and carries the type extra, for receivers
            // inside the app.
            broadCast.setAction(SERVICE_TAG);
            broadCast.putExtra(TAG_TYPE, type);
            sendBroadcast(broadCast);
        } else if (TYPE_MMS.equals(type)) {
            Reservation reservation = JSON.parseObject(msg.custom, Reservation.class);

            if (reservationIds.contains(reservation.getId())) { // 判断此推送是否是由客户端主动请求的消息
                reservationIds.remove(reservation.getId());
                return;
            }

            nStoreId = reservation.getStoreId();

            // A true result drops the push without notifying.
            if (checkPermission(nStoreId)) {
                return;
            }

            // A distinct type per store keeps intents for different stores from matching, so
            // FLAG_UPDATE_CURRENT doesn't overwrite another store's extras.
            intent.setType(TAG_RESERVATION + nStoreId);
            intent.putExtra(FIELD_STORE_ID, reservation.getStoreId());

            // NEW and CANCELED states also wake the app; any other state uses the base reservation
            // id.
            switch (reservation.getState()) {
                case NEW:
                    DmBTSPPApplication.weekUpApp(DmBTSPPApplication.application, HomeActivity.class);
                    nType = NOTIFY_ID_NEW_RESERVATION;
                    break;

                case CANCELED:
                    DmBTSPPApplication.weekUpApp(DmBTSPPApplication.application, HomeActivity.class);
                    nType = NOTIFY_ID_CANCEL_RESERVATION;
                    break;

                default:
                    nType = NOTIFY_ID_RESERVATION;
                    break;
            }

            HomeActivity.notifyReservationChange(nType);
        } else if (TYPE_WORK_ORDER.equals(type)) {
            nType = NOTIFY_ID_WORKORDER;
        }
        else if ("mporder".equals(type)) {
            // The mporder payload is parsed as a generic JSON object, and storeId is read from it
            // as an int.
            JSONObject jsonObject = JSON.parseObject(msg.custom);
            nStoreId = jsonObject.getIntValue("storeId");

            if (checkPermission(nStoreId)) {
                return;
            }

            String text = getString(R.string.notify_new_mp_order);
            MMCUtil.syncForcePrompt(text);
            intent.setType(TAG_WX_MP_ORDER + nStoreId); // 此处设置Type， 确保每个门店都有1个微信订单
            intent.putExtra(FIELD_STORE_ID, nStoreId);
            HomeActivity.notifyMpOrderChange();
            nType = NOTIFY_ID_WXMPORDER;
        }
        else {
            return;
        }

        intent.putExtra(TAG_NOTIFY, nType);
        // Using nType as the request code gives each kind of notification its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,  nType, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, SERVICE_TAG)
                .setSmallIcon(R.drawable.ic_mmc)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        if (notificationManager != null) {
            // One notification slot per kind per store, and a later push replaces the earlier one.
            // For example, a new reservation for store 12 uses tag "12" with id 10050.
            notificationManager.notify(String.valueOf(nStoreId), nType, notification);
        }
    }

    /**
     * Returns true when a push should be dropped. BOSS is never filtered. Any other role is
     * filtered when the store differs from the current one, and EMPLOYEE is filtered even for the
     * current store.
     */
    private boolean checkPermission(int nStoreId) {
        if (MemCache.getRole() != Role.BOSS && AsyncMemCacheUtils.getCurrentStore().getId() != nStoreId) {
            return true;
        }
        return MemCache.getRole() == Role.EMPLOYEE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported, so this service only runs as a started service.
        return null;
    }

}
