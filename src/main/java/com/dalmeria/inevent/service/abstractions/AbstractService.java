package com.dalmeria.inevent.service.abstractions;

import android.content.Context;

import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the services that keep their bus and one Retrofit implementation of their Calls
 * interface. Registering the service on the bus is left to its owner.
 */
public abstract class AbstractService {
    private EventBus bus;
    private Object calls;

    public AbstractService(EventBus bus, Class<?> callsClass, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(callsClass);
    }

    public EventBus getBus() {
        return bus;
    }

    public <T> T getCalls(Class<T> callsClass) {
        return callsClass.cast(calls);
    }
}
