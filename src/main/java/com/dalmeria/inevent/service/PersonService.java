/*
 * Turns request events posted on a greenrobot EventBus into Retrofit HTTP calls for person-related
 * server actions, then posts the outcome back on the same bus. Each @Subscribe handler runs on an
 * EventBus background thread, reads everything it needs from its request event and enqueues at
 * most one call from the Calls interface. When a response arrives, the handler posts a result
 * event that wraps the raw Retrofit Response. Many handlers first post UnauthorizedEvent on 401
 * and InEventerNotEnrolled on 403; a transport failure usually yields PersonErrorEvent. Requests
 * extending OfflineRequest also report delivery through OnRequestSuccessEvent or
 * OnRequestFailedEvent. People lists requested with a limit of 500000 or more are streamed instead
 * and written into the local ORMLite database in batches, with progress events.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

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
import retrofit2.http.Streaming;

/**
 * Handlers keep no per-request state in fields: each one reads everything from its event, so
 * concurrent ASYNC deliveries share only the bus and the two Calls proxies set in the constructor.
 */
public class PersonService {
    /**
     * Target of every result event posted here, and also the bus the Person below is registered
     * on; it must be non-null because the constructor calls register on it at once.
     */
    private EventBus bus = null;
    /**
     * A fresh Person registered as a bus subscriber in the constructor; handlers declare their own
     * local variables and never read this field.
     */
    private Person person = null;
    /**
     * Proxy from NetworkHelper.getRetrofit, used by every handler except the streaming branch of
     * onLoadPeopleList.
     */
    private Calls calls = null;
    /**
     * Proxy built from NetworkHelper.getRetrofitAsync and used only for findPreCache, whose
     * streamed body is parsed inside the callback.
     */
    private Calls callsAsync = null;

