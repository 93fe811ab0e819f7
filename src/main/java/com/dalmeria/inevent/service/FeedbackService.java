/*
 * Turns feedback requests posted on the EventBus into HTTP calls against one endpoint and posts
 * each outcome back on the same bus. Each @Subscribe handler takes an optional Person for its
 * token, builds a call through the Retrofit-generated Calls interface, enqueues it, and maps the
 * reply's status code to a result event. A 401 goes to the app-wide UnauthorizedEvent, except in
 * the password answer path. Callers deal only with the nested request and result events, never
 * with Retrofit; the bus and the Calls proxy are the only state, set once in the constructor.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class FeedbackService {
    /**
     * Values a caller can put in GetFeedbackBySelectionEvent.selection; the selection handler
     * sends the string unchanged as the selection query parameter and echoes it on failure events.
     */
    public static final String SELECTION_REGISTRATION = "registration";
    public static final String SELECTION_EVENT = "event";
    public static final String SELECTION_PREQUALIFY = "preQualify";

    private EventBus bus;
    private Calls calls;

    public FeedbackService(EventBus bus, Context context) {
        this.bus = bus;
        Retrofit r = NetworkHelper.getRetrofit(context);

        // Retrofit builds Calls as a proxy whose methods become HTTP requests against the base URL
        // of the instance from NetworkHelper; it is created once and shared by every handler.
        calls = r.create(Calls.class);
    }

    /**
     * ThreadMode.ASYNC runs the handler on an EventBus background thread, so posting the request
     * from the UI thread does not block; enqueue then defers the HTTP call further.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeedback(final GetFeedbackEvent ev) {
        // Without a Person the token stays null, and Retrofit drops null @Query values, so the
        // request is sent without tokenID instead of failing here.
        String tokenID = null;
        if (ev.person != null)
            tokenID = ev.person.getTokenID();

        Call<JsonElement> call = calls.getFeedback(tokenID, ev.activityId);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Status mapping shared by the three plain lookups: 401 becomes UnauthorizedEvent,
                // exactly 200 becomes the success event, and any other code, e.g. 204 or 500,
                // becomes NoFeedbackAvaibleEvent; a 201 is therefore also treated as no feedback.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Transport or conversion failures, as opposed to HTTP error codes, arrive here
                // and carry the Throwable; this handler has no selection to report, so it passes
                // null.
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetActivityFeedbackBySelectionEvent(final GetFeedbackBySelectionEvent ev) {
        String tokenID = null;
        if (ev.person != null)
            tokenID = ev.person.getTokenID();

        Call<JsonElement> call = calls.getFeedbackBySelection(tokenID, ev.eventId, ev.selection);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotFeedbackBySelectionEvent(response));
                } else {
                    // Only this handler echoes the selection on NoFeedbackAvaibleEvent and
                    // GetFeedbackErrorEvent, letting a subscriber tell which selection ended
                    // without data; GotFeedbackBySelectionEvent does not carry it.
                    bus.post(new NoFeedbackAvaibleEvent(ev.selection));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, ev.selection));
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMeetingFeedbackEvent(final GetMeetingFeedbackEvent ev) {
        String tokenID = null;
        if (ev.person != null)
            tokenID = ev.person.getTokenID();

        // Same feedback.find action as the other lookups; only the filter parameter, here
        // meetingID, differs.
        Call<JsonElement> call = calls.getMeetingFeedback(tokenID, ev.meetingId);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotMeetingFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetSingleFeedbackEvent(final GetSingleFeedbackEvent ev) {
        String tokenID = null;
        if (ev.person != null)
            tokenID = ev.person.getTokenID();

        Call<JsonElement> call = calls.getSingleFeedback(tokenID, ev.feedbackID);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200) {
                    bus.post(new GotSingleFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedback(final AnswerFeedbackEvent ev) {
        String tokenID = null;
        if (ev.person != null)
            tokenID = ev.person.getTokenID();

        Call<JsonElement> call = calls.answerFeedback(tokenID, ev.eventID, ev.content);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // There is no else, so a 401 posts UnauthorizedEvent and then
                // AnsweredFeedbackEvent as well; every HTTP reply, success or error, reaches
                // AnsweredFeedbackEvent subscribers, who have to check the status themselves.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new AnsweredFeedbackEvent(response));
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Only transport failures post AnswerFeedbackErrorEvent, and it carries no
                // Throwable, so the cause is not passed on.
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });
    }

    /**
     * Answers without a token, identifying the respondent by personID plus password; the argument
     * types select the four-parameter answerFeedback overload.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedbackWithPassword(final AnswerFeedbackWithPasswordEvent ev) {
        Call<JsonElement> call = calls.answerFeedback(ev.eventID, ev.personID, ev.password, ev.content);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // In this path a 401 counts as a failed answer and posts AnswerFeedbackErrorEvent
                // rather than UnauthorizedEvent; any other code, error codes included, posts
                // AnsweredFeedbackEvent with the raw response.
                if (response.code() == 401) {
                    bus.post(new AnswerFeedbackErrorEvent());
                } else {
                    bus.post(new AnsweredFeedbackEvent(response));
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });
    }

    /**
     * Each annotation value is a bare query string resolved against the base URL, so every call
     * goes to the same path and the action parameter picks the server operation.
     */
    public interface Calls {
        /**
         * quickMode and rawValue are fixed on all four lookups; each method adds one filter
         * parameter next to tokenID.
         */
        @GET("?action=feedback.find&quickMode=true&rawValue=true")
        Call<JsonElement> getFeedback(
                @Query("tokenID") String tokenID,
                @Query("activityID") Integer activityID
        );

        @GET("?action=feedback.find&quickMode=true&rawValue=true")
        Call<JsonElement> getFeedbackBySelection(
                @Query("tokenID") String tokenID,
                @Query("eventID") String eventID,
                @Query("selection") String selection
        );

        @GET("?action=feedback.find&quickMode=true&rawValue=true")
        Call<JsonElement> getMeetingFeedback(
                @Query("tokenID") String tokenID,
                @Query("meetingID") String meeting
        );

        @GET("?action=feedback.find&quickMode=true&rawValue=true")
        Call<JsonElement> getSingleFeedback(
                @Query("tokenID") String tokenID,
                @Query("feedbackID") String feedbackID
        );

        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(
                @Query("tokenID") String tokenID,
                @Query("eventID") Integer eventID,
                @Field("content") String content
        );

        /**
         * Password and content go in the form body; eventID and personID go in the query string.
         */
        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(
                @Query("eventID") Integer eventID,
                @Query("personID") Integer personID,
                @Field("password") String password,
                @Field("content") String content
        );
    }

    /**
     * Posted for any lookup reply other than 200 or 401; selection is non-null only when the
     * request came through the selection handler.
     */
    public static class NoFeedbackAvaibleEvent {
        public final String selection;

        public NoFeedbackAvaibleEvent(String selection) {
            this.selection = selection;
        }
    }

    /**
     * selection follows the same rule as in NoFeedbackAvaibleEvent.
     */
    public static class GetFeedbackErrorEvent {
        public final Throwable t;
        public final String selection;

        public GetFeedbackErrorEvent(Throwable t, String selection) {
            this.t = t;
            this.selection = selection;
        }
    }

    /**
     * Success events keep the whole Retrofit Response instead of a parsed body, so subscribers
     * read the status and the JsonElement body themselves.
     */
    public static class GotSingleFeedbackEvent {
        public final Response<JsonElement> response;

        public GotSingleFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetSingleFeedbackEvent {
        public final Person person;
        public final String feedbackID;

        public GetSingleFeedbackEvent(Person person, String feedbackID) {
            this.person = person;
            this.feedbackID = feedbackID;
        }
    }

    public static class GotMeetingFeedbackEvent {
        public final Response<JsonElement> response;

        public GotMeetingFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetMeetingFeedbackEvent {
        public final Person person;
        public final String meetingId;

        public GetMeetingFeedbackEvent(Person person, String meetingId) {
            this.person = person;
            this.meetingId = meetingId;
        }
    }

    public static class GotFeedbackBySelectionEvent {
        public final Response<JsonElement> response;

        public GotFeedbackBySelectionEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetFeedbackBySelectionEvent {
        public final String eventId;
        public final String selection;
        public final Person person;

        public GetFeedbackBySelectionEvent(Person person, String eventId, String selection) {
            this.person = person;
            this.eventId = eventId;
            this.selection = selection;
        }
    }

    public static class GotFeedbackEvent {
        public final Response<JsonElement> response;

        public GotFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    /**
     * activityId is a boxed Integer; a null id is dropped from the query by Retrofit, so the
     * lookup is sent with only the token as filter.
     */
    public static class GetFeedbackEvent {
        public final Person person;
        public final Integer activityId;

        public GetFeedbackEvent(Person person, Integer activityId) {
            this.person = person;
            this.activityId = activityId;
        }
    }

    public static class AnsweredFeedbackEvent {
        public Response<JsonElement> response;

        public AnsweredFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class AnswerFeedbackErrorEvent {

    }

    public static class AnswerFeedbackEvent {
        public final int eventID;
        public final Person person;
        public final String content;

        public AnswerFeedbackEvent(int eventID, Person person, String content) {
            this.eventID = eventID;
            this.person = person;
            this.content = content;
        }

        /**
         * Copies only the id from event; a null Event throws NullPointerException here, at
         * construction.
         */
        public AnswerFeedbackEvent(Event event, Person person, String content) {
            this.eventID = event.getEventID();
            this.person = person;
            this.content = content;
        }
    }

    /**
     * Request for onAnswerFeedbackWithPassword; unlike AnswerFeedbackEvent it needs no Person or
     * token.
     */
    public static class AnswerFeedbackWithPasswordEvent {
        public int eventID;
        public int personID;
        public String password;
        public String content;

        public AnswerFeedbackWithPasswordEvent(int eventID, int personID, String password, String content) {
            this.eventID = eventID;
            this.personID = personID;
            this.password = password;
            this.content = content;
        }
    }
}
