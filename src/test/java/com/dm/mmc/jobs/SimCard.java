package com.dm.mmc.jobs;

import android.telephony.TelephonyManager;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** The phone's SMS service, which Robolectric leaves out: SmsManager asks it for the subscription to send on. */
final class SimCard {
    private SimCard() {
    }

    static void insert() throws Exception {
        Class<?> isms = Class.forName("com.android.internal.telephony.ISms");
        Object service = Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[]{isms},
                (o, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", service);
    }
}
