/*
 * Lists the questions of one activity and sends upvotes and downvotes on single questions, each as
 * a bus request answered by a bus event. Each handler runs on a background thread, reads the
 * user's token and the relevant ID, and enqueues a Retrofit call. Its anonymous callback posts the
 * result event for any HTTP reply, or an error event with no payload for a transport failure. For
 * all three calls a 401 first raises UnauthorizedEvent, and the normal result event is still
 * posted after it. The handlers run only while this instance is registered on the bus.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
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

public class QuestionService {
    private EventBus bus;
    private Calls calls;

    /**
     * filter is "all" for admins and "approved+me" for everyone else.
     */
    public static class GetQuestions {
        public Person user = null;
        public Lecture lecture = null;
        public String filter = null;
        public Integer limit = null;
        public Integer offset = null;

        public GetQuestions(Person user, Lecture lecture, String filter, Integer limit, Integer offset) {
            this.user = user;
            this.lecture = lecture;
            this.filter = filter;
            this.limit = limit;
            this.offset = offset;
        }
    }

    /**
     * For a status that is not a success, Retrofit leaves body() null and puts the reply in
     * errorBody(), so check the status before reading the list.
     */
    public static class GotQuestions {
        public Response<List<Question>> response = null;

        public GotQuestions(Response<List<Question>> response) {
            this.response = response;
        }
    }

    /**
     * Carries no cause, and nothing in it says which page was being loaded.
     */
    public static class GetQuestionsError {}

    /**
     * onUpvote dereferences both user and question, so neither may be null.
     */
    public static class UpvoteEvent {
        public Person user = null;
        public Question question = null;

        public UpvoteEvent(Person user, Question question) {
            this.user = user;
            this.question = question;
        }
    }

    /**
     * Carries the voted question back so the screen can update its count in place.
     */
    public static class UpvotedEvent {
        public Response<JsonResponse> response = null;
        public Question question = null;

        public UpvotedEvent(Response<JsonResponse> response, Question question) {
            this.response = response;
            this.question = question;
        }
    }

    /**
     * Unlike UpvotedEvent it carries no question, so a failed vote cannot be matched to its
     * question from the event alone.
     */
    public static class UpvoteEventError {}

    public static class DownvoteEvent {
        public Person user = null;
        public Question question = null;

        public DownvoteEvent(Person user, Question question) {
            this.user = user;
            this.question = question;
        }
    }

    public static class DownvotedEvent {
        public Response<JsonResponse> response = null;
        public Question question = null;

        public DownvotedEvent(Response<JsonResponse> response, Question question) {
            this.response = response;
            this.question = question;
        }
    }

    public static class DownvoteEventError {}

    /**
     * The votes use GET with only the token and question ID. The filter from GetQuestions goes out
     * as the selection parameter of question.find.
     */
    public interface Calls {
        @GET("?action=question.find")
        Call<List<Question>> find(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                  @Query("selection") String selection, @Query("limit") Integer limit,
                                  @Query("offset") Integer offset);

        @GET("?action=question.upvote")
        Call<JsonResponse> upvote(@Query("tokenID") String tokenID, @Query("questionID") Integer questionID);

        @GET("?action=question.downvote")
        Call<JsonResponse> downvote(@Query("tokenID") String tokenID, @Query("questionID") Integer questionID);
    }

    public QuestionService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuestions(GetQuestions ev) {
        // user and lecture must be non-null. The lecture's getActivityID supplies the activityID
        // sent to the server.
        calls.find(ev.user.getTokenID(), ev.lecture.getActivityID(), ev.filter, ev.limit, ev.offset)
                .enqueue(new Callback<List<Question>>() {
            @Override
            public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotQuestions(response));
            }

            @Override
            public void onFailure(Call<List<Question>> call, Throwable t) {
                bus.post(new GetQuestionsError());
            }
        });
    }

    /**
     * ev is final so the callback can hand the same Question back in UpvotedEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUpvote(final UpvoteEvent ev) {
        calls.upvote(ev.user.getTokenID(), ev.question.getQuestionID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // A 401 still ends with UpvotedEvent, so a subscriber that updates the count must
                // first check that the vote was accepted.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new UpvotedEvent(response, ev.question));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new UpvoteEventError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDownvote(final DownvoteEvent ev) {
        calls.downvote(ev.user.getTokenID(), ev.question.getQuestionID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Mirrors the upvote path: the original Question rides along so its count can be
                // changed in place.
                bus.post(new DownvotedEvent(response, ev.question));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new DownvoteEventError());
            }
        });
    }
}
