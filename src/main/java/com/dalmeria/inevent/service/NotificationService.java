/*
 * Loads pages of an event's notifications from the server when a LoadNotificationListEvent is
 * posted on the bus, and posts the outcome back as NotificationListEvent or
 * NotificationErrorEvent. The constructor builds the Retrofit client and registers a Notification
 * instance on the same bus, so each service instance adds one such subscriber. The handler runs on
 * a background thread and enqueues the call. Its anonymous callback turns the HTTP status into
 * side events before it posts the list.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Pages of an event's notifications (the news.find action).
 */
public class NotificationService {
    private EventBus bus;
    private Calls calls;

    /**
     * The client is built once per instance, and the handler reuses it for every load.
     */
    public NotificationService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        // Notification stores the pages posted as NotificationListSaveEvent.
        bus.register(new Notification());
    }

    public interface Calls {
        @GET("?action=news.find")
        Call<List<Notification>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                      @Query("selection") String selection, @Query("limit") Integer limit,
                                      @Query("offset") Integer offset);
    }

    /**
     * limit and offset are handed to NetworkListEvent. selection goes to the server unchanged as
     * the selection query parameter.
     */
    public static class LoadNotificationListEvent extends NetworkListEvent {
        public Person user;
        public Event event;
        public String selection;

        public LoadNotificationListEvent(Person user, Event event, String selection, Integer limit, Integer offset) {
            super(limit, offset);

            this.user = user;
            this.event = event;
            this.selection = selection;
        }
    }

    /**
     * fromBd marks a list read from the local database rather than loaded.
     */
    public static class NotificationListEvent extends ListEvent<Notification> {
        public boolean fromBd;

        /**
         * The response is passed to ListEvent as it came, whatever its status.
         */
        public NotificationListEvent(Response<List<Notification>> response, boolean fromBd) {
            super(response);

            this.fromBd = fromBd;
        }
    }

    /**
     * currentOffset is the position of the page's first item in the whole list.
     */
    public static class NotificationListSaveEvent {
        public Response<List<Notification>> response;
        public Context context;
        public int currentOffset;

        public NotificationListSaveEvent(Response<List<Notification>> response, Context context, int currentOffset) {
            this.response = response;
            this.context = context;
            this.currentOffset = currentOffset;
        }
    }

    public static class NotificationErrorEvent extends ErrorEvent {
        public NotificationErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * user and event must be non-null, because their IDs are read before the call is built.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotificationList(final LoadNotificationListEvent ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.selection, ev.limit, ev.offset)
                .enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                // A 401 and a 403 each raise their own bus event. Neither one stops the list event
                // below, which always follows and carries the same response.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }

                // fromBd is false here because this list came from the network, not from the local
                // database.
                bus.post(new NotificationListEvent(response, false));
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                // Only transport or conversion failures land here. Unlike the list event, the
                // error keeps the Throwable.
                bus.post(new NotificationErrorEvent(t));
            }
        });
    }
}
