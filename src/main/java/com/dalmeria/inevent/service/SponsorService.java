/*
 * Turns EventBus request events into Retrofit calls for sponsor lists, single sponsors and lead
 * capture, then reports each result as a new event on the same bus. Each subscriber method runs on
 * a background thread (ThreadMode.ASYNC), builds a call from the Calls proxy made in the
 * constructor, enqueues it and posts a result or error event from the callback. The constructor
 * does not register the instance, so requests reach it only after it is registered on an EventBus.
 * AddLeadEvent can be turned into JSON and back, and its outcome is reported through
 * ApplicationSubscribers request events rather than a sponsor event.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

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

public class SponsorService {

    /**
     * Retrofit proxy built once in the constructor and shared by all four subscriber methods.
     */
    private Calls calls = null;
    /**
     * Bus on which every result, error and unauthorized event is posted.
     */
    private EventBus bus = null;

    /**
     * Request for one sponsor; sponsor must be non-null because its sponsor ID is read when the
     * call is built.
     */
    public static class LoadSponsorEvent {
        public String tokenID = null;
        public Sponsor sponsor = null;

        public LoadSponsorEvent(String tokenID, Sponsor sponsor) {
            this.tokenID = tokenID;
            this.sponsor = sponsor;
        }
    }

    /**
     * Request for an event's sponsors; event is passed unchanged into the SponsorListEvent so the
     * receiver knows which event the list belongs to.
     */
    public static class LoadSponsorListEvent {
        public String tokenID = null;
        public Event event = null;

        public LoadSponsorListEvent(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    /**
     * Carries the raw Retrofit response, so it is posted for error status codes too and the
     * receiver must check the status before reading the body.
     */
    public static class SponsorEvent {
        public Response<Sponsor> response = null;

        public SponsorEvent(Response<Sponsor> response) {
            this.response = response;
        }
    }

    /**
     * Posted when a sponsor or sponsor-list call fails without any HTTP response; it does not say
     * which call failed.
     */
    public static class SponsorErrorEvent {}

    public static class SponsorListEvent {
        public Response<List<JsonResponse>> response = null;
        public Event event = null;

        public SponsorListEvent(Response<List<JsonResponse>> response, Event event) {
            this.response = response;
            this.event = event;
        }
    }

    /**
     * Lead capture request that is also an OfflineRequest, so it can be turned into JSON and
     * rebuilt from it with fromJson.
     */
    public static class AddLeadEvent extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public String qrCode = null;
        public String source = null;
        public Integer grade = null;
        public String note = null;

        /**
         * Leaves every field null; fromJson called on such an instance returns a new filled object
         * and does not change this one.
         */
        public AddLeadEvent() {}

        public AddLeadEvent(String tokenID, Integer eventID, String qrCode, String source, Integer grade, String note) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.qrCode = qrCode;
            this.source = source;
            this.grade = grade;
            this.note = note;
        }

        @Override
        public JsonObject toJson() {
            JsonObject request = new JsonObject();

            // A null field becomes JSON null here, and fromJson then throws on it because
            // getAsString and getAsInt do not accept JSON null, so every field must be set for the
            // round trip to work.
            request.addProperty("tokenID", this.tokenID);
            request.addProperty("eventID", this.eventID);
            request.addProperty("qrCode", this.qrCode);
            request.addProperty("source", this.source);
            request.addProperty("grade", this.grade);
            request.addProperty("note", this.note);

            return request;
        }

        @Override
        public OfflineRequest fromJson(JsonObject request) {
            // Reads the same six keys toJson writes; a missing key makes get return null and the
            // chained call throw.
            return new AddLeadEvent(
                request.get("tokenID").getAsString(),
                request.get("eventID").getAsInt(),
                request.get("qrCode").getAsString(),
                request.get("source").getAsString(),
                request.get("grade").getAsInt(),
                request.get("note").getAsString()
            );
        }
    }

    public static class LeadQualifiedEvent {
    }

    public static class QualifyLeadEventError {
    }

    /**
     * Request to set one field of a lead for an event; key is fixed to grade, so value is the
     * grade, and the token is taken from user.
     */
    public static class QualifyLeadEvent {

        public final Person user;
        public final Person lead;
        public final Event event;
        public final String key = "grade";
        public final Integer value;

        public QualifyLeadEvent(Person user, Person lead, Event event, Integer value) {
            this.user = user;
            this.lead = lead;
            this.event = event;
            this.value = value;
        }

    }

    public interface Calls {

        /**
         * Each path is a query string added to the base URL of the Retrofit instance from
         * NetworkHelper; the action parameter picks the server operation.
         */
        @GET("?action=sponsor.find&categorized=1")
        public Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=sponsor.get")
        public Call<Sponsor> get(@Query("tokenID") String tokenID, @Query("sponsorID") Integer sponsorID);

        @FormUrlEncoded
        @POST("?action=person.favorite.bind")
        public Call<JsonResponse> addLead(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("code") String code, @Query("source") String source, @Field("grade") Integer grade, @Field("note") String note);

        @POST("?action=person.favorite.operate")
        @FormUrlEncoded
        public Call<Person> qualifyLead(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID, @Query("key") String key, @Field("value") Integer value);

    }

    public SponsorService(EventBus bus, Context context) {
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.bus = bus;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsorList(final LoadSponsorListEvent ev) {
        // Reads the event ID from ev.event, which must be non-null.
        Call<List<JsonResponse>> call = calls.find(ev.tokenID, ev.event.getEventID());

        call.enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // The 401 check does not return, so the receiver gets UnauthorizedEvent and then a
                // SponsorListEvent holding the same failed response.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SponsorListEvent(response, ev.event));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable throwable) {
                // Reached on network errors or when the response cannot be converted, not for HTTP
                // error codes.
                bus.post(new SponsorErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsor(final LoadSponsorEvent ev) {
        Call<Sponsor> call = calls.get(ev.tokenID, ev.sponsor.getSponsorID());

        call.enqueue(new Callback<Sponsor>() {
            @Override
            public void onResponse(Call<Sponsor> call, Response<Sponsor> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new SponsorEvent(response));
            }

            @Override
            public void onFailure(Call<Sponsor> call, Throwable throwable) {
                bus.post(new SponsorErrorEvent());
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAddLead(final AddLeadEvent ev) {
        calls.addLead(ev.tokenID, ev.eventID, ev.qrCode, ev.source, ev.grade, ev.note).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                // Any HTTP response counts as success here, including 401 and other error codes;
                // the iterator and pending-request values from OfflineRequest are passed back
                // unchanged.
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable throwable) {
                // Only transport failures reach this path; the request is sent along as JSON with
                // its class name, plus the same iterator and pending-request values as the success
                // path.
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQualifyLead(final QualifyLeadEvent ev) {
        calls.qualifyLead(ev.user.getTokenID(),
                ev.event.getEventID(),
                ev.lead.getPersonID(),
                ev.key,
                ev.value).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                // A 401 posts QualifyLeadEventError and then, since nothing returns,
                // LeadQualifiedEvent as well; any other status, error codes included, posts only
                // LeadQualifiedEvent.
                if (response.code() == 401) {
                    bus.post(new QualifyLeadEventError());
                }

                bus.post(new LeadQualifiedEvent());
            }

            @Override
            public void onFailure(Call<Person> call, Throwable throwable) {
                bus.post(new QualifyLeadEventError());
            }
        });

    }

}
