/*
 * Tracks broadcast receivers for each Context through one shared instance, so registering the same
 * receiver again first undoes the earlier registration. registerReceiver records the receiver and
 * then registers it with the Context. unregisterReceiver acts only on receivers it has recorded
 * for that Context, and it removes the record and unregisters them. sendBroadcast sends a plain
 * action-only intent.
 */
package com.dm.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按页面记录已注册的广播接收器，重复注册前先注销
 */
public class LocalReceiverManager {
    /**
     * Each context maps to the receivers registered through this manager. A context's key stays in
     * the map after its list empties.
     */
    private Map<Context, List<BroadcastReceiver>> receiverMap = new HashMap<>();
    private static LocalReceiverManager manager;
    private LocalReceiverManager() {

    }

    public static LocalReceiverManager getInstance() {
        synchronized (LocalReceiverManager.class) {
            if (manager == null) {
                synchronized (LocalReceiverManager.class) {
                    if (manager == null) {
                        manager = new LocalReceiverManager();
                    }
                }
            }
            return manager;
        }
    }

    // 未记录过该接收器时返回 true
    private boolean checkReceiver(Context context, BroadcastReceiver receiver) {
        // Returns false only when this exact receiver is recorded under this context.
        if (receiverMap.containsKey(context)) {
            List<BroadcastReceiver> receivers = receiverMap.get(context);
            if (receivers != null && receivers.size() > 0 && receivers.contains(receiver)) {
                return false;
            }
        }
        return true;
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Unregistering first means a repeat call with the same pair replaces the earlier
        // registration instead of adding a second one, so the list never holds duplicates.
        unregisterReceiver(context, receiver);

        if (!receiverMap.containsKey(context)) {
            List<BroadcastReceiver> list = new ArrayList<>();
            list.add(receiver);
            receiverMap.put(context, list);
        } else {
            List<BroadcastReceiver> receivers = receiverMap.get(context);
            if (receivers != null) {
                receivers.add(receiver);
            }
        }
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // A receiver not recorded here is skipped, so Context.unregisterReceiver is never called
        // for it and its IllegalArgumentException for unregistered receivers cannot occur.
        if (!checkReceiver(context, receiver)) {
            List<BroadcastReceiver> receivers = receiverMap.get(context);
            if (receivers != null) {
                receivers.remove(receiver);
            }
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * The intent carries only the action, with no extras or target package.
     */
    public void sendBroadcast(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
}
