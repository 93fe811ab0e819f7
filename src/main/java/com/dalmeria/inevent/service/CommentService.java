/*
 * Serves comment reads and edits over an EventBus. GetComments and EditComment reach onGetComments
 * and onEditComment, which send Retrofit calls and post GotComments or GotEditComments carrying
 * the raw Response. When the server answers 401, both handlers post InEvent.UnauthorizedEvent and
 * still post the result afterwards. Transport failures of either call post the same empty
 * GotCommentsError, so a subscriber cannot tell a failed read from a failed edit.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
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

public class CommentService {
    private EventBus bus;
    private Calls calls;

    /**
     * selection is "all" for admins and "approved+me" for everyone else.
     */
    public static class GetComments {
        public Person user = null;
        public Lecture lecture = null;
        public Integer limit = null;
        public Integer offset = null;
        public String selection = null;

        public GetComments(Person user, Lecture lecture, Integer limit, Integer offset, String selection) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
            this.selection = selection;
        }
    }

    /**
     * response may carry any HTTP status, and its body() is null unless the status is 2xx, so
     * check isSuccessful before reading the list.
     */
    public static class GotComments {
        public Response<List<Comment>> response = null;

        public GotComments(Response<List<Comment>> response) {
            this.response = response;
        }
    }

    /**
     * Posted on any transport failure; it carries no Throwable and no detail of the request.
     */
    public static class GotCommentsError {}

    /**
     * key and value are passed through unchanged. key travels in the query string and value in the
     * form-encoded POST body.
     */
    public static class EditComment {
        public Person user = null;
        public String commentID = null;
        public String key = null;
        public String value = null;

        public EditComment(Person user, String commentID, String key, String value) {
            this.user = user;
            this.commentID = commentID;
            this.key = key;
            this.value = value;
        }
    }

    public static class GotEditComments {
        public Response<Comment> response = null;

        public GotEditComments(Response<Comment> response) {
            this.response = response;
        }
    }

    public interface Calls {
        /**
         * limit and offset page the results. Retrofit leaves any null argument out of the query,
         * selection included.
         */
        @GET("?action=comment.find")
        Call<List<Comment>> find(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                 @Query("selection") String selection, @Query("limit") Integer limit,
                                 @Query("offset") Integer offset);

        @FormUrlEncoded
        @POST("?action=comment.edit")
        Call<Comment> edit(@Query("tokenID") String tokenID, @Query("commentID") String commentID,
                           @Query("key") String key, @Field("value") String value);
    }

    public CommentService(EventBus bus, Context context) {
        this.bus = bus;
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetComments(GetComments ev) {
        // ev.user and ev.lecture are dereferenced here, so both must be non-null, while limit,
        // offset and selection may be null.
        calls.find(ev.user.getTokenID(), ev.lecture.getActivityID(), ev.selection, ev.limit, ev.offset)
                .enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotComments(response));
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                bus.post(new GotCommentsError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEditComment(EditComment ev) {
        // Only ev.user is dereferenced here; Retrofit omits a null commentID, key or value from
        // the request.
        calls.edit(ev.user.getTokenID(), ev.commentID, ev.key, ev.value).enqueue(new Callback<Comment>() {
            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotEditComments(response));
            }

            @Override
            public void onFailure(Call<Comment> call, Throwable t) {
                // The edit shares GotCommentsError with the read path, so a screen listening for
                // failed edits also hears failed comment loads.
                bus.post(new GotCommentsError());
            }
        });
    }
}
