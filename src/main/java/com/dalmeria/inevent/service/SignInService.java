/*
 * Turns sign-in, sign-up, password and social-login requests posted on the bus into server calls,
 * and posts each reply back as a matching event. Every handler runs on a background thread and
 * fills in Constants.COMPANY_ID, or the user's token for a password change. It then enqueues a
 * Retrofit call whose anonymous callback posts either a response event or an empty error event.
 * The four password-based sign-in variants share one callback factory and answer with
 * SignInResponseEvent or SignInErrorEvent. The other flows each have their own pair of events.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sign-in, sign-up and password recovery. Every HTTP reply is passed on whole, because the
 * screens tell the cases apart by status code (a 401 here is a wrong password, not an expired
 * session). Only a transport failure posts the matching error event.
 */
public class SignInService {
    private EventBus bus;
    private Calls calls;

    /**
     * The Retrofit client is created once here and reused by every handler. The handlers run only
     * after this instance is registered on the bus.
     */
    public SignInService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * The person.signIn overloads differ in what goes with the username and password: nothing
     * signs in, twoFactor names the channel ("email" or "telephone") the server sends a code to,
     * and twoFactorCode is that code.
     */
    public interface Calls {
        /**
         * All three person.signIn overloads post to the same action, so the server tells them
         * apart only by which form fields are present. companyID always rides in the query string
         * and the credentials in the form body.
         */
        @FormUrlEncoded
        @POST("?action=person.signIn")
        Call<JsonResponse> signIn(@Query("companyID") Integer companyID, @Field("username") String username,
                                  @Field("password") String password);

        @FormUrlEncoded
        @POST("?action=person.signIn")
        Call<JsonResponse> signInTwoFactor(@Query("companyID") Integer companyID, @Field("username") String username,
                                           @Field("password") String password, @Field("twoFactor") String twoFactor);

        @FormUrlEncoded
        @POST("?action=person.signIn")
        Call<JsonResponse> signInTwoFactorCode(@Query("companyID") Integer companyID, @Field("username") String username,
                                               @Field("password") String password,
                                               @Field("twoFactorCode") String twoFactorCode);

        /**
         * Signs in with the secure code sent by email when a sign-up finds the username taken.
         */
        @FormUrlEncoded
        @POST("?action=person.signInWithCode")
        Call<JsonResponse> signInWithCode(@Query("companyID") Integer companyID, @Field("username") String username,
                                          @Field("code") String code);

        /**
         * Answered by SignUpResponseEvent together with the username that was sent.
         */
        @FormUrlEncoded
        @POST("?action=person.signUp")
        Call<JsonResponse> signUp(@Query("companyID") Integer companyID, @Field("name") String name,
                                  @Field("username") String username, @Field("password") String password);

        /**
         * eventID is a String sent in the query. When it is null, Retrofit leaves the parameter
         * out entirely.
         */
        @FormUrlEncoded
        @POST("?action=person.forgotPassword")
        Call<JsonResponse> forgotPassword(@Query("companyID") Integer companyID, @Query("eventID") String eventID,
                                          @Field("email") String email);

        /**
         * This is the only call here keyed by the user's session token instead of companyID.
         */
        @FormUrlEncoded
        @POST("?action=person.changePassword")
        Call<JsonResponse> changePassword(@Query("tokenID") String tokenID, @Field("password") String password);

        @FormUrlEncoded
        @POST("?action=facebook.signIn")
        Call<JsonResponse> signInWithFacebook(@Query("companyID") Integer companyID,
                                              @Field("facebookToken") String facebookToken);

        /**
         * Unlike every other call here, the reply is typed as Person rather than JsonResponse,
         * which is why LinkedInSignedInEvent holds a Response<Person>.
         */
        @FormUrlEncoded
        @POST("?action=linkedin.signIn")
        Call<Person> signInWithLinkedIn(@Query("companyID") Integer companyID, @Field("linkedInID") String linkedInID,
                                        @Field("headline") String headline, @Field("firstName") String firstName,
                                        @Field("lastName") String lastName, @Field("location") String location,
                                        @Field("email") String email, @Field("picture") String picture,
                                        @Field("publicProfileUrl") String publicProfileUrl);
    }

