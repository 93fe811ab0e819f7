/*
 * Runs the two LinkedIn steps through the app's server via the EventBus. An
 * OnLinkedInAuthorizeEvent sends the authorization code and posts LinkedInAuthorizedEvent. An
 * OnLinkedInInfoEvent then sends the Authorization header value and posts LinkedInInfoEvent, with
 * the email pulled out of the body when present. Replies of any status are posted as they are,
 * with no 401 handling; calls that get no reply post the matching empty error class.
 */
package com.dalmeria.inevent.service;

import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * LinkedIn sign-in through the app's own API: the server trades the authorization code for an
 * access token and reads the LinkedIn profile with it. Bodies are the plain LinkedIn objects, not
 * the app's data envelope.
 */
public class LinkedInService {
    private EventBus bus;
    private Calls calls;

    public static class OnLinkedInAuthorizeEvent {
        public String code = null;

        public OnLinkedInAuthorizeEvent(String code) {
            this.code = code;
        }
    }

    /**
     * The body holds "access_token".
     */
    public static class LinkedInAuthorizedEvent {
        public Response<JsonObject> response = null;

        public LinkedInAuthorizedEvent(Response<JsonObject> response) {
            this.response = response;
        }
    }

    public static class LinkedInAuthorizeErrorEvent {}

    public static class OnLinkedInInfoEvent {
        /**
         * Sent verbatim as the Authorization header; Retrofit leaves the header out when the value
         * is null.
         */
        public String authorization = null;

        public OnLinkedInInfoEvent(String authorization) {
            this.authorization = authorization;
        }
    }

    /**
     * The body holds id, localizedFirstName and localizedLastName; email is read off its "email".
     */
    public static class LinkedInInfoEvent {
        public Response<JsonObject> response = null;
        public String email = null;

        public LinkedInInfoEvent(Response<JsonObject> response, String email) {
            this.response = response;
            this.email = email;
        }
    }

    public static class LinkedInInfoErrorEvent {}

    public interface Calls {
        @GET("?action=linkedin.authorize")
        Call<JsonObject> authorize(@Query("code") String code);

        @GET("?action=linkedin.get")
        Call<JsonObject> info(@Header("Authorization") String authorization);
    }

    public LinkedInService(EventBus bus) {
        this.bus = bus;
        // getRetrofit is given null instead of a Context, because this constructor receives none.
        calls = NetworkHelper.getRetrofit(null).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInAuthorize(OnLinkedInAuthorizeEvent ev) {
        calls.authorize(ev.code).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Posted for every status; on a non-2xx reply body() is null, so there is no token
                // to read.
                bus.post(new LinkedInAuthorizedEvent(response));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                bus.post(new LinkedInAuthorizeErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInInfo(OnLinkedInInfoEvent ev) {
        calls.info(ev.authorization).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // email stays null when body() is null, as on any non-2xx reply, or when the
                // object has no "email" member; the full response is posted either way.
                String email = null;
                if (response.body() != null && response.body().has("email")) {
                    email = response.body().get("email").getAsString();
                }
                bus.post(new LinkedInInfoEvent(response, email));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                bus.post(new LinkedInInfoErrorEvent());
            }
        });
    }
}
