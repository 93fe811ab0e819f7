/*
 * Loads an event's schedule, the sponsors or activities linking sponsors and activities, and the
 * people enrolled in an activity, all driven by EventBus messages. Each Load request is picked up
 * by an ASYNC subscriber that enqueues a Retrofit call and posts a result class wrapping the raw
 * Response. A 401 reply also posts InEvent.UnauthorizedEvent just before the result. Failures post
 * LectureErrorEvent, carrying the Throwable, or an empty error class. The constructor registers a
 * new Lecture on the bus but does not register this service itself.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;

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
 * Activities (lectures) of an event with the event's meetings, the sponsors of an activity, the
 * activities of a sponsor, and the people enrolled in an activity.
 */
public class LectureService {
    private EventBus bus;
    private Calls calls;

    public LectureService(EventBus bus, Context context) {
        this.bus = bus;
        // Built through the same static factory that outside callers use, so the service and those
        // callers share one Calls definition.
        this.calls = getCalls(context);
        // Lecture stores the schedule lists posted as LectureMeetingListSaveEvent.
        bus.register(new Lecture());
    }

    /**
     * For callers that talk to the API directly, as LectureBinder does.
     */
    public static Calls getCalls(Context context) {
        return NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    public interface Calls {
        /**
         * The event's schedule: its activities (each with "tags" and "speakers" arrays) and its
         * meetings (each with a "guests" array), in one list.
         */
        @GET("?action=activity.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Same action as find with an added sponsorID; onLoadSponsorList sends this one when its
         * request names a sponsor.
         */
        @GET("?action=activity.find")
        Call<List<JsonResponse>> findForSponsor(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                                @Query("sponsorID") Integer sponsorID);

        /**
         * Sponsors grouped by category, as sponsor.find answers with categorized=1.
         */
        @GET("?action=sponsor.find&categorized=1")
        Call<List<JsonResponse>> findSponsors(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                              @Query("activityID") Integer activityID);

        @GET("?action=activity.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        @GET("?action=activity.person.dismiss")
        Call<JsonResponse> dismiss(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        /**
         * Retrofit leaves out any parameter whose value is null: findPeople(t, 5, null, null,
         * null, 20, 0) sends only tokenID, activityID, limit and offset.
         */
        @GET("?action=activity.person.find")
        Call<List<Person>> findPeople(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                      @Query("selection") String selection, @Query("queryKey") String queryKey,
                                      @Query("query") String query, @Query("limit") Integer limit,
                                      @Query("offset") Integer offset);

        @GET("?action=activity.person.get")
        Call<Person> getPerson(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                               @Query("personID") Integer personID);
    }

    /*
     * Event Classes
     */

    /**
     * With autoSave the answer is stored by ApplicationSubscribers; without it the requester
     * stores it itself.
     */
    public static class LoadLectureListEvent {
        public Person user;
        public Event event;
        /**
         * Carried unchanged into LectureMeetingListEvent; this class never reads it.
         */
        public boolean autoSave;

        public LoadLectureListEvent(Person user, Event event, boolean autoSave) {
            this.user = user;
            this.event = event;
            this.autoSave = autoSave;
        }

        /**
         * The schedule's own refresh; its last flag has no effect on the load.
         */
        public LoadLectureListEvent(Person user, Event event, boolean autoSave, boolean refresh) {
            this(user, event, autoSave);
        }
    }

    /**
     * Reply to LoadLectureListEvent. It echoes autoSave, user and event from the request so
     * whoever stores the list knows which event and account it belongs to.
     */
    public static class LectureMeetingListEvent {
        public Response<List<JsonResponse>> response;
        public boolean autoSave;
        public Person user;
        public Event event;

        public LectureMeetingListEvent(Response<List<JsonResponse>> response, boolean autoSave, Person user, Event event) {
            this.response = response;
            this.autoSave = autoSave;
            this.user = user;
            this.event = event;
        }
    }

    public static class LectureMeetingListSaveEvent {
        public Response<List<JsonResponse>> response;
        public boolean setupPushNotifications;
        public Person user;
        public Event event;
        public Context context;

        public LectureMeetingListSaveEvent(Response<List<JsonResponse>> response, boolean setupPushNotifications,
                                           Person user, Event event, Context context) {
            this.response = response;
            this.setupPushNotifications = setupPushNotifications;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LectureMeetingListSavedEvent {}

    /**
     * The schedule load and the sponsor load both post this type on failure, so the class alone
     * does not tell a listener which of the two failed.
     */
    public static class LectureErrorEvent extends ErrorEvent {
        public LectureErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Given a sponsor it loads the sponsor's activities; given a lecture, the lecture's sponsors.
     * Both answer with SponsorListLoadedEvent.
     */
    public static class LoadSponsorListEvent {
        /**
         * Each constructor sets only one of sponsor and lecture and leaves the other null;
         * onLoadSponsorList picks its request by checking sponsor.
         */
        public Person user;
        public Sponsor sponsor = null;
        public Lecture lecture = null;
        public Event event;

        public LoadSponsorListEvent(Person user, Sponsor sponsor, Event event) {
            this.user = user;
            this.sponsor = sponsor;
            this.event = event;
        }

        public LoadSponsorListEvent(Person user, Lecture lecture, Event event) {
            this.user = user;
            this.lecture = lecture;
            this.event = event;
        }
    }

    public static class SponsorListLoadedEvent {
        public Response<List<JsonResponse>> reponse;

        public SponsorListLoadedEvent(Response<List<JsonResponse>> reponse) {
            this.reponse = reponse;
        }
    }

    public static class LoadActivityPersonFindEvent {
        /**
         * This request takes a raw token and activity ID instead of a Person and Lecture, so the
         * caller supplies them directly.
         */
        public String tokenID;
        public Integer activityID;
        public String selection;
        public String queryKey;
        public String query;
        public Integer limit;
        public Integer offset;

        public LoadActivityPersonFindEvent(String tokenID, Integer activityID, String selection, String queryKey,
                                           String query, Integer limit, Integer offset) {
            this.tokenID = tokenID;
            this.activityID = activityID;
            this.selection = selection;
            this.queryKey = queryKey;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotActivityPersonFindEvent {
        public Response<List<Person>> response;
        /**
         * The requested activityID is echoed back, so listeners can tell which activity a page of
         * people belongs to.
         */
        public Integer activityId;

        public GotActivityPersonFindEvent(Response<List<Person>> response, Integer activityId) {
            this.response = response;
            this.activityId = activityId;
        }
    }

    public static class LoadActivityPersonFindEventError {}

    public static class ActivityPersonGet {
        public Person user;
        public Lecture lecture;
        public Person person;

        public ActivityPersonGet(Person user, Lecture lecture, Person person) {
            this.user = user;
            this.lecture = lecture;
            this.person = person;
        }
    }

    /**
     * A 200 with no person means the person is not enrolled in the activity.
     */
    public static class GotPersonActivity {
        public Response<Person> response;

        public GotPersonActivity(Response<Person> response) {
            this.response = response;
        }
    }

    public static class PersonActivityGetError {}

    /*
     * Handlers
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLectureList(final LoadLectureListEvent ev) {
        // user and event are dereferenced here, so a null in either throws before any request is
        // sent, and no reply is posted.
        calls.find(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // The UnauthorizedEvent is posted first; the list event still follows, with its
                // error response and null body.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new LectureMeetingListEvent(response, ev.autoSave, ev.user, ev.event));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new LectureErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorList(final LoadSponsorListEvent ev) {
        // A non-null sponsor selects the activities request. Otherwise lecture must be set, since
        // ev.lecture is dereferenced and a null would throw before any reply is posted.
        Call<List<JsonResponse>> call = ev.sponsor != null
                ? calls.findForSponsor(ev.user.getTokenID(), ev.event.getEventID(), ev.sponsor.getSponsorID())
                : calls.findSponsors(ev.user.getTokenID(), ev.event.getEventID(), ev.lecture.getActivityID());

        // Both branches share this callback, and nothing in SponsorListLoadedEvent marks which
        // branch produced it, so a listener must know what it asked for.
        call.enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SponsorListLoadedEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new LectureErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadActivityPersonFind(final LoadActivityPersonFindEvent ev) {
        // Every field of the request is passed through as is; nulls only drop their parameters.
        calls.findPeople(ev.tokenID, ev.activityID, ev.selection, ev.queryKey, ev.query, ev.limit, ev.offset)
                .enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new GotActivityPersonFindEvent(response, ev.activityID));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new LoadActivityPersonFindEventError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityPersonGet(final ActivityPersonGet ev) {
        // user, lecture and person are all dereferenced, so each must be non-null.
        calls.getPerson(ev.user.getTokenID(), ev.lecture.getActivityID(), ev.person.getPersonID())
                .enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for any status; body() is also null for non-2xx replies, so listeners
                // check the status before treating a missing person as not enrolled.
                bus.post(new GotPersonActivity(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonActivityGetError());
            }
        });
    }
}
