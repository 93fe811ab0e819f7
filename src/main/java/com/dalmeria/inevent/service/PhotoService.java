/*
 * Loads pages of an event's photos through the photo.find action whenever a GetPhotosEvent is
 * posted on the bus, once this instance is registered there. The handler runs on a background
 * thread, builds the call from the user's token, the event ID and the paging values, and enqueues
 * it. The callback posts GotPhotosEvent for any HTTP reply and GotPhotosErrorEvent for a transport
 * failure.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class PhotoService {
    private EventBus bus;
    private Calls calls;

    public static class GetPhotosEvent {
        public Person user = null;
        public Event event = null;
        /**
         * Retrofit drops a null limit or offset from the query instead of sending it.
         */
        public Integer limit = null;
        public Integer offset = null;

        public GetPhotosEvent(Person user, Event event, Integer limit, Integer offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotPhotosEvent {
        public Response<List<Photo>> response = null;

        public GotPhotosEvent(Response<List<Photo>> response) {
            this.response = response;
        }
    }

    /**
     * Carries no detail, so the cause of the failure is not passed on.
     */
    public static class GotPhotosErrorEvent {}

    public interface Calls {
        @GET("?action=photo.find")
        Call<List<Photo>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                               @Query("limit") Integer limit, @Query("offset") Integer offset);
    }

    public PhotoService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPhotos(GetPhotosEvent ev) {
        // user and event must be non-null, because both are dereferenced before the call exists.
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.limit, ev.offset).enqueue(new Callback<List<Photo>>() {
            @Override
            public void onResponse(Call<List<Photo>> call, Response<List<Photo>> response) {
                // A 401 also raises UnauthorizedEvent. GotPhotosEvent is still posted right after
                // it with that response, so readers must check its status.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotPhotosEvent(response));
            }

            @Override
            public void onFailure(Call<List<Photo>> call, Throwable t) {
                bus.post(new GotPhotosErrorEvent());
            }
        });
    }
}
