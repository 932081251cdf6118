/*
 * Converts hover events into touch events and reaches MotionEvent's source and down-time setters
 * through reflection. The Method handles are looked up once at class load through
 * CompatUtils.getMethod, and the wrappers call them through CompatUtils.invoke with a fallback
 * value, 0 for getSource. convertHoverToTouch maps hover enter, move and exit to down, move and
 * up, and keeps the current gesture's down time in shared static state so all events of one hover
 * sequence share it.
 */
package com.elvator.common;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MotionEventCompatUtils {

    /**
     * Match MotionEvent's hover action codes, kept as plain ints so the switch can compare them.
     */
    public static final int ACTION_HOVER_MOVE = 7;
    public static final int ACTION_HOVER_ENTER = 9;
    public static final int ACTION_HOVER_EXIT = 10;

	private static final Class<?> CLASS_MotionEvent;

	static {
		CLASS_MotionEvent = MotionEvent.class;
	}

    private static final Method METHOD_getSource
		= CompatUtils.getMethod(MotionEvent.class, "getSource");
    private static final Method METHOD_setSource
		= CompatUtils.getMethod(MotionEvent.class, "setSource", Integer.TYPE);

    private static final Method METHOD_setDownTime
		= CompatUtils.getMethod(MotionEvent.class, "setDownTime", Long.TYPE);

	private MotionEventCompatUtils() {
	}

    public static int getSource(MotionEvent event) {
        return (Integer) CompatUtils.invoke(
				event, 0, METHOD_getSource);
    }

    public static void setSource(MotionEvent event, int source) {
        CompatUtils.invoke(event, null, METHOD_setSource, source);
    }

    public static void setDownTime(MotionEvent event, long downTime) {
        CompatUtils.invoke(event, null, METHOD_setDownTime, downTime);
    }

    private static long sPreviousDownTime = 0;

    /*
     * @see android.os.SystemClock#uptimeMillis
     * @see android.view.MotionEvent
     */
    public static MotionEvent convertHoverToTouch(MotionEvent hoverEvent) {
        // Works on a copy so the caller's hover event is left unchanged; the caller owns the
        // returned event.
        MotionEvent event = MotionEvent.obtain(hoverEvent);
        
        long downTime = sPreviousDownTime;
        final int action = event.getAction();
        switch (action) {
            case ACTION_HOVER_ENTER:
                event.setAction(MotionEvent.ACTION_DOWN);
                // Enter starts a gesture, and the stored down time lets the following move and
                // exit events reuse it.
                sPreviousDownTime = downTime = SystemClock.uptimeMillis();
                break;
            case ACTION_HOVER_MOVE:
                event.setAction(MotionEvent.ACTION_MOVE);
                break;
            case ACTION_HOVER_EXIT:
                event.setAction(MotionEvent.ACTION_UP);
                // Exit resets the stored value, but this event still gets the earlier down time
                // already held in downTime.
                sPreviousDownTime = 0;
                break;
            default:
                // Other actions keep their own down time.
                downTime = event.getDownTime();
                break;
        }
        
        setSource(event, InputDevice.SOURCE_TOUCHSCREEN);
        setDownTime(event, downTime);
        
        return event;
    }
}
