/*
 * Keeps a repeating heartbeat to the store server while registered. enter registers a receiver and
 * sets a one-shot alarm ten seconds ahead. Each alarm either reschedules itself or starts a
 * background POST, and that task sets the next alarm when it ends. lastHeatBeatTime is shared by
 * these steps, and moving it forward makes the next alarm skip the request. quit cancels the alarm
 * and unregisters, which ends the chain.
 */
package com.dm.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.kevinsawicki.http.HttpRequest;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.activity.HomeActivity;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class HeartBeatUtil {
    private static HeartBeatUtil heartBeatUtil = new HeartBeatUtil();

    public static HeartBeatUtil getInstance() {
        return heartBeatUtil;
    }

    private static final String HEART_BEAT_ID = "id";
    /**
     * The full class name, used by both the alarm intent and the receiver's filter so the receiver
     * gets only these alarms.
     */
    private static final String HEART_BEAT_PADDING_ACTION = HeartBeatUtil.class.getName();
    private PendingIntent pendingIntent;
    private long lastHeatBeatTime= 0;
    private Context context;

    /**
     * An alarm arriving under 10000 ms after this call reschedules instead of posting. For
     * example, an alarm set at t=0 fires at t=10000; a reset at t=4000 leaves 6000 ms elapsed, so
     * no request is sent.
     */
    public void resetLastHeatBeatTime(){
        lastHeatBeatTime = System.currentTimeMillis();

    }

    private AlarmManager alarmManager;

    /**
     * Stamps now into lastHeatBeatTime and the intent's id extra, then sets a wake-up alarm ten
     * seconds ahead. pendingIntent is replaced so stop cancels the latest alarm.
     */
    private void sendNotification(Context context) {
        lastHeatBeatTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 10);
        Intent intent = new Intent(HEART_BEAT_PADDING_ACTION);
        intent.putExtra(HEART_BEAT_ID, lastHeatBeatTime);
        pendingIntent = PendingIntent.getBroadcast(context, -1,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // setExact is called by reflection; if that throws, control falls through to the plain set
        // call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method method = AlarmManager.class.getMethod("setExact", int.class,
                        long.class, PendingIntent.class);
                method.invoke(alarmManager, AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), pendingIntent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                pendingIntent);
    }

    /**
     * enter and quit keep it at 0 or 1, so repeated enter calls are ignored until quit.
     */
    private static int lock_register = 0;
    public synchronized void enter(Context context){
        if(lock_register > 0){
            return;
        }
        this.context = context;
        alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter(HEART_BEAT_PADDING_ACTION);
        context.registerReceiver(receiver, filter);
        sendNotification(context);
        lock_register++;
    }

    public synchronized void quit(){
        if(lock_register <= 0){
            return;
        }
        stop();
        lock_register--;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // The receiver went away with its destroyed activity.
        }
    }

    /**
     * Restarts the ten-second wait from now; needs enter to have run, which sets context and
     * alarmManager.
     */
    public void change(){
        stop();
        lastHeatBeatTime = System.currentTimeMillis();
        sendNotification(context);
    }

    private void stop(){
        if(alarmManager != null){
            alarmManager.cancel(pendingIntent);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a positive timestamp extra (default -1) only reschedules.
            if(intent.getLongExtra(HEART_BEAT_ID, - 1) <= 0){
                sendNotification(context);
                return;
            }

            // An alarm fires about 10000 ms after its own stamp, so this branch is hit when
            // resetLastHeatBeatTime or change moved the stamp later.
            if(System.currentTimeMillis() - lastHeatBeatTime < 10000){
                sendNotification(context);
            }else {
                new AsyncHeartBeatTask().execute();
            }
        }

    };

     private class AsyncHeartBeatTask extends AsyncTask<String, Integer, Integer> {
        private static final int REQUEST_SUCCESS = 1;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                HttpRequest request = HttpRequest.post(MMCUtil.getUrl("api/store/heartbeat.do"));

                request.connectTimeout(10000);
                request.readTimeout(10000);

                Map map = new HashMap();
                map.put("token", MemCache.getToken());
                map.put("storeid", PreferenceCache.getCurrentStoreIdStr(DmBTSPPApplication.getContext()));
                request.form(map);

                // The body is parsed only on HTTP 200; any exception is swallowed and the task
                // still returns success.
                if((request.ok() ? HttpURLConnection.HTTP_OK : request.code()) == HttpURLConnection.HTTP_OK){
                    String resp = request.body();
                    if(resp != null) {
                        ApiResponse apiResponse = JSON.parseObject(resp,
                                new TypeReference<ApiResponse>() {
                                });

                        if(apiResponse.getCode() == IResponseCode.RC_OK){
                            long cn = apiResponse.getCn();
                            // Employee, work-order and work-queue bits refresh employees and
                            // orders. Reservations refresh only when none of those is set, so cn =
                            // (1<<5)|(1<<14) skips the reservation refresh.
                            if(hasCN(cn, CN_EMPLOYEE) || hasCN(cn, CN_WorkOrder) || hasCN(cn, CN_WorkQueue)){
                                HomeActivity.notifyEmployeeChange();
                                HomeActivity.notifyOrderChange();
                            }else if (hasCN(cn, CN_RESERVATION)){
                                HomeActivity.notifyReservationChange();
                            }
                        }
                    }
                }

            } catch (Exception e){

            }
            return REQUEST_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // Locks the same instance as enter and quit; rescheduling only while registered lets
            // quit stop the cycle.
            synchronized (HeartBeatUtil.this) {
                if (lock_register > 0) {
                    sendNotification(context);
                }
            }
        }
    }

    private static final long CN_EMPLOYEE       = 1L << 5;
    private static final long CN_WorkOrder      = 1L << 9;
    private static final long CN_WorkQueue      = 1L << 20;
    private static final long CN_RESERVATION    = 1L << 14;

    /**
     * True when every bit of item is set in sum.
     */
    private boolean hasCN(long sum, long item){
        return (sum & item) == item;
    }
}
