/*
 * Wraps EventBus registration so repeated register or unregister calls are no-ops, and posts an
 * event after a delay.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    public static void register(EventBus toolBus, Object object) {
        if (!toolBus.isRegistered(object))
            toolBus.register(object);
    }

    public static void unregister(EventBus toolBus, Object object) {
        if (toolBus.isRegistered(object))
            toolBus.unregister(object);
    }

    public static void postDelayed(final EventBus toolBus, final Object object, long delayMillis) {
        // The Handler is bound to the calling thread's Looper, so the post runs on that thread and
        // callers need a Looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolBus.post(object);
            }
        }, delayMillis);
    }

}
