/*
 * Turns request events posted on an EventBus into Retrofit calls and posts each answer back on the
 * same bus. Every @Subscribe handler runs on an EventBus background thread, enqueues one call and
 * wraps the raw Response, whatever its status, in a matching result event. Because the raw
 * Response is passed on, body() is null for non-2xx replies, and each subscriber checks the status
 * itself. Every handler except the placeholder lookup and the kiosk form enrollment also posts
 * InEvent.UnauthorizedEvent ahead of the result on a 401. The handlers run only once this service
 * is registered on the bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Loads events and what hangs on them (tags, badges, placeholders, lists, printer settings) and
 * enrolls people. Failures of the event loads and enrollments post EventErrorEvent; the other
 * loads post nothing on a transport failure.
 */
public class EventService {
    /**
     * Used to post every result and, in the constructor, to register the models that save the
     * loaded data.
     */
    private EventBus bus;
    /**
     * Retrofit proxy for Calls, built once per service from NetworkHelper's Retrofit instance and
     * used by every handler.
     */
    private Calls calls;

    public EventService(EventBus bus, Context context) {
        // Each construction registers five fresh model instances below, so a second EventService
        // on the same bus would add a second set of listeners.
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        // The models save what this service loads, so they listen on the same bus.
        bus.register(new Event());
        bus.register(new Tag());
        bus.register(new Badge());
        bus.register(new Placeholder());
        bus.register(new EventTool());
    }

    public interface Calls {
        /**
         * Without a user no tokenID is sent, and only the company's public events come back.
         * dateBegin and dateEnd are Unix seconds; null leaves that side open.
         */
        @GET("?action=event.find")
        Call<List<Event>> find(@Query("tokenID") String tokenID, @Query("companyID") Integer companyID,
                               @Query("query") String query, @Query("dateBegin") Long dateBegin,
                               @Query("dateEnd") Long dateEnd, @Query("limit") Integer limit,
                               @Query("offset") Integer offset);

