/*
 * Handles lodging listing, invites, binding and dismissal for EventBus clients. Each request class
 * is received by an ASYNC subscriber that enqueues one Retrofit call through a shared
 * LodgingCallback. Before posting its result class, every handler calls checkUnauthorized, so on a
 * 401 UnauthorizedEvent always comes first. Any failed call ends in the same LodgingErrorEvent.
 * Results for list, invites, bind, confirm and dismiss echo the request's source string; the other
 * results carry none.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lodging;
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

/**
 * Requests that carry a source (the requester's class name) hand it back in their result, so
 * each screen keeps only its own replies.
 */
public class LodgingService {
    private EventBus bus;
    /**
     * Retrofit proxy shared by all eight handlers; it is created once in the constructor.
     */
    private Calls calls;

    public static class LodgingListEvent {
        public String tokenID = null;
        public Integer eventID = null;
        /**
         * Passed back untouched in LodgingListResultEvent; a null source comes back as null.
         */
        public String source = null;

        public LodgingListEvent(String tokenID, Integer eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    public static class LodgingListResultEvent {
        public Response<List<Lodging>> response = null;
        public String source = null;

        public LodgingListResultEvent(Response<List<Lodging>> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingInvitesEvent {
        public String tokenID = null;
        public Integer eventID = null;
        public String source = null;

        public LodgingInvitesEvent(String tokenID, Integer eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    public static class LodgingInvitesResultEvent {
        public Response<List<Lodging>> response = null;
        public String source = null;

        public LodgingInvitesResultEvent(Response<List<Lodging>> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    /**
     * Has no source field, so its LodgingResultEvent reaches every listener with nothing to match
     * on.
     */
    public static class LodgingEvent {
        public String tokenID = null;
        public Integer lodgingID = null;

        public LodgingEvent(String tokenID, Integer lodgingID) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
        }
    }

    public static class LodgingResultEvent {
        public Response<JsonResponse> response = null;

        public LodgingResultEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * Asks for the lodging that the person holds at the event; a successful reply without "self"
     * means none.
     */
    public static class LodgingEventPerson {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;

        public LodgingEventPerson(String tokenID, Integer eventID, Integer personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    public static class LodgingPersonResultEvent {
        public Response<JsonResponse> response = null;

        public LodgingPersonResultEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * Invites the person to share a room; the server picks the room and answers with it.
     */
    public static class LodgingInviteEvent {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;

        public LodgingInviteEvent(String tokenID, Integer eventID, Integer personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    public static class LodgingInviteSuccessEvent {
        public Response<Lodging> response = null;

        public LodgingInviteSuccessEvent(Response<Lodging> response) {
            this.response = response;
        }
    }

    public static class LodgingBindEvent {
        public String tokenID = null;
        public Integer lodgingID = null;
        public String source = null;

        public LodgingBindEvent(String tokenID, Integer lodgingID, String source) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.source = source;
        }
    }

    public static class LodgingBindSuccessEvent {
        public Response<JsonResponse> response = null;
        public String source = null;

        public LodgingBindSuccessEvent(Response<JsonResponse> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingInviteConfirmEvent {
        public String tokenID = null;
        public Integer lodgingID = null;
        public String source = null;

        public LodgingInviteConfirmEvent(String tokenID, Integer lodgingID, String source) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.source = source;
        }
    }

    public static class LodgingInviteConfirmSuccessEvent {
        public Response<JsonResponse> response = null;
        public String source = null;

        public LodgingInviteConfirmSuccessEvent(Response<JsonResponse> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class LodgingDismissEvent {
        public String tokenID = null;
        public Integer lodgingID = null;
        public String source = null;

        public LodgingDismissEvent(String tokenID, Integer lodgingID, String source) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.source = source;
        }
    }

    public static class LodgingDismissSuccessEvent {
        public Response<JsonResponse> response = null;
        public String source = null;

        public LodgingDismissSuccessEvent(Response<JsonResponse> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    /**
     * All eight requests share this one error type, which has neither source nor cause, so every
     * listening screen receives every lodging failure.
     */
    public static class LodgingErrorEvent {}

    public interface Calls {
        @GET("?action=lodging.find")
        Call<List<Lodging>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=lodging.invite.find")
        Call<List<Lodging>> findInvites(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=lodging.get")
        Call<JsonResponse> get(@Query("tokenID") String tokenID, @Query("lodgingID") Integer lodgingID);

        /**
         * Uses the same action as get, told apart by its parameters: eventID and personID instead
         * of lodgingID.
         */
        @GET("?action=lodging.get")
        Call<JsonResponse> getForPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                        @Query("personID") Integer personID);

        /**
         * This is the only call whose body is converted straight to Lodging rather than
         * JsonResponse or a list.
         */
        @GET("?action=lodging.invite.create")
        Call<Lodging> invite(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                             @Query("personID") Integer personID);

        @GET("?action=lodging.invite.confirm")
        Call<JsonResponse> confirmInvite(@Query("tokenID") String tokenID, @Query("lodgingID") Integer lodgingID);

        @GET("?action=lodging.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID, @Query("lodgingID") Integer lodgingID);

        @GET("?action=lodging.person.dismiss")
        Call<JsonResponse> dismiss(@Query("tokenID") String tokenID, @Query("lodgingID") Integer lodgingID);
    }

    public LodgingService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * Posts only the extra UnauthorizedEvent; the caller still posts its own result afterwards, so
     * a 401 yields two events in that order.
     */
    private void checkUnauthorized(Response<?> response) {
        if (response.code() == 401) {
            bus.post(new InEvent.UnauthorizedEvent());
        }
    }

    /**
     * A non-static inner class, so onFailure can reach the enclosing service's bus. Subclasses
     * supply only onResponse, which gives every request the same failure path.
     */
    private abstract class LodgingCallback<T> implements Callback<T> {
        @Override
        public void onFailure(Call<T> call, Throwable t) {
            bus.post(new LodgingErrorEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingList(final LodgingListEvent ev) {
        // ev is final so the callback can copy its source into the result. The result is posted
        // for any status, so a screen that matches source must still check isSuccessful() before
        // reading the body.
        calls.find(ev.tokenID, ev.eventID).enqueue(new LodgingCallback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                checkUnauthorized(response);
                bus.post(new LodgingListResultEvent(response, ev.source));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInvites(final LodgingInvitesEvent ev) {
        calls.findInvites(ev.tokenID, ev.eventID).enqueue(new LodgingCallback<List<Lodging>>() {
            @Override
            public void onResponse(Call<List<Lodging>> call, Response<List<Lodging>> response) {
                checkUnauthorized(response);
                bus.post(new LodgingInvitesResultEvent(response, ev.source));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodging(LodgingEvent ev) {
        // The reply is posted with no source, so every listener of LodgingResultEvent receives it.
        calls.get(ev.tokenID, ev.lodgingID).enqueue(new LodgingCallback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                checkUnauthorized(response);
                bus.post(new LodgingResultEvent(response));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingEventPerson(LodgingEventPerson ev) {
        calls.getForPerson(ev.tokenID, ev.eventID, ev.personID).enqueue(new LodgingCallback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                checkUnauthorized(response);
                bus.post(new LodgingPersonResultEvent(response));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInvite(LodgingInviteEvent ev) {
        // The returned Lodging is the room the server chose; body() is null on a non-2xx reply.
        calls.invite(ev.tokenID, ev.eventID, ev.personID).enqueue(new LodgingCallback<Lodging>() {
            @Override
            public void onResponse(Call<Lodging> call, Response<Lodging> response) {
                checkUnauthorized(response);
                bus.post(new LodgingInviteSuccessEvent(response));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingInviteConfirm(final LodgingInviteConfirmEvent ev) {
        calls.confirmInvite(ev.tokenID, ev.lodgingID).enqueue(new LodgingCallback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                checkUnauthorized(response);
                bus.post(new LodgingInviteConfirmSuccessEvent(response, ev.source));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingBind(final LodgingBindEvent ev) {
        calls.bind(ev.tokenID, ev.lodgingID).enqueue(new LodgingCallback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                checkUnauthorized(response);
                // source is echoed so that only the screen that asked for the bind acts on this
                // reply.
                bus.post(new LodgingBindSuccessEvent(response, ev.source));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingDismiss(final LodgingDismissEvent ev) {
        calls.dismiss(ev.tokenID, ev.lodgingID).enqueue(new LodgingCallback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                checkUnauthorized(response);
                // source is echoed here in the same way; the error path gives no source back.
                bus.post(new LodgingDismissSuccessEvent(response, ev.source));
            }
        });
    }
}
