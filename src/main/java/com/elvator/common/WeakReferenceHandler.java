/*
 * Handler base that holds its owner through a WeakReference and passes the owner to the subclass's
 * two-argument handleMessage. Once the owner has been collected, messages are silently dropped, so
 * queued messages never keep it alive.
 */
package com.elvator.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler
{
    private final WeakReference<T> mParentRef;

    public WeakReferenceHandler(T parent)
    {
	mParentRef = new WeakReference<T>(parent);
    }

    public WeakReferenceHandler(T parent, Looper looper)
    {
	super(looper);
	mParentRef = new WeakReference<T>(parent);
    }

    @Override
    public final void handleMessage(Message msg)
    {
	T parent = getParent();
	if (parent == null)
	    return;

	handleMessage(msg, parent);
    }

    protected abstract void handleMessage(Message msg, T parent);

    protected T getParent()
    {
	return mParentRef.get();
    }
}
