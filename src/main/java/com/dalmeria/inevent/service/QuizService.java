/*
 * Reads a single quiz, lists the quizzes of an activity and submits an answer, each started by one
 * bus event and finished by another. Every handler runs on a background thread, reads the user's
 * token and enqueues a Retrofit call. Its callback posts a result event that wraps the raw
 * response whatever its status, or an error event when no response arrives. Only the single-quiz
 * error keeps the Throwable; the list and answer errors carry nothing.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.NetworkHelper;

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
 * The screens read every status themselves (a 401 on quiz.respond means an organizer tried to
 * answer), so no UnauthorizedEvent is posted here.
 */
public class QuizService {
    private EventBus bus;
    private Calls calls;

    /**
     * Names the quiz by a bare ID, unlike RespondQuizEvent, which takes a Quiz and reads its ID.
     */
    public static class GetQuizEvent {
        public Person user = null;
        public Integer quizID = null;

        public GetQuizEvent(Person user, Integer quizID) {
            this.user = user;
            this.quizID = quizID;
        }
    }

    /**
     * The reply is typed as JsonResponse rather than Quiz, unlike the list call below.
     */
    public static class GotQuizEvent {
        public Response<JsonResponse> response = null;

        public GotQuizEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class GetQuizErrorEvent {
        public Throwable throwable = null;

        public GetQuizErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    public static class GetQuizzesEvent {
        public Person user = null;
        public Integer activityID = null;

        public GetQuizzesEvent(Person user, Integer activityID) {
            this.user = user;
            this.activityID = activityID;
        }
    }

    public static class GotQuizzesEvent {
        public Response<List<Quiz>> response = null;

        public GotQuizzesEvent(Response<List<Quiz>> response) {
            this.response = response;
        }
    }

    /**
     * Keeps no cause, in contrast to GetQuizErrorEvent.
     */
    public static class GetQuizzesErrorEvent {}

    /**
     * optionID is sent as the quizOptionID form field.
     */
    public static class RespondQuizEvent {
        public Person user = null;
        public Quiz quiz = null;
        public Integer optionID = null;

        public RespondQuizEvent(Person user, Quiz quiz, Integer optionID) {
            this.user = user;
            this.quiz = quiz;
            this.optionID = optionID;
        }
    }

    public static class RespondedQuizEvent {
        public Response<JsonResponse> response = null;

        public RespondedQuizEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class RespondQuizErrorEvent {}

    public interface Calls {
        @GET("?action=quiz.get")
        Call<JsonResponse> get(@Query("tokenID") String tokenID, @Query("quizID") Integer quizID);

        @GET("?action=quiz.find")
        Call<List<Quiz>> find(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        @FormUrlEncoded
        @POST("?action=quiz.respond")
        Call<JsonResponse> respond(@Query("tokenID") String tokenID, @Query("quizID") Integer quizID,
                                   @Field("quizOptionID") Integer quizOptionID);
    }

    public QuizService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuiz(GetQuizEvent ev) {
        // user must be non-null. Retrofit leaves a null quizID out of the query.
        calls.get(ev.user.getTokenID(), ev.quizID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                bus.post(new GotQuizEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new GetQuizErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuizzes(GetQuizzesEvent ev) {
        // A null activityID is dropped from the query instead of failing here.
        calls.find(ev.user.getTokenID(), ev.activityID).enqueue(new Callback<List<Quiz>>() {
            @Override
            public void onResponse(Call<List<Quiz>> call, Response<List<Quiz>> response) {
                bus.post(new GotQuizzesEvent(response));
            }

            @Override
            public void onFailure(Call<List<Quiz>> call, Throwable t) {
                bus.post(new GetQuizzesErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRespondQuiz(RespondQuizEvent ev) {
        // Both user and quiz are dereferenced at once, so neither may be null. A null optionID
        // makes Retrofit omit the form field.
        calls.respond(ev.user.getTokenID(), ev.quiz.getQuizID(), ev.optionID).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // No success check happens here; the subscriber gets the status and body exactly
                // as returned.
                bus.post(new RespondedQuizEvent(response));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new RespondQuizErrorEvent());
            }
        });
    }
}
