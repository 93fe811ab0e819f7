/*
 * Turns speaker load requests posted on the bus into Retrofit calls and posts each answer back on
 * the same bus. A LoadSpeakerListEvent becomes a speaker.find query, by event or by activity, and
 * returns as a SpeakerListEvent; a LoadSpeakerEvent becomes speaker.get and returns as a
 * SpeakerEvent. On a 401 reply both paths post an UnauthorizedEvent just before the answer. The
 * constructor does not register the service itself, so its owner must register it before the
 * @Subscribe methods receive anything.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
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
 * Speakers of an event or of one activity, and single speakers. A transport failure posts the
 * answer's event with a null response.
 */
public class SpeakerService {
    private EventBus bus;
    /**
     * Built once from NetworkHelper's Retrofit instance and shared by every request this service
     * makes.
     */
    private Calls calls;

    public SpeakerService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        // Speaker stores the lists posted as SaveSpeakerListEvent.
        bus.register(new Speaker());
    }

    /**
     * Both find methods call the same speaker.find action and differ only in which id goes in the
     * query.
     */
    public interface Calls {
        @GET("?action=speaker.find")
        Call<List<Speaker>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=speaker.find")
        Call<List<Speaker>> findForActivity(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        @GET("?action=speaker.get")
        Call<Speaker> get(@Query("tokenID") String tokenID, @Query("speakerID") Integer speakerID);
    }

    /**
     * Exactly one of event and lecture is set, by the constructor used.
     */
    public static class LoadSpeakerListEvent {
        public String tokenID;
        public Event event = null;
        public Lecture lecture = null;

        public LoadSpeakerListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }

        public LoadSpeakerListEvent(String tokenID, Lecture lecture) {
            this.tokenID = tokenID;
            this.lecture = lecture;
        }
    }

    /**
     * event is the one the list was asked for, or null for an activity's speakers.
     */
    public static class SpeakerListEvent {
        public Response<List<Speaker>> response;
        public Event event;

        public SpeakerListEvent(Response<List<Speaker>> response, Event event) {
            this.response = response;
            this.event = event;
        }
    }

    public static class SaveSpeakerListEvent {
        public Response<List<Speaker>> response;
        public Event event;
        public Context context;

        public SaveSpeakerListEvent(Response<List<Speaker>> response, Event event, Context context) {
            this.response = response;
            this.event = event;
            this.context = context;
        }
    }

    public static class LoadSpeakerEvent {
        public String tokenID;
        public Speaker speaker;

        public LoadSpeakerEvent(String tokenID, Speaker speaker) {
            this.tokenID = tokenID;
            this.speaker = speaker;
        }
    }

    public static class SpeakerEvent {
        public Response<Speaker> response;

        public SpeakerEvent(Response<Speaker> response) {
            this.response = response;
        }
    }

    /**
     * ASYNC has the bus run this on a background thread, so the poster never waits for it; enqueue
     * then sends the request without blocking that thread either.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeakerList(final LoadSpeakerListEvent ev) {
        // The set field picks the query: an event sends its eventID, otherwise the lecture's
        // activityID is sent to the same action.
        Call<List<Speaker>> call = ev.event != null
                ? calls.find(ev.tokenID, ev.event.getEventID())
                : calls.findForActivity(ev.tokenID, ev.lecture.getActivityID());

        call.enqueue(new Callback<List<Speaker>>() {
            @Override
            public void onResponse(Call<List<Speaker>> call, Response<List<Speaker>> response) {
                // A 401 is reported twice: first as UnauthorizedEvent, then as a SpeakerListEvent
                // that still carries the 401 response, whose body Retrofit leaves null for non-2xx
                // replies.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SpeakerListEvent(response, ev.event));
            }

            @Override
            public void onFailure(Call<List<Speaker>> call, Throwable t) {
                // The Throwable is not passed on, so listeners see only the null response and
                // cannot tell one kind of transport failure from another.
                bus.post(new SpeakerListEvent(null, ev.event));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeaker(final LoadSpeakerEvent ev) {
        // ev.speaker only supplies its id; the fetched speaker arrives in SpeakerEvent.response
        // and ev.speaker is left unchanged.
        calls.get(ev.tokenID, ev.speaker.getSpeakerID()).enqueue(new Callback<Speaker>() {
            @Override
            public void onResponse(Call<Speaker> call, Response<Speaker> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SpeakerEvent(response));
            }

            @Override
            public void onFailure(Call<Speaker> call, Throwable t) {
                bus.post(new SpeakerEvent(null));
            }
        });
    }
}
