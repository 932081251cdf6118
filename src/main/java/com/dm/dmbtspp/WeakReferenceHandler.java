/*
 * Handler base class that holds its owner only through a weak reference and hands each message,
 * with the owner, to a subclass.
 */
package com.dm.dmbtspp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
    private final WeakReference<T> mParentRef;

    public WeakReferenceHandler(T parent) {
        mParentRef = new WeakReference<>(parent);
    }

    public WeakReferenceHandler(T parent, Looper looper) {
        super(looper);
        mParentRef = new WeakReference<>(parent);
    }

    @Override
    public final void handleMessage(Message msg) {
        T parent = getParent();
        // Once the owner has been garbage collected, messages are dropped silently.
        if (parent == null)
            return;

        handleMessage(msg, parent);
    }

    protected T getParent() {
        return mParentRef.get();
    }

    protected abstract void handleMessage(Message msg, T parent);
}
