/*
 * Sends tracking content to the server: a DispatchTrackingEvent becomes a form POST with the
 * content in the body and the token in the query string. The service holds no bus, so nothing is
 * posted back, and both callbacks are empty, so the outcome, errors and 401 included, is dropped.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class TrackingService {

    private Calls calls = null;

    public interface Calls {
        @FormUrlEncoded
        @POST("?action=tracking.create")
        Call<JsonResponse> dispatch(@Query("tokenID") String tokenID, @Field("content") String content);
    }

    public static class DispatchTrackingEvent {
        public String tokenID = null;
        public String content = null;

        public DispatchTrackingEvent(String tokenID, String content) {
            this.tokenID = tokenID;
            this.content = content;
        }
    }

    public TrackingService(Context context) {
        calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * Uses EventBus's default POSTING mode, so it runs on the poster's thread; enqueue keeps the
     * request itself off that thread.
     */
    @Subscribe
    public void onDispatchTracking(DispatchTrackingEvent event) {
        Call<JsonResponse> call = calls.dispatch(event.tokenID, event.content);

        call.enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable throwable) {
            }
        });
    }
}
