/*
 * Sends SMS batches for a boss and store and reports their outcome through an SmsLinkage client.
 * disposeSendSmsRequest turns a JSON batch into missions, stores them under a boss/store key, and
 * hands each one to SmsSender with a PendingIntent whose extras name the mission. The sent
 * broadcast, or a main-looper message for a mission with no number, reaches handleSendResult,
 * which marks that mission and reports progress or, once every mission has a result, the final
 * totals. Start commands only forward preference or network notices to the linkage client.
 */
package com.dm.mmc.smsservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SentMission;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmsService extends Service {

    private static final String BOSS_ID_KEY = "bossId";
    private static final String STORE_ID_KEY = "storeId";
    private static final String ID_KEY = "id";
    /**
     * The sent PendingIntents and the receiver filter registered in onCreate both use this action,
     * so they must keep using the same constant.
     */
    private static final String SENT_BROADCAST_ACTION = SmsService.class.getName();
    private static final String PERFERENCE_CHANGE_ACTION = "smsservice.preferencechange.action";
    /**
     * Static and incremented for each PendingIntent. The platform compares intents without their
     * extras, so reusing a request code would return the existing PendingIntent for this action,
     * with its old mission id.
     */
    private static int BROADCAST_REQUESTCODE = 0;

    private SmsLinkage smsLinkageClient;
    private SmsSender mSmsSender;
    /**
     * Holds the current batch for each key from getSentRequestKey; a new batch for the same key
     * replaces the old list.
     */
    private final Map<String, List<SentMission>> missions = new HashMap<String, List<SentMission>>();
    /**
     * Next mission id. Never reset, so a late result of a replaced batch matches no new mission.
     */
    private int nextMissionId = 0;

    private final BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code the SMS stack set for this sent intent: Activity.RESULT_OK on
            // success, otherwise an SmsManager error code.
            int resultCode = this.getResultCode();
            handleSendResult(intent, resultCode);
        }
    };

    // Missions without a phone number are reported as failed
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            handleSendResult(intent, SmsManager.RESULT_ERROR_NULL_PDU);
        }
    };

    /**
     * Marks the mission named by the id extra as sent, then rescans its whole batch; missing
     * extras read as -1. For example, with three missions the first result reports progress 1 of
     * 3. When the third arrives, sentedNum is 3 and the final report carries the count and phones
     * of missions not marked successful. It also carries the reason of the last such mission in
     * list order.
     */
    private void handleSendResult(Intent intent, int resultCode) {
        int bossId = intent.getIntExtra(BOSS_ID_KEY, -1);
        int storeId = intent.getIntExtra(STORE_ID_KEY, -1);
        int id = intent.getIntExtra(ID_KEY, -1);

        String sentRequestKey = getSentRequestKey(bossId, storeId);
        List<SentMission> sentMissionList = missions.get(sentRequestKey);

        // There is no batch for this key, for example for a boss/store that sent nothing in this
        // process, so nothing is reported.
        if (Fusion.isEmpty(sentMissionList)) {
            return;
        }

        int totalCount = sentMissionList.size();
        int failedcount = 0;
        int failedreason = 0;
        int sentedNum = 0;
        List<String> failedPhones = new ArrayList<String>();

        for (SentMission mission : sentMissionList) {
            if (id == mission.getId()) {
                mission.setSuccess(resultCode == Activity.RESULT_OK);
                mission.setFailreason(resultCode);
                mission.setSented(true);
            }

            if (mission.isSented()) {
                sentedNum++;
            }

            if (!mission.isSuccess()) {
                failedcount++;
                failedreason = mission.getFailreason();
                failedPhones.add(mission.getPhoneNumber());
            }
        }

        if (totalCount == sentedNum) {
            smsLinkageClient.sendSMSSenderNotifyResult(bossId,
                    storeId, totalCount, failedcount, failedreason,
                    failedPhones);
        } else {
            smsLinkageClient.sendSMSSenderNotifyProgress(bossId, storeId,
                    sentedNum, totalCount);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        smsLinkageClient = new SmsLinkage(this);
        mSmsSender = SmsSender.getInstance(this);
        IntentFilter filter = new IntentFilter(SENT_BROADCAST_ACTION);
        this.registerReceiver(sentBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart of the service, sends no notice. Any action other than
        // the preference change, including none, counts as a network change.
        if (intent != null) {
            String action = intent.getAction();
            if (PERFERENCE_CHANGE_ACTION.equals(action)) {
                smsLinkageClient.notifyPreferenceChange();
            } else {
                smsLinkageClient.notifyNetworkChange();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * smssend is a JSON array of SendSmsItem. Each phone number of each item becomes one mission
     * with an id unique across batches, e.g. items with 2 and 1 numbers give three consecutive ids. Any exception
     * is printed and the batch is dropped.
     */
    public void disposeSendSmsRequest(int bossId,
                                      int storeId, String smssend) {
        try {
            SmsManager smsManager = SmsManager.getDefault();

            List<SentMission> sentMissionList = new ArrayList<SentMission>();
            List<SendSmsItem> sendSmsItemlist = JSON.parseArray(smssend, SendSmsItem.class);
            Iterator<SendSmsItem> iterator = sendSmsItemlist.iterator();
            while (iterator.hasNext()) {
                SendSmsItem item = iterator.next();
                if (item == null) {
                    continue;
                }
                List<String> phoneNumbers = item.getPhoneNumber();
                for (String phoneNumber : phoneNumbers) {
                    SentMission mission = new SentMission();
                    mission.setId(nextMissionId++);
                    mission.setPhoneNumber(phoneNumber);
                    mission.setContent(item.getContent());
                    sentMissionList.add(mission);
                }
            }

            // The batch is stored before any send starts, so a result that arrives quickly finds
            // its mission.
            missions.put(getSentRequestKey(bossId, storeId), sentMissionList);

            for (SentMission sentMission : sentMissionList) {
                Intent intent = new Intent(SENT_BROADCAST_ACTION);
                intent.putExtra(BOSS_ID_KEY, bossId);
                intent.putExtra(STORE_ID_KEY, storeId);
                intent.putExtra(ID_KEY, sentMission.getId());

                ArrayList<String> divideMessages = smsManager.divideMessage(sentMission.getContent());
                ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
                for (int i = 0; i < divideMessages.size(); i++) {
                    // Only the last part gets a PendingIntent and the other parts get null, so
                    // each mission's id rides on at most one sent broadcast.
                    if (i == divideMessages.size() - 1) {
                        PendingIntent pendingIntent = PendingIntent
                                .getBroadcast(
                                        this,
                                        BROADCAST_REQUESTCODE++,
                                        intent,
                                        PendingIntent.FLAG_ONE_SHOT);
                        sentPendingIntents.add(pendingIntent);
                    } else {
                        sentPendingIntents.add(null);
                    }
                }

                String phoneNumber = sentMission.getPhoneNumber();
                // An empty or null number is not sent. Its intent goes through mHandler instead,
                // so the failure is handled later on the main looper, with RESULT_ERROR_NULL_PDU
                // as the code.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    mSmsSender.sendSms(phoneNumber, divideMessages,
                            sentPendingIntents,
                            smsLinkageClient.getSlotId());
                } else {
                    Message message = Message.obtain();
                    message.obj = intent;
                    mHandler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the map key: (3, 7) gives "bossId=3,storeId=7". MessageFormat adds the locale's digit
     * grouping to larger numbers, which is harmless because put and get both build the key here.
     */
    private String getSentRequestKey(int bossId, int storeId) {
        return MessageFormat.format("bossId={0},storeId={1}", bossId, storeId);
    }

    /**
     * Starts the service with the preference-change action, which onStartCommand turns into
     * notifyPreferenceChange.
     */
    public static void PreferenceChange(Context context) {
        Intent intent = new Intent(SmsService.PERFERENCE_CHANGE_ACTION);
        intent.setClass(context, SmsService.class);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        smsLinkageClient.disconnect();
        // Unregisters the receiver registered in onCreate, so sent results that arrive after this
        // are not reported.
        this.unregisterReceiver(sentBroadcastReceiver);
        super.onDestroy();
    }
}
