/*
 * Turns gamification requests posted on the EventBus into server calls and posts the outcome back
 * on the same bus. Each request class is received by one ASYNC subscriber method, which builds a
 * Retrofit call from the request's fields and enqueues it. Any HTTP reply, whatever its status, is
 * wrapped unread in a result class. A call that gets no usable reply posts an empty error class
 * instead. The constructor does not register this object on the bus, so its handlers run only once
 * something else registers it.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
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

public class GamingService {
    private EventBus bus;
    /**
     * Retrofit proxy built once in the constructor; each method on it returns a new Call, and each
     * handler enqueues its Call exactly once.
     */
    private Calls calls;

    /**
     * Both fields are dereferenced in onLoadGamingTasks, so a null user or event throws there
     * before any request is sent, and no result or error event follows.
     */
    public static class LoadGamingTasks {
        public Person user = null;
        public Event event = null;

        public LoadGamingTasks(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Posted for every HTTP reply, success or not; body() is null when the status is not 2xx, so
     * listeners must check the status before reading the list.
     */
    public static class GamingTasksLoaded {
        public Response<List<GamificationTask>> response = null;

        public GamingTasksLoaded(Response<List<GamificationTask>> response) {
            this.response = response;
        }
    }

    public static class LoadGamingTaskError {}

    /**
     * The task comes back in GamingTaskBinded so the screen can mark it done.
     */
    public static class BindGamingTask {
        public Person user = null;
        public GamificationTask gamificationTask = null;

        public BindGamingTask(Person user, GamificationTask gamificationTask) {
            this.user = user;
            this.gamificationTask = gamificationTask;
        }
    }

    public static class GamingTaskBinded {
        public Response<JsonResponse> response = null;
        public GamificationTask gamificationTask = null;

        public GamingTaskBinded(Response<JsonResponse> response, GamificationTask gamificationTask) {
            this.response = response;
            this.gamificationTask = gamificationTask;
        }
    }

    public static class GamingTaskBindedError {}

    /**
     * selection goes to the server unchanged; if it is null, Retrofit leaves the selection
     * parameter out of the request.
     */
    public static class LoadGamingTaskPersons {
        public Person user = null;
        public GamificationTask gamificationTask = null;
        public String selection = null;

        public LoadGamingTaskPersons(Person user, GamificationTask gamificationTask, String selection) {
            this.user = user;
            this.gamificationTask = gamificationTask;
            this.selection = selection;
        }
    }

    public static class LoadTaskPersonLoaded {
        public Response<List<Person>> personList = null;

        public LoadTaskPersonLoaded(Response<List<Person>> personList) {
            this.personList = personList;
        }
    }

    public static class LoadTaskPersonError {}

    public static class LoadGamificationLeaderboard {
        public Person user = null;
        public Event event = null;

        public LoadGamificationLeaderboard(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class GamificationLeaderboardLoaded {
        public Response<List<JsonResponse>> response = null;

        public GamificationLeaderboardLoaded(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class LoadGamificationLeaderboardError {}

    public interface Calls {
        @GET("?action=gamification.find")
        Call<List<GamificationTask>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=gamification.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID, @Query("gamificationID") Integer gamificationID);

        @GET("?action=gamification.person.find")
        Call<List<Person>> findPersons(@Query("tokenID") String tokenID, @Query("gamificationID") Integer gamificationID,
                                       @Query("selection") String selection);

        @GET("?action=gamification.ranking")
        Call<List<JsonResponse>> ranking(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    public GamingService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ASYNC runs this on EventBus's background pool; enqueue returns at once, and Retrofit then
     * calls exactly one of the two callbacks below.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamingTasks(LoadGamingTasks ev) {
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<GamificationTask>>() {
            @Override
            public void onResponse(Call<List<GamificationTask>> call, Response<List<GamificationTask>> response) {
                // The 401 and 403 signals are extra posts made before GamingTasksLoaded, not
                // instead of it, so the requester still gets its reply.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new GamingTasksLoaded(response));
            }

            @Override
            public void onFailure(Call<List<GamificationTask>> call, Throwable t) {
                bus.post(new LoadGamingTaskError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindGamingTask(final BindGamingTask ev) {
        calls.bind(ev.user.getTokenID(), ev.gamificationTask.getGamificationID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GamingTaskBinded(response, ev.gamificationTask));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new GamingTaskBindedError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamingTaskPersons(LoadGamingTaskPersons ev) {
        calls.findPersons(ev.user.getTokenID(), ev.gamificationTask.getGamificationID(), ev.selection)
                .enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                bus.post(new LoadTaskPersonLoaded(response));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new LoadTaskPersonError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamificationLeaderboard(LoadGamificationLeaderboard ev) {
        calls.ranking(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GamificationLeaderboardLoaded(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new LoadGamificationLeaderboardError());
            }
        });
    }
}
