/*
 * Keeps the app in the foreground with a persistent notification showing the logged-in account.
 * Every 30 seconds on the main thread, it polls in-memory caches and announces new or cancelled
 * reservations and pending Mp orders with audio clips. Commands arrive as an int extra through
 * startService or bindService and are dispatched by handleIntent: start shows the foreground
 * notification once, and stop ends the service. The poll runnable and both handlers are static, so
 * one schedule is shared across service instances; onDestroy cancels it, and the binder can run a
 * poll immediately.
 */
package com.dm.mmc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.elvator.support.Fusion;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Reservation;
import com.dm.mms.enumerate.ReservState;
import com.dm.ui.activity.HomeActivity;

import java.util.List;

/**
 * 后台保活Service
 */

public class KeepNotificationService extends Service {

    /**
     * Also used as the notification channel's id, name and description.
     */
    public static final String SERVICE_NAME = KeepNotificationService.class.getName();
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;

    public static final int OPTION_NONE = -1;
    public static final int OPTION_STOP = 240;
    public static final int OPTION_START = 241;

    public static final String KEY_OPTION = "option";
    /**
     * Read and written through synchronized accessors; it makes repeated start commands return
     * early instead of calling startForeground again.
     */
    private boolean running = false;

    /**
     * Message codes select clips. 1 plays you_have and queues 2 after 500 ms; 2 plays one and
     * queues 3 after another 500 ms; 3 plays reservation_handle. So a single 1 produces a
     * three-part sequence over about a second. 4 plays the cancel clip and 5 the notification
     * clip.
     */
    private static final Handler playReservation = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                playClip(DmBTSPPApplication.getContext(), R.raw.cancel_reservation);
            } else if (msg.what == 1) {
                playClip(DmBTSPPApplication.application, R.raw.you_have);
                playReservation.sendEmptyMessageDelayed(2, 500);
            } else if (msg.what == 2) {
                playClip(DmBTSPPApplication.application, R.raw.one);
                playReservation.sendEmptyMessageDelayed(3, 500);
            } else if (msg.what == 3) {
                playClip(DmBTSPPApplication.application, R.raw.reservation_handle);
            } else if (msg.what == 5) {
                playClip(DmBTSPPApplication.application, R.raw.notification);
            }
        }
    };
    private static final Handler checkedReservationHandler = new Handler(Looper.getMainLooper());
    private static final Runnable checkReservationRunnable = new Runnable() {
        @Override
        public void run() {
            // The reservation checks run only when strong notify is enabled; the Mp order check
            // below runs regardless.
            if (PreferenceCache.isEnableStrongNotifyReservation(DmBTSPPApplication.application)) {
                List<Reservation> mems = MemCache.getMemoryReservations();
                // A NEW reservation takes priority; cancellations are checked only when no
                // reservation is new.
                if (findNewReservation(mems)) {
                    playReservation.sendEmptyMessage(1);
                    DmBTSPPApplication.weekUpApp(DmBTSPPApplication.application, HomeActivity.class);
                    HomeActivity.notifyReservationChange(UmNotificationHandleService.NOTIFY_ID_NEW_RESERVATION);
                } else {
                    List<Reservation> cancelList = MemCache.getCancelReservations(mems);
                    if (!Fusion.isEmpty(cancelList)) {
                        playReservation.sendEmptyMessage(4);
                        DmBTSPPApplication.weekUpApp(DmBTSPPApplication.application, HomeActivity.class);
                        HomeActivity.notifyReservationChange(UmNotificationHandleService.NOTIFY_ID_CANCEL_RESERVATION);
                    }
                }
            }

            // Plays the clip again on every poll for as long as the cached order list stays
            // non-empty.
            if (!Fusion.isEmpty(MemCache.getMemoryMpOrderList())) {
                playReservation.sendEmptyMessage(5);
            }

            // Removing before posting leaves a single pending poll, so polls started from onCreate
            // or the binder don't stack up.
            checkedReservationHandler.removeCallbacks(checkReservationRunnable);
            checkedReservationHandler.postDelayed(checkReservationRunnable, 30 * 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the channel is created with its sound set to null, so the
        // persistent notification makes no sound.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(SERVICE_NAME, SERVICE_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(SERVICE_NAME);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }

        /* 开始验证是否有新的预约 */
        checkedReservationHandler.removeCallbacks(checkReservationRunnable);
        // The first poll runs 30 s after creation, and each run then schedules the next.
        checkedReservationHandler.postDelayed(checkReservationRunnable, 30 * 1000);
    }

    /**
     * A null intent is ignored, and a missing or unknown option does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int option = intent.getIntExtra(KEY_OPTION, OPTION_NONE);
        switch (option) {
            case OPTION_START:
                startNotification();
                break;

            case OPTION_STOP:
                stopSelf();
                break;

            default:
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also honors the option extra, but bindNotificationService sends no extra, so
        // binding that way only creates the service.
        handleIntent(intent);
        return new KeepAppServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The poll has to be cancelled here because its static handler and runnable would
        // otherwise keep running after the service is gone.
        checkedReservationHandler.removeCallbacks(checkReservationRunnable);
        notificationManager.cancelAll();
        stopForeground(true);
        setRunning(false);
        super.onDestroy();
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private synchronized boolean isRunning() {
        return this.running;
    }

    private void startNotification() {
        if (isRunning()) {
            return;
        }
        setRunning(true);

        Context context = DmBTSPPApplication.getContext();
        String tel = PreferenceCache.getAccountTel(context);
        String name = PreferenceCache.getAccountName(context);

        // Falls back to the phone number when no account name is stored.
        name = Fusion.isEmpty(name) ? tel : name;

        Intent mainIntent = new Intent(context, HomeActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent, which opens
        // HomeActivity as a launcher main intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_mmc)
                .setContentTitle("点明云记账")
                .setContentText("当前登录帐号:" + name)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(SERVICE_NAME);
        }

        // Shown under id 1; the cancelAll call in onDestroy also clears it.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private static void playClip(Context context, int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        // Each clip gets its own player, which releases itself when playback ends.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Returns true at the first NEW item; a null or empty list gives false.
     */
    private static boolean findNewReservation(List<Reservation> reservationList) {
        if (Fusion.isEmpty(reservationList)) {
            return false;
        }

        for (Reservation item : reservationList) {
            if (item.getState() == ReservState.NEW) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("rawtypes")
    public static void startNotificationService(Context context) {
        // Delivers OPTION_START as an int extra, which onStartCommand reads back through
        // handleIntent.
        ServiceLifeHelper.getInstance()
                .startService(context, KeepNotificationService.class, new ServiceLifeHelper
                        .ParamsBuilder()
                        .put(KEY_OPTION, OPTION_START)
                        .toMap());
    }

    @SuppressWarnings("rawtypes")
    public static void stopNotificationService(Context context) {
        // Stop also goes through startService, so a service that isn't running is created and then
        // immediately stops itself.
        ServiceLifeHelper.getInstance()
                .startService(context, KeepNotificationService.class, new ServiceLifeHelper
                        .ParamsBuilder()
                        .put(KEY_OPTION, OPTION_STOP)
                        .toMap());
    }

    public static void bindNotificationService(Context context, ServiceConnection conn) {
        ServiceLifeHelper.getInstance().binderService(context, KeepNotificationService.class, conn);
    }

    public static class KeepAppServiceBinder extends Binder {
        /**
         * Runs a poll now instead of waiting; that run then reschedules itself every 30 s.
         */
        public void restartCheckReservation() {
            checkedReservationHandler.removeCallbacks(checkReservationRunnable);
            checkedReservationHandler.post(checkReservationRunnable);
        }
    }

}
