package com.dm.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dm.mmc.service.UmNotificationHandleService;
import com.umeng.message.entity.UMessage;

/**
 * Wrapper over the push SDK. Messages the SDK delivers (handleMessage) go to the listener on the
 * main thread while push is on: init turns it on, clearAlias turns it off for the account.
 */
public class UmPushHelper {

    public interface OnMessageListener {
        void onMessage(UMessage msg);
    }

    private static final UmPushHelper instance = new UmPushHelper();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnMessageListener listener;
    private boolean enabled;

    private UmPushHelper() {
    }

    public static UmPushHelper getInstance() {
        return instance;
    }

    /**
     * Runs before privacy consent; the SDK needs nothing here.
     */
    public void preInit() {
    }

    public void init() {
        enabled = true;
    }

    public void clearAlias() {
        enabled = false;
    }

    public void setListener(OnMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Entry point for the SDK's custom messages.
     */
    public void handleMessage(final UMessage msg) {
        mainHandler.post(() -> {
            if (enabled && listener != null) {
                listener.onMessage(msg);
            }
        });
    }

    /**
     * Registers a receiver for the broadcast UmNotificationHandleService sends on a WeChat message;
     * each one sends an empty message to handler. The caller unregisters it.
     */
    public BroadcastReceiver registerReceiver(Context context, final Handler handler) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.sendEmptyMessage(0);
            }
        };
        IntentFilter filter = new IntentFilter(UmNotificationHandleService.SERVICE_TAG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }
}
