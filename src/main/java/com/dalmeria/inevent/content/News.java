package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Requests on the event's news, the messages shown in the notification list.
 */
public class News extends AbstractModel {

    public interface OnRemoveListener {
        void onRemove(boolean success);
    }

    /**
     * Sends a message to one person of the event. The message goes in the POST body.
     */
    public static void createForPerson(String tokenID, String eventID, String personID, String message, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "news.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", eventID);
        client.addParamForGet("personID", personID);
        client.addParamForPost("message", message);

        api.newRequest(client, 1, api.getDelegateReceiver());
    }

    /**
     * Only a 200 reply counts as removed; no connection or any other code reports false.
     */
    public static void remove(String tokenID, int newsID, final Activity activity, final OnRemoveListener listener) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "news.remove");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("newsID", String.valueOf(newsID));

        Delegate delegate = new Delegate() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String value) {
                listener.onRemove(hasInternet && response.code() == 200);
            }
        };
        new DefAPI(delegate).newRequest(client, 0, delegate);
    }
}
