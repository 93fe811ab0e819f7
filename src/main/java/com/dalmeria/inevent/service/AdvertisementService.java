/*
 * Bridges an EventBus to one Retrofit call. Posting AdFindEvent makes onAdFind request the event's
 * ads on an EventBus background thread, and the answer comes back on the same bus as AdFoundEvent.
 * onAdFind runs only once this object is registered on that bus. Replies of any HTTP status are
 * passed on as they are, while a transport failure posts AdFoundEvent with a null response.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The ads of an event, answered as the raw reply whose "data" array holds them.
 */
public class AdvertisementService {
    private EventBus bus;
    private Calls calls;

    public AdvertisementService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    public interface Calls {
        @GET("?action=ad.find")
        Call<JsonObject> find(@Query("eventID") Integer eventID);
    }

    public static class AdFindEvent {
        public Event event;

        public AdFindEvent(Event event) {
            this.event = event;
        }
    }

    /**
     * response is null when the request got no reply.
     */
    public static class AdFoundEvent {
        public Response<JsonObject> response;

        public AdFoundEvent(Response<JsonObject> response) {
            this.response = response;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAdFind(AdFindEvent ev) {
        // ev.event must be non-null. enqueue returns at once, so the reply is posted later from
        // the callback.
        calls.find(ev.event.getEventID()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                bus.post(new AdFoundEvent(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                bus.post(new AdFoundEvent(null));
            }
        });
    }
}
