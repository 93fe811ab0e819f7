/*
 * Stores a per-event tool duration (week, month or year) as an ORMLite row keyed by eventID.
 * Instances are built from either org.json or Gson JSON, with the duration text mapped to the
 * enum. refresh only sends the "event.tool.get" GET request through DefAPI, whose delegate
 * receives the reply. An EventBus subscriber then persists the EventTool carried in an
 * EventToolSaveEvent response body.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EventTool extends AbstractModel {

    public static final String ID_FIELD_NAME = "eventID";

    public static final String TAG = "EventTool";

    public enum Duration {
        week, month, year
    }

    @DatabaseField(id = true)
    private int eventID;
    @DatabaseField
    private EventTool.Duration duration;


    //Default Constructor
    public EventTool() {

    }

    // Only sets a week duration when full; eventID is left unset
    public EventTool(int eventID, boolean full) {
        if (full) {
            this.duration = Duration.week;
        }
    }

    //Construct from Service
    public EventTool(JSONObject json) {
        // parseInt is not guarded, so a non-numeric eventID throws out of the constructor and no
        // instance is built.
        this.eventID = Integer.parseInt(getWithEH(json, ID_FIELD_NAME));
        this.setDuration(getWithEH(json, "duration"));
    }

    public EventTool(JsonObject json) {
        this.eventID = Integer.parseInt(getWithEH(json, ID_FIELD_NAME));
        this.setDuration(getWithEH(json, "duration"));
    }

    //*-------------------------------
    // SETTERS & GETTERS
    //*-------------------------------

    public int getEventID() {
        return this.eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public Duration getDuration() {
        return this.duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setDuration(String dura) {
        // Matching is case-sensitive. "Week" or "day" fall to the default week, while a null
        // string throws NullPointerException from the switch.
        switch (dura) {
            case "week":
                this.duration = Duration.week;
                break;
            case "month":
                this.duration = Duration.month;
                break;
            case "year":
                this.duration = Duration.year;
                break;
            default:
                this.duration = Duration.week;
                break;
        }
    }


    //*-------------------------------
    // Actions
    //*-------------------------------
    public static void refresh(int eventID, DefAPI context) {
        HttpClientHelper req = new HttpClientHelper(DefAPI.HOST);
        req.addParamForGet("action", "event.tool.get");
        req.addParamForGet("eventID", String.valueOf(eventID));

        // Request id 0 and the DefAPI's own delegate receiver handle the reply; nothing is parsed
        // or saved here.
        context.newRequest(req, 0, context.getDelegateReceiver());
    }


    //*-----------------------------------------------------------------------------------
    // save the event tool into the Content DB
    //*-----------------------------------------------------------------------------------
    public void saveToBD(Context context) {
        DatabaseHelper helper = ContentHelper.getDbHelper(context);
        try {
            Dao<EventTool, Integer> eventToolDao = helper.getEventToolDao();
            eventToolDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    //*-------------------------------
    // Service receivers
    //*-------------------------------
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventToolSave(EventService.EventToolSaveEvent ev) {
        Log.d(TAG, "onEventToolSave triggered!");

        // saveToBD needs a context for the database helper, so an event without one is dropped.
        if (ev.context == null) {
            return;
        }

        if (ev.response.body() != null)
            ev.response.body().saveToBD(ev.context);
    }
}