        @GET("?action=event.get")
        Call<Event> get(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.printer.get")
        Call<EventPrinter> getPrinter(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Answers one object whose "list" holds the IDs of the people whose badge was printed.
         */
        @GET("?action=event.person.print.find")
        Call<JsonResponse> findPrinted(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * accessCode goes in the form-encoded body, while tokenID and eventID go in the query
         * string.
         */
        @FormUrlEncoded
        @POST("?action=event.person.bind")
        Call<Person> enroll(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                            @Field("accessCode") String accessCode);

        /**
         * Registers a new person at the event from the kiosk form, without a token. feedback is the
         * JSON of the form's answers.
         */
        @FormUrlEncoded
        @POST("?action=event.person.create")
        Call<Person> enrollForm(@Query("eventID") Integer eventID, @Field("firstName") String firstName,
                                @Field("lastName") String lastName, @Field("username") String username,
                                @Field("email") String email, @Field("password") String password,
                                @Field("role") String role, @Field("company") String company,
                                @Field("feedback") String feedback);

        /**
         * Lists and placeholders come back as loose JsonResponse items, which subscribers read
         * themselves.
         */
        @GET("?action=list.find")
        Call<List<JsonResponse>> findLists(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=placeholder.find")
        Call<List<JsonResponse>> findPlaceholders(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * selection=all is fixed in the path, and Retrofit appends tokenID and eventID after it.
         */
        @GET("?action=tag.find&selection=all")
        Call<List<Tag>> findTags(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=person.badge.find")
        Call<List<Badge>> findBadges(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    /*
     * Event Classes
     */
    public static class LoadEventsEvent {
        public Person user;
        public String query;
        /**
         * A one-day window, for example, has dateEnd minus dateBegin equal to 86400.
         */
        public Long dateBegin;
        public Long dateEnd;
        /**
         * limit and offset are passed through unchanged; a null value leaves that parameter out of
         * the query.
         */
        public Integer limit;
        public Integer offset;

        public LoadEventsEvent(Person user, String query, Long dateBegin, Long dateEnd, Integer limit, Integer offset) {
            this.user = user;
            this.query = query;
            this.dateBegin = dateBegin;
            this.dateEnd = dateEnd;
            this.limit = limit;
            this.offset = offset;
        }
    }

    /**
     * Answers LoadEventsEvent, including 401 replies that have already triggered
     * UnauthorizedEvent.
     */
    public static class EventListEvent {
        public Response<List<Event>> response;

        public EventListEvent(Response<List<Event>> response) {
            this.response = response;
        }
    }

    public static class EventListSaveEvent {
        public Response<List<Event>> response;
        public Context context;

        public EventListSaveEvent(Response<List<Event>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * Both fields must be non-null, because onLoadEvent reads the user's token and the event's ID
     * without checks.
     */
    public static class LoadEvent {
        public Person user;
        public Event event;

        public LoadEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventLoaded {
        public Response<Event> response;

        public EventLoaded(Response<Event> response) {
            this.response = response;
        }
    }

    /**
     * Carries the Throwable from a transport failure, such as no connection or a body that could
     * not be converted. Replies with HTTP error statuses arrive in the normal result events
     * instead.
     */
    public static class EventErrorEvent extends ErrorEvent {
        public EventErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    public static class LoadEventPrinter {
        public Person user;
        public Event event;

        public LoadEventPrinter(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventPrinterLoaded {
        public Response<EventPrinter> response;

        public EventPrinterLoaded(Response<EventPrinter> response) {
            this.response = response;
        }
    }

    public static class LoadPrintedLabels {
        public Person user;
        public Event event;

        public LoadPrintedLabels(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventPrintedLabelsLoaded {
        public Response<JsonResponse> response;

        public EventPrintedLabelsLoaded(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * user and event must be non-null; accessCode is sent exactly as given.
     */
    public static class EnrollPersonEvent {
        public Person user;
        public Event event;
        public String accessCode;

        public EnrollPersonEvent(Person user, Event event, String accessCode) {
            this.user = user;
            this.event = event;
            this.accessCode = accessCode;
        }
    }

    /**
     * Needs no user because the form call carries no token; Retrofit omits null fields from the
     * form body.
     */
    public static class EnrollFormPersonEvent {
        public Event event;
        public String firstName;
        public String lastName;
        public String username;
        public String email;
        public String password;
        public String role;
        public String company;
        public String feedback;

        public EnrollFormPersonEvent(Event event, String firstName, String lastName, String username, String email,
                                     String password, String role, String company, String feedback) {
            this.event = event;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
            this.email = email;
            this.password = password;
            this.role = role;
            this.company = company;
            this.feedback = feedback;
        }
    }

    /**
     * Answers both EnrollPersonEvent and EnrollFormPersonEvent, for any HTTP status.
     */
    public static class PersonEnrolledEvent {
        public Response<Person> response;

        public PersonEnrolledEvent(Response<Person> response) {
            this.response = response;
        }
    }

    /**
     * Takes the token string itself rather than a Person, so a null tokenID is simply left out of
     * the request.
     */
    public static class LoadLists {
        public String tokenID;
        public Event event;

        public LoadLists(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    /**
     * Carries the list.find reply. Like the other results, it is posted for any status, including
     * 401.
     */
    public static class ListsEvent {
        public Response<List<JsonResponse>> response;

        public ListsEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * tokenID may be null. The context travels back in PlaceholdersLoadedEvent, where it lets the
     * Placeholder model store the result.
     */
    public static class FindPlaceholdersEvent {
        public Context context;
        public String tokenID;
        public Integer eventID;

        public FindPlaceholdersEvent(Context context, String tokenID, Integer eventID) {
            this.context = context;
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * context is the one from the FindPlaceholdersEvent, handed back unchanged.
     */
    public static class PlaceholdersLoadedEvent {
        public Context context;
        public Response<List<JsonResponse>> response;

        public PlaceholdersLoadedEvent(Context context, Response<List<JsonResponse>> response) {
            this.context = context;
            this.response = response;
        }
    }

    /**
     * With a context the loaded tags are also stored by the Tag model.
     */
    public static class LoadTagsEvent {
        public Person user;
        public Event event;
        public Context context = null;

        public LoadTagsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }

        public LoadTagsEvent(Person user, Event event, Context context) {
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * context is null when the request came from the two-argument LoadTagsEvent constructor.
     */
    public static class TagListEvent {
        public Response<List<Tag>> response;
        public Context context;

        public TagListEvent(Response<List<Tag>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class LoadBadgesEvent {
        public Person user;
        public Event event;

        public LoadBadgesEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class BadgeListEvent {
        public Response<List<Badge>> response;

        public BadgeListEvent(Response<List<Badge>> response) {
            this.response = response;
        }
    }

    public static class BadgeListSaveEvent {
        public Response<List<Badge>> response;
        public Context context;

        public BadgeListSaveEvent(Response<List<Badge>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class EventToolSaveEvent {
        public Response<EventTool> response;
        public Context context;

        public EventToolSaveEvent(Response<EventTool> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /*
     * Handlers
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvents(final LoadEventsEvent ev) {
        // COMPANY_ID limits every search to one company. Only ev.user may be null here; ev itself
        // may not.
        calls.find(ev.user != null ? ev.user.getTokenID() : null, Constants.COMPANY_ID, ev.query,
                ev.dateBegin, ev.dateEnd, ev.limit, ev.offset).enqueue(new Callback<List<Event>>() {
            @Override
            public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                // The 401 branch only adds a notice: EventListEvent is still posted next with that
                // same response.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new EventListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Event>> call, Throwable t) {
                // Transport failures arrive as EventErrorEvent instead of EventListEvent, so a
                // screen waiting for the list has to listen for both.
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(final LoadEvent ev) {
        // Unlike onLoadEvents, there is no null check on ev.user here, so loading a single event
        // needs a token.
        calls.get(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new EventLoaded(response));
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPrinter(final LoadEventPrinter ev) {
        // ev.user and ev.event are read without checks here, as in every handler that takes a
        // Person apart from onLoadEvents.
        calls.getPrinter(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<EventPrinter>() {
            @Override
            public void onResponse(Call<EventPrinter> call, Response<EventPrinter> response) {
                // Same 401 pattern as the other token-bearing loads: the notice comes first, then
                // EventPrinterLoaded with the same response.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new EventPrinterLoaded(response));
            }

            @Override
            public void onFailure(Call<EventPrinter> call, Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPrintedLabels(final LoadPrintedLabels ev) {
        calls.findPrinted(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Posted for every status; a subscriber reads the printed IDs only from a
                // successful body.
                bus.post(new EventPrintedLabelsLoaded(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollPerson(final EnrollPersonEvent ev) {
        calls.enroll(ev.user.getTokenID(), ev.event.getEventID(), ev.accessCode).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new PersonEnrolledEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                // Enrollment failures share EventErrorEvent with the event loads, so the event
                // type alone does not tell a subscriber which request failed.
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollFormPerson(final EnrollFormPersonEvent ev) {
        // No token is sent, so this handler posts no UnauthorizedEvent, whatever the status.
        calls.enrollForm(ev.event.getEventID(), ev.firstName, ev.lastName, ev.username, ev.email, ev.password,
                ev.role, ev.company, ev.feedback).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEnrolledEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLists(final LoadLists ev) {
        // ev.tokenID is passed straight through, but ev.event must be non-null.
        calls.findLists(ev.tokenID, ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new ListsEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
            }
        });
    }

    /**
     * ev is final because the callback reads ev.context after this method has returned.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindPlaceholders(final FindPlaceholdersEvent ev) {
        // There is no 401 check here, so any reply, error or not, goes straight into
        // PlaceholdersLoadedEvent.
        calls.findPlaceholders(ev.tokenID, ev.eventID).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                bus.post(new PlaceholdersLoadedEvent(ev.context, response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
            }
        });
    }

    /**
     * final lets the callback forward ev.context into TagListEvent once the reply arrives.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadTags(final LoadTagsEvent ev) {
        calls.findTags(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Tag>>() {
            @Override
            public void onResponse(Call<List<Tag>> call, Response<List<Tag>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new TagListEvent(response, ev.context));
            }

            @Override
            public void onFailure(Call<List<Tag>> call, Throwable t) {
                // Unlike the printer, label, list, badge and placeholder loads, a failed tag load
                // does post EventErrorEvent.
                bus.post(new EventErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBadges(final LoadBadgesEvent ev) {
        // Badge replies go out as BadgeListEvent, which carries no Context.
        calls.findBadges(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<Badge>>() {
            @Override
            public void onResponse(Call<List<Badge>> call, Response<List<Badge>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new BadgeListEvent(response));
            }

            @Override
            public void onFailure(Call<List<Badge>> call, Throwable t) {
            }
        });
    }
}
