/*
 * Toggles the user's enrollment in a lecture through LectureService. An approved lecture ("1") is
 * dismissed, and any other value is bound. Progress and results go to a BindCallback, while error
 * messages are shown on the activity as a snackbar or a toast.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

public class LectureBinder {
    /**
     * The calls come in this order: startLoading and onInitBind before the request, then
     * finishLoading, then onSuccess or an error message followed by onRequestSucceed. On a network
     * failure the order is finishLoading then onFail.
     */
    public interface BindCallback {
        void onInitBind();

        void startLoading();

        void finishLoading();

        void onSuccess(Response<JsonResponse> response);

        void onFail();

        void onRequestSucceed();
    }

    public static void doBind(final Lecture lecture, final Person user,
                              final ToolbarActivity activity, final BindCallback callback) {
        callback.startLoading();
        callback.onInitBind();

        LectureService.Calls calls = LectureService.getCalls(activity);
        // The activity ID must parse as an integer. Otherwise NumberFormatException leaves doBind
        // after startLoading and onInitBind have already run.
        retrofit2.Call<JsonResponse> call = lecture.getApproved().equals("1")
                ? calls.dismiss(user.getTokenID(), Integer.valueOf(lecture.getActivityID()))
                : calls.bind(user.getTokenID(), Integer.valueOf(lecture.getActivityID()));

        call.enqueue(new retrofit2.Callback<JsonResponse>() {
            @Override
            public void onResponse(retrofit2.Call<JsonResponse> call, Response<JsonResponse> response) {
                callback.finishLoading();
                // isSuccessful covers all 2xx codes, so any 2xx other than 200 takes the error
                // path.
                if (response.isSuccessful() && response.code() == 200) {
                    callback.onSuccess(response);
                } else {
                    String errorMsg;

                    try {
                        final JsonParser parser = new JsonParser();
                        // Expects an error body shaped like {"error":{"message":...}}. A missing
                        // body, bad JSON or a missing field all throw and fall back to the HTTP
                        // status message.
                        final JsonObject responseObj = parser.parse(response.errorBody().string()).getAsJsonObject();

                        errorMsg = responseObj.get("error").getAsJsonObject().get("message").getAsString();

                        // A 403 always shows the fixed "not enrolled" text instead of the server's
                        // message.
                        if (response.code() == 403) {
                            ToastHelper.make(activity.getString(R.string.not_enrolled_at_this_event),
                                    activity.getApplicationContext());
                        } else {
                            if (activity.coordinatorLayout != null) {
                                SnackbarHelper.error(activity.coordinatorLayout, errorMsg);
                            } else {
                                ToastHelper.make(errorMsg, activity.getApplicationContext());
                            }
                        }
                    } catch (Exception e) {
                        if (activity.coordinatorLayout != null) {
                            SnackbarHelper.error(activity.coordinatorLayout, response.message());
                        } else {
                            ToastHelper.make(response.message(), activity.getApplicationContext());
                        }
                    }
                }

                // Runs after both successful and error HTTP responses, but not on network
                // failures.
                callback.onRequestSucceed();
            }

            @Override
            public void onFailure(retrofit2.Call<JsonResponse> call, Throwable t) {
                callback.finishLoading();
                ToastHelper.make(R.string.snackbar_text_network_error, activity.getApplicationContext());
                callback.onFail();
            }
        });
    }
}
