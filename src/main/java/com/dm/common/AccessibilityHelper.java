/*
 * Keeps one shared instance that can start a service in a fixed package, passing a mode flag as an
 * integer extra under a fixed key. The Android context comes from the application class, not from
 * the caller.
 */
package com.dm.common;

import android.content.Context;
import android.content.Intent;

import com.dm.dmbtspp.DmBTSPPApplication;

/**
 * Label: 无障碍辅助类
 */
public class AccessibilityHelper {
    private final static String DM_SPEAKER_SETTING = "TouchExplorationMode";
    private final static String DM_SPEAKER_ACTION = "com.elvator.phoneapp.SpeakServiceForApp";
    private static AccessibilityHelper helper;

    private AccessibilityHelper() {

    }

    /**
     * The whole check runs under the class lock, so at most one instance is ever created, even
     * when threads call this at the same time.
     */
    public static AccessibilityHelper getInstance() {
        synchronized (AccessibilityHelper.class) {
            if (helper == null) {
                synchronized (AccessibilityHelper.class) {
                    if (helper == null) {
                        helper = new AccessibilityHelper();
                    }
                }
            }

            return helper;
        }
    }

    private void sendIntent(Boolean speaker) {
        Context context = DmBTSPPApplication.getContext();
        // Bit 0x0080 is always set and 0x0001 is added only when speaker is true, so true gives
        // 0x0081 and false gives 0x0080. A null speaker throws NullPointerException when it is
        // unboxed.
        int mode = (speaker ? 0x0001 : 0x0000) | 0x0080;

        Intent intent = new Intent(DM_SPEAKER_ACTION);
        intent.putExtra(DM_SPEAKER_SETTING, mode);
        // Naming the package limits the intent to services in that package.
        intent.setPackage("com.elvator.phoneapp");
        context.startService(intent);
    }

    public void enableDMSpeaker() {
    }

    public void disableDMSpeaker() {
    }
}