    /*
     * Event Classes
     */
    public static class SignInEvent {
        public String username;
        public String password;

        public SignInEvent(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * type is the channel for the code, "email" or "telephone".
     */
    public static class SignInTwoFactorEvent {
        public String username;
        public String password;
        public String type;

        public SignInTwoFactorEvent(String username, String password, String type) {
            this.username = username;
            this.password = password;
            this.type = type;
        }
    }

    /**
     * code is the one received on the channel chosen through SignInTwoFactorEvent, and it goes out
     * as twoFactorCode.
     */
    public static class SignInTwoFactorCodeEvent {
        public String username;
        public String password;
        public String code;

        public SignInTwoFactorCodeEvent(String username, String password, String code) {
            this.username = username;
            this.password = password;
            this.code = code;
        }
    }

    /**
     * Has no password. code goes out as the code field of person.signInWithCode.
     */
    public static class SignInWithCodeEvent {
        public String username;
        public String code;

        public SignInWithCodeEvent(String username, String code) {
            this.username = username;
            this.code = code;
        }
    }

    /**
     * Answers every sign-in form. username is the one that was sent.
     */
    public static class SignInResponseEvent {
        /**
         * jsonResponse is the raw Retrofit reply. Its body() is null when the status is not a
         * success, and the reply is then in errorBody() instead.
         */
        public Response<JsonResponse> jsonResponse;
        public String username;

        public SignInResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    /**
     * Shared by all four sign-in variants and carries nothing, so a subscriber cannot tell which
     * attempt failed or why.
     */
    public static class SignInErrorEvent {}

    /**
     * All three fields become form fields of person.signUp, and none is checked before sending.
     */
    public static class SignUpEvent {
        public String name;
        public String username;
        public String password;

        public SignUpEvent(String name, String username, String password) {
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }

    /**
     * username is copied from the SignUpEvent, so the subscriber has it without keeping its own
     * copy.
     */
    public static class SignUpResponseEvent {
        public Response<JsonResponse> jsonResponse;
        public String username;

        public SignUpResponseEvent(Response<JsonResponse> jsonResponse, String username) {
            this.jsonResponse = jsonResponse;
            this.username = username;
        }
    }

    public static class SignUpErrorEvent {}

    /**
     * eventID is null when the recovery is not tied to an event.
     */
    public static class ForgotPasswordEvent {
        public String email;
        public String eventID;

        public ForgotPasswordEvent(String email, String eventID) {
            this.email = email;
            this.eventID = eventID;
        }
    }

    /**
     * Carries only the response. Neither the email nor the eventID is echoed back.
     */
    public static class ForgotPasswordResponseEvent {
        public Response<JsonResponse> jsonResponse;

        public ForgotPasswordResponseEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class ForgotPasswordErrorEvent {}

    /**
     * user supplies the session token, so it must be non-null; onChangePassword reads it before
     * the call.
     */
    public static class ChangePasswordEvent {
        public String password;
        public Person user;

        public ChangePasswordEvent(String password, Person user) {
            this.password = password;
            this.user = user;
        }
    }

    public static class ChangePasswordResponseEvent {
        public Response<JsonResponse> jsonResponse;

        public ChangePasswordResponseEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class ChangePasswordErrorEvent {}

    public static class FacebookDoSignInEvent {
        public String token;

        public FacebookDoSignInEvent(String token) {
            this.token = token;
        }
    }

    /**
     * Holds only the reply, with no username echoed back.
     */
    public static class FacebookSignedInEvent {
        public Response<JsonResponse> jsonResponse;

        public FacebookSignedInEvent(Response<JsonResponse> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    public static class FacebookSignInErrorEvent {}

    /**
     * The profile as read from LinkedIn; fields LinkedIn does not give are sent as the caller
     * fills them ("-" or "").
     */
    public static class LinkedInDoSignInEvent {
        public String linkedInID;
        public String headline;
        public String firstName;
        public String lastName;
        public String location;
        public String email;
        public String picture;
        public String publicProfileUrl;

        public LinkedInDoSignInEvent(String linkedInID, String headline, String firstName, String lastName,
                                     String location, String email, String picture, String publicProfileUrl) {
            this.linkedInID = linkedInID;
            this.headline = headline;
            this.firstName = firstName;
            this.lastName = lastName;
            this.location = location;
            this.email = email;
            this.picture = picture;
            this.publicProfileUrl = publicProfileUrl;
        }
    }

    public static class LinkedInSignedInEvent {
        public Response<Person> jsonResponse;

        public LinkedInSignedInEvent(Response<Person> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Covers only a missing reply. A reply with an error status arrives as LinkedInSignedInEvent.
     */
    public static class LinkedInSignInErrorEvent {}

    /*
     * Handlers
     */
    private Callback<JsonResponse> signInCallback(final String username) {
        // Builds a fresh callback for each request that captures the username, so
        // SignInResponseEvent can report which account the reply belongs to. onSignIn,
        // onSignInTwoFactor, onSignInTwoFactorCode and onSignInWithCode all use it.
        return new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new SignInResponseEvent(response, username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignInErrorEvent());
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignIn(SignInEvent ev) {
        // Only the username and password are sent. The username goes both to the call and to the
        // callback.
        calls.signIn(Constants.COMPANY_ID, ev.username, ev.password).enqueue(signInCallback(ev.username));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInTwoFactor(SignInTwoFactorEvent ev) {
        // type goes out as the twoFactor field, and the reply comes back as an ordinary
        // SignInResponseEvent.
        calls.signInTwoFactor(Constants.COMPANY_ID, ev.username, ev.password, ev.type)
                .enqueue(signInCallback(ev.username));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInTwoFactorCode(SignInTwoFactorCodeEvent ev) {
        calls.signInTwoFactorCode(Constants.COMPANY_ID, ev.username, ev.password, ev.code)
                .enqueue(signInCallback(ev.username));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInWithCode(SignInWithCodeEvent ev) {
        // The secure code takes the place of the password, yet the reply still goes through the
        // shared sign-in callback.
        calls.signInWithCode(Constants.COMPANY_ID, ev.username, ev.code).enqueue(signInCallback(ev.username));
    }

    /**
     * ev is final so the callback can copy its username into SignUpResponseEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignUp(final SignUpEvent ev) {
        calls.signUp(Constants.COMPANY_ID, ev.name, ev.username, ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new SignUpResponseEvent(response, ev.username));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new SignUpErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onForgotPassword(ForgotPasswordEvent ev) {
        // The call takes eventID before email, the reverse of the ForgotPasswordEvent constructor.
        calls.forgotPassword(Constants.COMPANY_ID, ev.eventID, ev.email).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new ForgotPasswordResponseEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ForgotPasswordErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePassword(ChangePasswordEvent ev) {
        // Sends the user's token instead of companyID. The new password is the only form field.
        calls.changePassword(ev.user.getTokenID(), ev.password).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new ChangePasswordResponseEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ChangePasswordErrorEvent());
            }
        });
    }

    /**
     * The Facebook token goes to facebook.signIn with companyID, and no username is attached to
     * the reply.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFacebookSignIn(FacebookDoSignInEvent ev) {
        calls.signInWithFacebook(Constants.COMPANY_ID, ev.token).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new FacebookSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new FacebookSignInErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkedInSignIn(LinkedInDoSignInEvent ev) {
        // All eight profile strings go out as form fields exactly as given. Retrofit leaves null
        // ones out of the body.
        calls.signInWithLinkedIn(Constants.COMPANY_ID, ev.linkedInID, ev.headline, ev.firstName, ev.lastName,
                ev.location, ev.email, ev.picture, ev.publicProfileUrl).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                // When the status is a success, the body is converted straight into a Person.
                bus.post(new LinkedInSignedInEvent(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                // As with every error event in this class, the Throwable is dropped.
                bus.post(new LinkedInSignInErrorEvent());
            }
        });
    }
}