    public PersonService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.callsAsync = NetworkHelper.getRetrofitAsync(context).create(Calls.class);
        this.person = new Person();
        this.bus.register(this.person);
    }

    public interface Calls {
        /**
         * Company-level lookup of the person behind tokenID; the event.person.get calls below
         * scope the lookup to one event instead.
         */
        @GET("?action=person.get")
        Call<Person> getPerson(@Query("tokenID") String tokenID, @Query("companyID") Integer companyID);

        /**
         * Sends no tokenID: the credentials travel as form fields in the POST body, while
         * companyID stays in the URL.
         */
        @FormUrlEncoded
        @POST("?action=person.create")
        Call<Person> create(@Query("companyID") Integer companyID, @Field("name") String name, @Field("username") String username,
                            @Field("password") String password);

        /**
         * The two-argument form names no person, so onRefreshAuthenticatedEventPerson uses it to
         * fetch the token holder's own record within the event.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Same action as the overload above, with an Integer third argument. Java picks the
         * overload by the static type of that argument, so an Integer is sent as personID and a
         * String as email.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID);

        /**
         * The page value is passed through as text, unparsed, and the answer is left as generic
         * JsonResponse items for the ranking receiver.
         */
        @GET("?action=analytics.get")
        Call<List<JsonResponse>> ranking(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("page") String page);

        /**
         * Chosen over the personID overload only when the third argument is statically a String,
         * as ev.email is in onLoadEventPerson.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("email") String email);

        /**
         * Same action again; the scanned value is sent under the nfc query key instead of personID
         * or email.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPersonByNfc(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("nfc") String nfc);

        /**
         * Fallback lookup used by onLoadEventPerson when no personID, email or "nfc" type is set;
         * the value goes out as qrCode.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPersonByQrCode(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("qrCode") String qrCode);

        /**
         * find, findDownloaded and findAll share their parameters and differ only in the fixed
         * selection value, so their answers are all handled as List<Person> and wrapped in
         * PeopleListEvent.
         */
        @GET("?action=event.person.find&selection=approved")
        Call<List<Person>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query,
                                @Query("limit") Integer limit, @Query("offset") Integer offset);

        @GET("?action=event.person.find&selection=approved&withoutRoot=true&mode=printer")
        @Streaming
        Call<ResponseBody> findPreCache(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query,
                                        @Query("limit") Integer limit, @Query("offset") Integer offset);

        /**
         * Selection "downloaded"; the answer is wrapped in PeopleListEvent unless the status is
         * 403.
         */
        @GET("?action=event.person.find&selection=downloaded")
        Call<List<Person>> findDownloaded(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query,
                                          @Query("limit") Integer limit, @Query("offset") Integer offset);

        /**
         * Selection "all" with paging; the answer is always wrapped in PeopleListEvent.
         */
        @GET("?action=event.person.find&selection=all")
        Call<List<Person>> findAll(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("query") String query,
                                   @Query("limit") Integer limit, @Query("offset") Integer offset);

        /**
         * Takes only token and event; the ChatListEvent built from the answer carries the caller's
         * source value.
         */
        @GET("?action=chat.find")
        Call<List<JsonResponse>> findChats(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Unpaged search over all people of the event. queryKey narrows the searched field and is
         * left out of the URL when null, which onFindEventPerson does for "name/email".
         */
        @GET("?action=event.person.find&selection=all")
        Call<List<Person>> eventFindPerson(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                                @Query("query") String query, @Query("queryKey") String queryKey);

        /**
         * Identifies the person only by URL parameters; the handler ignores the answer.
         */
        @GET("?action=event.person.dismiss")
        Call<Person> eventPersonDismiss(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                        @Query("personID") Integer personID);

        /**
         * The identifiers stay in the URL while the date string goes in the form body, as
         * PrintLogEvent stores it.
         */
        @FormUrlEncoded
        @POST("?action=event.person.print")
        Call<JsonResponse> printLog(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                                                        @Query("personID") Integer personID, @Field("date") String date);

        /**
         * First of three operate overloads posting to the same action. With no personID, the key
         * is set on the token holder's own record in the event.
         */
        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("key") String key,
                             @Field("value") String value);

        /**
         * Adds personID so the key and value are applied to that person of the event instead of
         * the token holder.
         */
        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                             @Query("personID") Integer personID, @Query("key") String key, @Field("value") String value);

        /**
         * Parameter order differs from the other overloads: personID comes before eventID, and
         * content carries a JSON array of key/value objects. With four arguments it is told apart
         * from the first operate only by the third argument's static type, Integer here against
         * String there.
         */
        @FormUrlEncoded
        @POST("?action=event.person.operate")
        Call<Person> operate(@Query("tokenID") String tokenID, @Query("personID") Integer personID,
                             @Query("eventID") Integer eventID, @Field("content") String content);

        /**
         * companyID is a String here, taken from SendFeedbackEvent, while the other company-scoped
         * calls get the Integer Constants.COMPANY_ID.
         */
        @FormUrlEncoded
        @POST("?action=person.sendFeedback")
        Call<JsonResponse> sendFeedback(@Query("tokenID") String tokenID, @Query("companyID") String companyID,
                                        @Field("message") String message);

        /**
         * Company and token go in the URL; the device's model and deviceKey travel as form fields.
         * dismissDevice below takes the same four arguments.
         */
        @FormUrlEncoded
        @POST("?action=person.device.bind")
        Call<JsonResponse> bindDevice(@Query("companyID") Integer companyID, @Query("tokenID") String tokenID,
                                      @Field("model") String model, @Field("deviceKey") String deviceKey);

        /**
         * Mirror of bindDevice under a different action; the handler treats its answer the same
         * way.
         */
        @FormUrlEncoded
        @POST("?action=person.device.dismiss")
        Call<JsonResponse> dismissDevice(@Query("companyID") Integer companyID, @Query("tokenID") String tokenID,
                                         @Field("model") String model, @Field("deviceKey") String deviceKey);

        /**
         * Needs no token; onVerifyAccount reads only the HTTP status of the answer.
         */
        @GET("?action=person.verifyAccount")
        Call<JsonResponse> verifyAccount(@Query("username") String username);

        /**
         * Keyed only by token and event; the handler hands back the raw JsonResponse in
         * GotVoucherEvent.
         */
        @GET("?action=event.person.voucher")
        Call<JsonResponse> getVoucher(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Carries no eventID: the lookup is keyed by feedbackID together with value.
         */
        @GET("?action=event.person.get")
        Call<Person> eventGetPersonByFeedback(@Query("tokenID") String tokenID, @Query("feedbackID") Integer feedbackID,
                                                @Query("value") String value);

        /**
         * The limit is fixed in the path, so this list cannot be paged by the caller.
         */
        @GET("?action=list.person.find&limit=500000")
        Call<List<JsonResponse>> getPeopleAtList(@Query("tokenID") String tokenID, @Query("listID") Integer listID);

        /**
         * The linkedInToken is sent as a URL query value next to the session token.
         */
        @GET("?action=linkedin.update&selection=personal")
        Call<Person> updateLinkedIn(@Query("tokenID") String tokenID, @Query("linkedInToken") String linkedToken);

        /**
         * content is the JSON array text built in onPersonEdit, for example
         * [{"key":"k1","value":"v1"}].
         */
        @FormUrlEncoded
        @POST("?action=person.edit")
        Call<Person> edit(@Query("tokenID") String tokenID,
                          @Field("content") String content);

        /**
         * clear=true is fixed in the path; content is the tagID array built by onPersonBindTag.
         */
        @FormUrlEncoded
        @POST("?action=person.tag.bind&clear=true")
        Call<JsonResponse> bindTags(@Query("tokenID") String tokenID,
                                 @Field("content") String content);

    }

    /**
     * Request handled by onPersonCreate; the answer comes back as PersonCreatedEvent, or as
     * PersonErrorEvent on a transport failure.
     */
    public static class PersonCreateEvent {
        public String name = null;
        public String username = null;
        public String password = null;

        public PersonCreateEvent(String name, String username, String password) {
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Wraps the raw response for any HTTP status, so receivers must check the status and whether
     * the body is null.
     */
    public static class PersonCreatedEvent {
        public Response<Person> response = null;

        public PersonCreatedEvent(Response<Person> response) {
            this.response = response;
        }
    }

    /**
     * limit picks the path in onLoadPeopleList and must be non-null, since it is unboxed in a
     * comparison there. context is used only on the streaming path, so a request with a limit of
     * 500000 or more needs the seven-argument constructor.
     */
    public static class LoadPeopleListEvent {
        public Person user = null;
        public Event event = null;
        public String query = null;
        public Integer limit = null;
        public Integer offset = null;
        /**
         * Passed through unchanged into PeopleListEvent, so the receiver gets back the value it
         * sent.
         */
        public int source = 0;
        public Context context = null;

        public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source) {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
        }

        public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source, Context context) {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
            this.context = context;
        }
    }

    /**
     * Same paging fields as LoadPeopleListEvent but has no context, because
     * onLoadDownloadedPeopleList never streams.
     */
    public static class LoadDownloadedPeopleListEvent {
        public Person user = null;
        public Event event = null;
        public String query = null;
        public Integer limit = null;
        public Integer offset = null;
        public int source = 0;

        public LoadDownloadedPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source) {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
        }
    }

    /**
     * Read by onLoadAllPeopleList, which always answers with a PeopleListEvent, whatever the
     * status.
     */
    public static class LoadAllPeopleListEvent {
        public Person user = null;
        public Event event = null;
        public String query = null;
        public Integer limit = null;
        public Integer offset = null;
        public int source = 0;

        public LoadAllPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source) {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
        }
    }

    /**
     * source is echoed into ChatListEvent; the chat call itself takes only the token and event.
     */
    public static class LoadChatListEvent {
        public Person user = null;
        public Event event = null;
        public int source = 0;

        public LoadChatListEvent(Person user, Event event, int source) {
            this.user = user;
            this.event = event;
            this.source = source;
        }
    }

    /**
     * page is sent as text to the ranking call, without checks.
     */
    public static class LoadPeopleRankingListEvent {
        public Person user = null;
        public Event event = null;
        public String page = null;

        public LoadPeopleRankingListEvent(Person user, Event event, String page) {
            this.user = user;
            this.event = event;
            this.page = page;
        }
    }

    /**
     * context is used to reach GlobalContents and to save the refreshed person; extra is echoed
     * into the resulting PersonEvent.
     */
    public static class RefreshAuthenticatedEventPersonEvent {
        public Person user = null;
        public Event event = null;
        public Context context = null;
        public String extra = null;

        public RefreshAuthenticatedEventPersonEvent(Person user, Event event, Context context) {
            this.user = user;
            this.event = event;
            this.context = context;
        }

        /**
         * Only this constructor sets extra; with the three-argument one, the PersonEvent carries a
         * null extra.
         */
        public RefreshAuthenticatedEventPersonEvent(Person user, Event event, Context context, String extra) {
            this.user = user;
            this.event = event;
            this.context = context;
            this.extra = extra;
        }
    }

    /**
     * user supplies the token for the request and, when no authenticated user is stored yet, the
     * token set on the fetched person.
     */
    public static class RefreshPersonEvent {
        public final Person user;

        public final Context applicationContext;

        public RefreshPersonEvent(Person user, Context applicationContext) {
            this.user = user;
            this.applicationContext = applicationContext;
        }
    }

    /**
     * The fields act as selectors that onLoadEventPerson tests in this order: personID, email,
     * type "nfc", then QR code. Only the first non-null one is used and the rest are ignored.
     */
    public static class LoadEventPersonEvent {
        /**
         * Copied unchanged into PersonEvent or PersonErrorEvent, letting a receiver match an
         * answer to its own request.
         */
        public String tag = null;
        public Person user = null;
        public Event event = null;
        public Integer personID = null;
        public String email = null;
        public String type = null;
        /**
         * Holds the scanned NFC or QR value. It is sent as nfc only when type equals "nfc", and as
         * qrCode otherwise.
         */
        public String extra = null;

        /**
         * Leaves every selector null, so the request reaches the QR-code branch with a null extra,
         * which Retrofit then omits from the URL.
         */
        public LoadEventPersonEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }

        public LoadEventPersonEvent(Person user, Event event, Integer personID) {
            this.user = user;
            this.event = event;
            this.personID = personID;
        }

        public LoadEventPersonEvent(Person user, Event event, String email) {
            this.user = user;
            this.event = event;
            this.email = email;
        }

        public LoadEventPersonEvent(Person user, Event event, String email, String tag) {
            this.user = user;
            this.event = event;
            this.email = email;
            this.tag = tag;
        }

        /**
         * For an NFC or QR lookup the email argument must be null, because a non-null email is
         * tested before type.
         */
        public LoadEventPersonEvent(Person user, Event event, String email, String type, String extra) {
            this.user = user;
            this.event = event;
            this.email = email;
            this.type = type;
            this.extra = extra;
        }

        public LoadEventPersonEvent(Person user, Event event, Integer personID, String tag) {
            this.user = user;
            this.event = event;
            this.personID = personID;
            this.tag = tag;
        }
    }

    /**
     * The three-argument constructor sets tag to null, so the resulting PersonEvent and
     * PersonErrorEvent carry no tag.
     */
    public static class GetPersonByFeedback {
        public final Person user;
        public final Integer feedbackId;
        public final String value;
        public final String tag;

        public GetPersonByFeedback(Person user, Integer feedbackId, String value) {
            this.user = user;
            this.feedbackId = feedbackId;
            this.value = value;
            this.tag = null;
        }

        public GetPersonByFeedback(Person user, Integer feedbackId, String value, String tag) {
            this.user = user;
            this.feedbackId = feedbackId;
            this.value = value;
            this.tag = tag;
        }
    }

    /**
     * searchField must be non-null, since onFindEventPerson calls equals on it directly; its
     * mapping to queryKey is traced there.
     */
    public static class LoadEventFindPersonEvent {
        public String tag = null;
        public Person user = null;
        public Event event = null;
        public String searchField = null;
        public String query = null;

        public LoadEventFindPersonEvent(Person user, Event event, String searchField, String query, String tag) {
            this.user = user;
            this.event = event;
            this.searchField = searchField;
            this.query = query;
            this.tag = tag;
        }
    }

    /**
     * message defaults to the empty string, but the constructor overwrites it with whatever is
     * passed, including null.
     */
    public static class SendFeedbackEvent {
        public Person user = null;
        public String message = "";
        public String companyId;

        public SendFeedbackEvent(Person user, String companyId, String message) {
            this.user = user;
            this.companyId = companyId;
            this.message = message;
        }
    }

    /**
     * Carries no data; posted for any HTTP answer to sendFeedback.
     */
    public static class SendFeedbackSuccessEvent {

    }

    /**
     * Offline-capable request. The no-argument constructor gives an empty instance whose fromJson
     * builds a filled one.
     */
    public static class BindDeviceEvent extends OfflineRequest {
        public String tokenID;
        public String model;
        public String deviceKey;

        public BindDeviceEvent() {}

        public BindDeviceEvent(String tokenID, String model, String deviceKey) {
            this.tokenID = tokenID;
            this.model = model;
            this.deviceKey = deviceKey;
        }

        /**
         * The property names match the keys fromJson reads, so the two round-trip. A null field is
         * stored as JSON null, and getAsString on that throws, so the round trip needs all three
         * fields set.
         */
        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("model", model);
            jsonObject.addProperty("deviceKey", deviceKey);

            return jsonObject;
        }

        /**
         * Returns a new instance and leaves this one untouched.
         */
        @Override
        public OfflineRequest fromJson(JsonObject jsonObject) {
            return new BindDeviceEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("model").getAsString(),
                    jsonObject.get("deviceKey").getAsString());
        }
    }

    /**
     * Any HTTP answer, including 401 and 403, is reported as OnRequestSuccessEvent after the
     * status events. Only a transport failure posts OnRequestFailedEvent, which carries the
     * request's JSON and class name together with its iterator and pending-request target.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindDevice(final BindDeviceEvent event) {
        calls.bindDevice(Constants.COMPANY_ID, event.tokenID, event.model, event.deviceKey).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(event.getIterator(), event.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                        event.toJson().toString(), event.getClass().getName(), event.getIterator(), event.getTargetPendingRequest()));
            }
        });
    }

    /**
     * Same fields and JSON keys as BindDeviceEvent, so the same round-trip rule applies.
     */
    public static class DismissDeviceEvent extends OfflineRequest {
        public String tokenID;
        public String model;
        public String deviceKey;

        public DismissDeviceEvent() {}

        public DismissDeviceEvent(String tokenID, String model, String deviceKey) {
            this.tokenID = tokenID;
            this.model = model;
            this.deviceKey = deviceKey;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("model", model);
            jsonObject.addProperty("deviceKey", deviceKey);

            return jsonObject;
        }

        @Override
        public OfflineRequest fromJson(JsonObject jsonObject) {
            return new DismissDeviceEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("model").getAsString(),
                    jsonObject.get("deviceKey").getAsString());
        }
    }

    /**
     * Same flow as onBindDevice, against the dismiss action.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDismissDevice(final DismissDeviceEvent event) {
        calls.dismissDevice(Constants.COMPANY_ID, event.tokenID, event.model, event.deviceKey).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(
                        event.getIterator(), event.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                        event.toJson().toString(), event.getClass().getName(), event.getIterator(), event.getTargetPendingRequest()));
            }
        });
    }

    /**
     * Request for onVerifyAccount; the answer is AccountFoundEvent or AccountNotFoundEvent,
     * echoing the username.
     */
    public static class VerifyAccountEvent {
        public final String username;

        public VerifyAccountEvent(String username) {
            this.username = username;
        }
    }

    public static class AccountFoundEvent {
        public final String username;

        public AccountFoundEvent(String username) {
            this.username = username;
        }
    }

    public static class AccountNotFoundEvent {
        public final String username;

        public AccountNotFoundEvent(String username) {
            this.username = username;
        }
    }

    /**
     * Only the status code decides the result. For example, 404 gives AccountNotFoundEvent, while
     * 200, 401 or 500 all give AccountFoundEvent. A transport failure also gives
     * AccountNotFoundEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVerifyAccount(final VerifyAccountEvent event) {
        calls.verifyAccount(event.username).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 404) {
                    bus.post(new AccountNotFoundEvent(event.username));
                } else {
                    bus.post(new AccountFoundEvent(event.username));
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new AccountNotFoundEvent(event.username));
            }
        });
    }

    /**
     * Echoes personID and value from the request next to the raw response, so receivers can update
     * their view without reading the body.
     */
    public static class EventPersonOperateSuccess {
       public final Response<Person> response;
       public final Integer personID;
       public final String value;

       public EventPersonOperateSuccess(Response<Person> response, Integer personID, String value) {
           this.response = response;
           this.personID = personID;
           this.value = value;
       }
    }

    /**
     * eventID and personID are written as JSON numbers and read back with getAsInt. A null
     * personID turns into JSON null and cannot be read back.
     */
    public static class EventPersonOperate extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public String key = null;
        public String value = null;

        public EventPersonOperate() {}

        public EventPersonOperate(String tokenID, Integer eventID, Integer personID, String key, String value) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.key = key;
            this.value = value;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("key", key);
            jsonObject.addProperty("value", value);

            return jsonObject;
        }

        @Override
        public EventPersonOperate fromJson(JsonObject jsonObject) {
            return new EventPersonOperate(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("key").getAsString(),
                    jsonObject.get("value").getAsString());
        }
    }

    /**
     * Uses the five-argument operate. Trace: 200 posts EventPersonOperateSuccess; 401 posts
     * UnauthorizedEvent and then, being different from 403, also EventPersonOperateSuccess; 403
     * posts only InEventerNotEnrolled. Every HTTP answer then ends with OnRequestSuccessEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventPersonOperate(final EventPersonOperate ev) {
        calls.operate(ev.tokenID, ev.eventID, ev.personID, ev.key, ev.value).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                } else {
                    bus.post(new EventPersonOperateSuccess(response, ev.personID, ev.value));
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                        ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
            }
        });
    }

    /**
     * Carries no data; posted by onSendRsvp for any status other than 403.
     */
    public static class SendRsvpSuccessEvent {

    }

    /**
     * rsvp defaults to -1 before construction, but the constructor always overwrites it with the
     * argument.
     */
    public static class SendRsvpEvent {
        public Person user = null;
        public Event event = null;
        public int rsvp = -1;

        public SendRsvpEvent(Person user, Event event, int rsvp) {
            this.user = user;
            this.event = event;
            this.rsvp = rsvp;
        }
    }

    /**
     * Same OfflineRequest pattern as EventPersonOperate, with date kept as a string in both
     * directions.
     */
    public static class PrintLogEvent extends OfflineRequest {
        public String tokenID = null;
        public Integer eventID = null;
        public Integer personID = null;
        public String date = null;

        public PrintLogEvent() {}

        public PrintLogEvent(String tokenID, Integer eventID, Integer personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }

        /**
         * eventID and personID become JSON numbers; fromJson reads them back with getAsInt, so
         * both must be non-null.
         */
        @Override
        public JsonObject toJson() {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("tokenID", tokenID);
            jsonObject.addProperty("eventID", eventID);
            jsonObject.addProperty("personID", personID);
            jsonObject.addProperty("date", date);

            return jsonObject;
        }

        @Override
        public PrintLogEvent fromJson(JsonObject jsonObject) {
            return new PrintLogEvent(
                    jsonObject.get("tokenID").getAsString(),
                    jsonObject.get("eventID").getAsInt(),
                    jsonObject.get("personID").getAsInt(),
                    jsonObject.get("date").getAsString());
        }
    }

    /**
     * Like onBindDevice: every HTTP answer counts as delivered, and only a transport failure posts
     * OnRequestFailedEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintLog(final PrintLogEvent ev) {
        calls.printLog(ev.tokenID, ev.eventID, ev.personID, ev.date).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(
                        ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
            }
        });
    }

    /**
     * tag stays null when built from the one-argument constructor, which most handlers here use.
     */
    public static class PersonErrorEvent {
        public String tag = null;
        public Throwable throwable = null;

        public PersonErrorEvent(String tag, Throwable throwable) {
            this.tag = tag;
            this.throwable = throwable;
        }

        public PersonErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    /**
     * event, user and source are copied from the request so a receiver can tell which list and
     * which caller the page belongs to.
     */
    public static class PeopleListEvent {
        public Response<List<Person>> response = null;
        public Event event = null;
        public Person user;
        public int source;

        public PeopleListEvent(Response<List<Person>> response, Event event, Person user, int source) {
            this.response = response;
            this.event = event;
            this.user = user;
            this.source = source;
        }
    }

    /**
     * response may hold any status; source is echoed from LoadChatListEvent.
     */
    public static class ChatListEvent {
        public Response<List<JsonResponse>> response = null;
        public int source;

        public ChatListEvent(Response<List<JsonResponse>> response, int source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class PeopleRankingListEvent {
        public Response<List<JsonResponse>> response = null;

        public PeopleRankingListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * The one-argument form leaves tag and extra null; onRefreshPerson uses it.
     */
    public static class PersonEvent {
        public String tag = null;
        public Response<Person> response = null;
        public String extra = null;

        public PersonEvent(String tag, Response<Person> response, String extra) {
            this.tag = tag;
            this.response = response;
            this.extra = extra;
        }

        public PersonEvent(Response<Person> response) {
            this.response = response;
        }

        public PersonEvent(Response<Person> response, String extra) {
            this.response = response;
            this.extra = extra;
        }
    }

    /**
     * onFindEventPerson uses the three-argument form with the request's tag and a null extra.
     */
    public static class PersonListEvent {
        public String tag = null;
        public Response<List<Person>> response = null;
        public String extra = null;

        public PersonListEvent(String tag, Response<List<Person>> response, String extra) {
            this.tag = tag;
            this.response = response;
            this.extra = extra;
        }

        public PersonListEvent(Response<List<Person>> response) {
            this.response = response;
        }

        public PersonListEvent(Response<List<Person>> response, String extra) {
            this.response = response;
            this.extra = extra;
        }
    }

    public static class PeopleListSaveEvent {
        public List<Person> peopleList = null;
        public Person user = null;
        public Event event = null;
        public Context context = null;

        public PeopleListSaveEvent(List<Person> peopleList, Person user, Event event, Context context) {
            this.peopleList = peopleList;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * keys and values are paired by index in onPersonEdit, so both must be non-null and values
     * must have at least as many entries as keys.
     */
    public static class PersonEditEvent {
        public Person user = null;
        public List<String> keys = null;
        public List<String> values = null;

        public PersonEditEvent(Person user, List<String> keys, List<String> values) {
            this.user = user;
            this.keys = keys;
            this.values = values;
        }
    }

    /**
     * Two handlers subscribe to this type. onPersonEventEdit acts only when key is set, and
     * onPersonEventContentEdit only when keys is set. Each constructor sets exactly one of the
     * two, so with non-null arguments only one handler sends a request.
     */
    public static class PersonEventEditEvent {
        public Person user = null;
        public Event event = null;
        public Integer personID = null;
        public String key = null;
        public String value = null;
        public List<String> keys = null;
        public List<String> values = null;
        /**
         * When true, a transport failure in onPersonEventContentEdit posts PersonEditedEvent(null)
         * instead of PersonErrorEvent.
         */
        public boolean alwaysSuccess = false;

        public PersonEventEditEvent(Person user, Event event, String key, String value) {
            this.user = user;
            this.event = event;
            this.key = key;
            this.value = value;
        }

        public PersonEventEditEvent(Person user, Event event, List<String> keys, List<String> values) {
            this.user = user;
            this.event = event;
            this.keys = keys;
            this.values = values;
        }

        public PersonEventEditEvent(Person user, Integer personID, Event event, List<String> keys, List<String> values) {
            this.user = user;
            this.personID = personID;
            this.event = event;
            this.keys = keys;
            this.values = values;
        }

        public PersonEventEditEvent(Person user, Integer personID, Event event, List<String> keys, List<String> values, boolean alwaysSuccess) {
            this.user = user;
            this.personID = personID;
            this.event = event;
            this.keys = keys;
            this.values = values;
            this.alwaysSuccess = alwaysSuccess;
        }
    }

    /**
     * response is null when onPersonEventContentEdit swallows a failure because alwaysSuccess is
     * set; receivers must handle that case.
     */
    public static class PersonEditedEvent {
        public Response<Person> response = null;

        public PersonEditedEvent(Response<Person> response) {
            this.response = response;
        }
    }

    /**
     * response is null when the tag list was empty and no request was sent.
     */
    public static class PersonTagBound {
        public Response<JsonResponse> response = null;

        public PersonTagBound(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * tagIDs must be non-null; an empty list still yields a PersonTagBound event, with a null
     * response.
     */
    public static class PersonBindTagsEvent {
        public Person user = null;
        public List<Integer> tagIDs = null;

        public PersonBindTagsEvent(Person user, List<Integer> tagIDs) {
            this.user = user;
            this.tagIDs = tagIDs;
        }
    }

    public static class UpdateLinkedInEvent {
        public String tokenID;
        public String linkedInToken;

        public UpdateLinkedInEvent(String tokenID, String linkedInToken) {
            this.tokenID = tokenID;
            this.linkedInToken = linkedInToken;
        }
    }

    public static class LinkedInUpdatedEvent {
        public Response<Person> response;

        public LinkedInUpdatedEvent(Response<Person> response) {
            this.response = response;
        }
    }

    /**
     * Handled by onEventPersonDismissEvent, which posts no event for either outcome.
     */
    public static class EventPersonDismissEvent {
        public final String tokenID;
        public final Integer eventID;
        public final Integer personID;

        public EventPersonDismissEvent(String tokenID, Integer eventID, Integer personID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
        }
    }

    public static class GetVoucherEvent {
        public final Person user;
        public final Event event;

        public GetVoucherEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * Posted for any HTTP answer, after the status events.
     */
    public static class GotVoucherEvent {
        public final Response<JsonResponse> response;

        public GotVoucherEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * Posted only on a transport failure; unlike most handlers here, voucher failures do not use
     * PersonErrorEvent.
     */
    public static class GetVoucherErrorEvent {

    }

    /**
     * listID is sent as is; the call has its limit fixed in the path.
     */
    public static class GetPeopleAtList {
        public final Person user;
        public final Integer listID;

        public GetPeopleAtList(Person user, Integer listID) {
            this.user = user;
            this.listID = listID;
        }
    }

    /**
     * Does no 401 or 403 handling: every HTTP answer is wrapped in PersonCreatedEvent, and only a
     * transport failure posts PersonErrorEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonCreate(final PersonCreateEvent ev) {
        calls.create(Constants.COMPANY_ID, ev.name, ev.username, ev.password).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonCreatedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Chooses between a normal paged fetch and a streamed pre-cache by the requested limit. The
     * normal path answers with PeopleListEvent. The streamed path answers with StreamPreCache
     * progress, then PreCacheFinished or PreCacheFailed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleList(final LoadPeopleListEvent ev) {
        // For example, limit 50 goes to find, while limit 500000 goes to findPreCache on the async
        // proxy.
        if (ev.limit < 500000) {
            calls.find(ev.user.getTokenID(), ev.event.getEventID(), ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>>() {
                @Override
                public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                    if (response.code() == 401) {
                        bus.post(new InEvent.UnauthorizedEvent());
                    }
                    if (response.code() == 403) {
                        bus.post(new InEvent.InEventerNotEnrolled());
                    }
                    // Posted for every status, even after the 401 or 403 events, so receivers must
                    // check the response themselves.
                    bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
                }

                @Override
                public void onFailure(Call<List<Person>> call, Throwable t) {
                    t.printStackTrace();
                    bus.post(new PersonErrorEvent(t));
                }
            });
        } else {
            // Large lists are streamed and written to the local database in batches
            callsAsync.findPreCache(ev.user.getTokenID(), ev.event.getEventID(),
                    ev.query, ev.limit, ev.offset).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-2xx response has no body in Retrofit, so this returns without posting
                    // PreCacheFinished or PreCacheFailed.
                    if (response.body() == null) return;

                    final List<Person> peopleList = new ArrayList<>();
                    Dao personDao = null;
                    try {
                        // Needs ev.context, which only the seven-argument LoadPeopleListEvent
                        // constructor sets.
                        personDao = ContentHelper.getDbHelper(ev.context).getPersonDao();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // The finally block below does not cover this early return, so the
                        // streamed body is closed here to release the connection.
                        response.body().close();
                        bus.post(new PreCacheFailed());
                        return;
                    }

                    // The inner Callable needs an effectively final reference to the DAO.
                    final Dao finalPersonDao = personDao;
                    // The pending list is copied and cleared before writing, so the read loop can
                    // refill peopleList for the next batch. If a write throws, the exception
                    // reaches the caller's catch, and the remaining people of that copy are not
                    // put back.
                    final Callable<Void> batchTask = new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            List<Person> peopleCopy = new ArrayList<>(peopleList);
                            peopleList.clear();

                            for (Person person : peopleCopy) {
                                // createOrUpdate updates an existing row with the same id, so
                                // running the download again refreshes people instead of
                                // duplicating them.
                                finalPersonDao.createOrUpdate(person);
                            }

                            peopleCopy.clear();
                            return null;
                        }
                    };

                    // The body is read as a character stream with Gson's JsonReader, so only the
                    // current element is held in memory, never the whole array.
                    Reader reader = response.body().charStream();
                    JsonReader jsonReader = new JsonReader(reader);
                    JsonParser jsonParser = new JsonParser();

                    try {
                        // The body must be a JSON array; anything else throws here and ends in
                        // PreCacheFailed.
                        jsonReader.beginArray();

                        // The first array element carries the total count
                        int total = jsonParser.parse(jsonReader).getAsJsonObject().get("count").getAsInt();
                        // amount counts people only: the count element read above is not included.
                        int amount = 0;
                        while (jsonReader.hasNext()) {
                            JsonObject jsonPerson = jsonParser.parse(jsonReader).getAsJsonObject();
                            peopleList.add(new Person(jsonPerson));
                            amount++;

                            // Progress every 100 people. For example, 250 people post at 100 and
                            // 200; no progress event follows for the last 50 before
                            // PreCacheFinished.
                            if (amount % 100 == 0) {
                                bus.post(new StreamPreCache(amount, total, jsonReader, false));
                            }

                            // Flushes once more than 1500 people are pending. With 3200 people,
                            // batches run at amounts 1501 and 3002, and the remaining 198 are
                            // written after the loop.
                            if (peopleList.size() > 1500) {
                                try {
                                    finalPersonDao.callBatchTasks(batchTask);
                                } catch (Exception e) {
                                    // The failure is only logged; the loop goes on with the list
                                    // already emptied by batchTask.
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Writes the leftover people that never crossed the batch threshold.
                        if (peopleList.size() > 0) {
                            try {
                                finalPersonDao.callBatchTasks(batchTask);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Reports the total taken from the count element, not the number of people
                        // actually read.
                        bus.post(new PreCacheFinished(total));
                    } catch (Exception e) {
                        e.printStackTrace();
                        bus.post(new PreCacheFailed());
                    } finally {
                        // Closes the streamed body on both success and error.
                        response.body().close();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failure: no progress was made and nothing was written.
                    bus.post(new PreCacheFailed());
                }
            });
        }
    }

    /**
     * onLoadPeopleList uses the JsonReader constructor with downloading false, leaving inputStream
     * null.
     */
    public static class StreamPreCache {
        public int amount = 0;
        public long total = 0;
        public boolean downloading = false;
        public JsonReader reader = null;
        public InputStream inputStream = null;

        public StreamPreCache(int amount, long total, JsonReader jsonReader, boolean downloading) {
            this.amount = amount;
            this.total = total;
            this.reader = jsonReader;
            this.downloading = downloading;
        }

        public StreamPreCache(int amount, long total, InputStream inputStream, boolean downloading) {
            this.amount = amount;
            this.total = total;
            this.inputStream = inputStream;
            this.downloading = downloading;
        }
    }

    /**
     * total is the server-declared count from the first array element.
     */
    public static class PreCacheFinished {
        public int total = 0;

        public PreCacheFinished(int total) {
            this.total = total;
        }
    }

    public static class PreCacheFailed {

    }

    /**
     * A 403 posts only InEventerNotEnrolled. Every other status, including 401, also posts
     * PeopleListEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadDownloadedPeopleList(final LoadDownloadedPeopleListEvent ev) {
        calls.findDownloaded(ev.user.getTokenID(), ev.event.getEventID(),
                ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                } else {
                    bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
                }
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Unlike the downloaded variant, this always posts PeopleListEvent, even after a 403.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadAllPeopleList(final LoadAllPeopleListEvent ev) {
        calls.findAll(ev.user.getTokenID(), ev.event.getEventID(),
                ev.query, ev.limit, ev.offset).enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new PeopleListEvent(response, ev.event, ev.user, ev.source));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * A failure posts PersonErrorEvent without a tag, so it cannot be told apart from other
     * untagged errors.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadChatList(final LoadChatListEvent ev) {
        calls.findChats(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new ChatListEvent(response, ev.source));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Posts the raw ranking response for any status; a failure posts an untagged PersonErrorEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleRankingList(LoadPeopleRankingListEvent ev) {
        calls.ranking(ev.user.getTokenID(), ev.event.getEventID(), ev.page).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new PeopleRankingListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Builds one of four Calls variants from the event's selectors, then shares a single callback.
     * Only 401 is signalled separately; a 403 arrives only inside the PersonEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPerson(LoadEventPersonEvent ev) {
        // This local Call shadows the person field; the field is not touched here.
        Call<Person> person = null;

        if (ev.personID != null) {
            // ev.personID is statically Integer, so Java binds the personID overload of
            // eventGetPerson.
            person = calls.eventGetPerson(ev.user.getTokenID(), ev.event.getEventID(), ev.personID);
        } else if (ev.email != null) {
            // ev.email is statically String, so the email overload is chosen.
            person = calls.eventGetPerson(ev.user.getTokenID(), ev.event.getEventID(), ev.email);
        } else if (ev.type != null && ev.type.equals("nfc")) {
            // The type check is null-safe; any type other than "nfc", or a null one, falls through
            // to the QR-code branch.
            person = calls.eventGetPersonByNfc(ev.user.getTokenID(), ev.event.getEventID(), ev.extra);
        } else {
            person = calls.eventGetPersonByQrCode(ev.user.getTokenID(), ev.event.getEventID(), ev.extra);
        }

        person.enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new PersonEvent(ev.tag, response, null));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(ev.tag, t));
            }
        });
    }

    /**
     * Maps the UI search field to the server queryKey. "name" stays "name", "name/email" becomes
     * null and is omitted from the URL, and any other value has every "#" replaced with "_", so
     * "a#b" becomes "a_b".
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindEventPerson(LoadEventFindPersonEvent ev) {
        String queryKey = null;
        if (!ev.searchField.equals("name")) {
            if (ev.searchField.equals("name/email")) {
                queryKey = null;
            } else {
                queryKey = ev.searchField.replace("#", "_");
            }
        } else {
            queryKey = "name";
        }

        calls.eventFindPerson(ev.user.getTokenID(), ev.event.getEventID(), ev.query, queryKey).enqueue(new Callback<List<Person>>() {
            @Override
            public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Posted for any status, after the 401 event, with the request's tag.
                bus.post(new PersonListEvent(ev.tag, response, null));
            }

            @Override
            public void onFailure(Call<List<Person>> call, Throwable t) {
                bus.post(new PersonErrorEvent(ev.tag, t));
            }
        });
    }

    /**
     * Refreshes the authenticated user's record within one event and replaces the stored user with
     * it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshAuthenticatedEventPerson(final RefreshAuthenticatedEventPersonEvent ev) {
        calls.eventGetPerson(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                // The fetched person gets the current authenticated user's token before it is
                // saved and before it replaces the global user, so the stored copy keeps a valid
                // token. If there is no authenticated user or no body, nothing is saved.
                GlobalContents globalContents = GlobalContents.getGlobalContents(ev.context);
                if (globalContents.getAuthenticatedUser() != null && response.body() != null) {
                    response.body().setTokenID(globalContents.getAuthenticatedUser().getTokenID());
                    response.body().saveToBD(ev.context);
                    globalContents.setAuthenticatedUser(response.body());
                }
                // Posted after the save and the swap, so a receiver reading GlobalContents already
                // sees the new user.
                bus.post(new PersonEvent(response, ev.extra));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Company-level refresh. Unlike the event version, it can also set the authenticated user when
     * none is stored yet.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshPerson(final RefreshPersonEvent ev) {
        calls.getPerson(ev.user.getTokenID(), Constants.COMPANY_ID).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                GlobalContents globalContents = GlobalContents.getGlobalContents(ev.applicationContext);
                if (globalContents.getAuthenticatedUser() != null && response.body() != null) {
                    response.body().setTokenID(globalContents.getAuthenticatedUser().getTokenID());
                    response.body().saveToBD(ev.applicationContext);
                    globalContents.setAuthenticatedUser(response.body());
                } else if (response.body() != null){
                    response.body().setTokenID(ev.user.getTokenID());
                    response.body().saveToBD(ev.applicationContext);
                    globalContents.setAuthenticatedUser(response.body());
                }
                // Posted for every status; a 401 or 403 answer has no body, so the stored user
                // stays unchanged.
                bus.post(new PersonEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Sends the event's companyId string rather than Constants.COMPANY_ID.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendFeedback(SendFeedbackEvent event) {
        calls.sendFeedback(event.user.getTokenID(), event.companyId, event.message).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Posted for any HTTP status. A transport failure posts PersonErrorEvent.
                bus.post(new SendFeedbackSuccessEvent());
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Uses the first operate overload with the fixed key "rsvp". For example, rsvp 2 is sent as
     * value "2". A 401 posts both UnauthorizedEvent and SendRsvpSuccessEvent; a 403 posts only
     * InEventerNotEnrolled.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendRsvp(SendRsvpEvent ev) {
        calls.operate(ev.user.getTokenID(), ev.event.getEventID(), "rsvp", String.valueOf(ev.rsvp)).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                } else {
                    bus.post(new SendRsvpSuccessEvent());
                }
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Wraps the raw response for any status, with no 401 or 403 handling.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUpdateLinkedIn(UpdateLinkedInEvent ev) {
        calls.updateLinkedIn(ev.tokenID, ev.linkedInToken).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new LinkedInUpdatedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Builds the content array by index. For example, keys ["k1","k2"] and values ["v1","v2"]
     * become [{"key":"k1","value":"v1"},{"key":"k2","value":"v2"}]. Empty lists still send "[]".
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEdit(PersonEditEvent event) {
        JsonArray jsonArray = new JsonArray();

        for (int i = 0; i < event.keys.size(); i++) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", event.keys.get(i));
            jsonObject.addProperty("value", event.values.get(i));

            jsonArray.add(jsonObject);
        }

        calls.edit(event.user.getTokenID(), jsonArray.toString()).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Handles the multi-key form of PersonEventEditEvent; the single-key form is left to
     * onPersonEventEdit.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEventContentEdit(PersonEventEditEvent event) {
        // Events built with a single key have null keys and belong to onPersonEventEdit.
        if (event.keys == null) return;

        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < event.keys.size(); i++) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", event.keys.get(i));
            jsonObject.addProperty("value", event.values.get(i));

            jsonArray.add(jsonObject);
        }

        // Uses the operate overload whose personID comes before eventID. A null personID, as set
        // by the four-argument list constructor, is omitted from the URL.
        calls.operate(event.user.getTokenID(), event.personID,
                event.event.getEventID(), jsonArray.toString()).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                // With alwaysSuccess set, receivers get PersonEditedEvent(null) instead of an
                // error and must allow for the null response.
                if (event.alwaysSuccess) {
                    bus.post(new PersonEditedEvent(null));
                } else {
                    bus.post(new PersonErrorEvent(t));
                }
            }
        });
    }

    /**
     * Builds [{"tagID":n}] from the list. For example, [3,7] becomes [{"tagID":3},{"tagID":7}].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonBindTag(PersonBindTagsEvent event) {
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < event.tagIDs.size(); i++) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("tagID", event.tagIDs.get(i));

            jsonArray.add(jsonObject);
        }

        // No request is sent for an empty list; a PersonTagBound with a null response is posted at
        // once.
        if (jsonArray.size() == 0) {
            bus.post(new PersonTagBound(null));
            return;
        }

        calls.bindTags(event.user.getTokenID(), jsonArray.toString()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new PersonTagBound(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Handles the single key/value form; list-built events have a null key and belong to
     * onPersonEventContentEdit.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEventEdit(PersonEventEditEvent ev) {
        if (ev.key == null) return;

        // The first operate overload sends no personID, so the edit applies to the token holder's
        // own record in the event.
        calls.operate(ev.user.getTokenID(), ev.event.getEventID(), ev.key, ev.value).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                bus.post(new PersonEditedEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Fire-and-forget: both callbacks are empty, so no event reports the outcome.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventPersonDismissEvent(final EventPersonDismissEvent ev) {
        calls.eventPersonDismiss(ev.tokenID, ev.eventID, ev.personID).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {

            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {

            }
        });
    }

    /**
     * Posts GotVoucherEvent for any status, after the 401 or 403 events.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetVoucherEvent(GetVoucherEvent ev) {
        calls.getVoucher(ev.user.getTokenID(), ev.event.getEventID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new GotVoucherEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new GetVoucherErrorEvent());
            }
        });
    }

    /**
     * Echoes the request's tag into both the result and the error event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPersonByFeecback(final GetPersonByFeedback ev) {
        calls.eventGetPersonByFeedback(ev.user.getTokenID(), ev.feedbackId, ev.value).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new PersonEvent(ev.tag, response, null));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonErrorEvent(ev.tag, t));
            }
        });
    }

    /**
     * Wraps the raw list response in PeopleAtListEvent for any status.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPeopleAtList(GetPeopleAtList ev) {
        calls.getPeopleAtList(ev.user.getTokenID(), ev.listID).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                bus.post(new PeopleAtListEvent(response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new PersonErrorEvent(t));
            }
        });
    }

    /**
     * Items stay as generic JsonResponse objects; they are not converted to Person here.
     */
    public static class PeopleAtListEvent {
        public Response<List<JsonResponse>> response = null;

        public PeopleAtListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }
}
