/*
 * A locally stored per-person, per-event counter with a target string, kept as an ORMLite entity
 * keyed by personBadgeID. Lists arriving from the server are written through onBadgeListSave.
 * clear zeroes one counter locally before asking the server to clear it too. Both paths persist
 * via saveToBD, which inserts or updates by id.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

public class Badge extends AbstractModel {
    public static final String TAG = "Badge";

    @SuppressWarnings("unused")
    @DatabaseField(id = true) private
    int personBadgeID;

    @SuppressWarnings("unused")
    @DatabaseField private
    int personID;

    @SuppressWarnings("unused")
    @DatabaseField private
    int eventID;

    /**
     * Sent as the target parameter of the clear request.
     */
    @SuppressWarnings("unused")
    @DatabaseField private
    String target;

    @SuppressWarnings("unused")
    @DatabaseField private
    int count;

    public Badge() {

    }

    public Badge(int personBadgeID, int personID, int eventID, String target, int count) {
        this.personBadgeID = personBadgeID;
        this.personID = personID;
        this.eventID = eventID;
        this.target = target;
        this.count = count;
    }

    /**
     * Every numeric key must be present and numeric. A missing one becomes "", and
     * Integer.parseInt throws NumberFormatException out of the constructor.
     */
    public Badge(JsonObject object) {
        this.personBadgeID = Integer.parseInt(getWithEH(object, "personBadgeID"));
        this.personID = Integer.parseInt(getWithEH(object, "personID"));
        this.eventID = Integer.parseInt(getWithEH(object, "eventID"));
        this.target = getWithEH(object, "target");
        this.count = Integer.parseInt(getWithEH(object, "count"));
    }

    /**
     * EventBus handler run off the main thread; it fires only for an instance registered with the
     * bus. It saves each received badge with the event's context, and does nothing when the
     * context or the body is null.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBadgeListSave(EventService.BadgeListSaveEvent event) {
        Log.d(TAG, "onBadgeListSave triggered!");

        if(event.context == null) return;
        if(event.response.body() != null) {
            for(Badge badge : event.response.body()) badge.saveToBD(event.context);
        }
    }

    /**
     * Does nothing without a person. The count is zeroed and saved before the request, so the
     * local value stays 0 whatever the server answers.
     */
    public void clear(Person person, final Activity activity) {
        if(person == null) return;

        count = 0;
        saveToBD(activity);

        //REQUEST
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "person.badge.clear");
        client.addParamForGet("tokenID", person.getTokenID());
        client.addParamForGet("eventID", String.valueOf(eventID));
        client.addParamForGet("target", target);

        DefAPI api = null;
        // The delegate only supplies the context. Results and bitmaps are ignored, so no response
        // reaches the caller.
        Delegate del = new Delegate() {
            @Override
            public void bitmapDelegate(Bitmap bitmap, int position, int id) {

            }
            @Override
            public Context getContext() {
                return activity;
            }
            @Override
            public DefAPI getAPI() {
                return null;
            }
            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {

            }
        };

        api = new DefAPI(del);
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    /**
     * createOrUpdate matches on personBadgeID. An SQLException is printed and not rethrown, so
     * callers can't tell that saving failed.
     */
    public void saveToBD(Context context) {
        DatabaseHelper helper = ContentHelper.getDbHelper(context);
        try {
            helper
                    .getBadgeDao()
                    .createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getPersonBadgeID() {
        return personBadgeID;
    }

    public void setPersonBadgeID(int personBadgeID) {
        this.personBadgeID = personBadgeID;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
