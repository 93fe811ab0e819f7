/*
 * Holds an event tag (id, event, name, color, kind) that ORMLite persists, built from either an
 * org.json or a Gson object with the same field mapping. Rows are keyed by the server tagID, so
 * the createOrUpdate in saveToBD replaces an earlier copy, and equality and hashing also go by id
 * alone. onTagsLoaded is an EventBus handler that stores the tags from a loaded list on the main
 * thread.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Tag extends AbstractModel {
    /**
     * Constant names are lowercase to match the type strings in the JSON; the constructors map any
     * other string to person.
     */
    public enum TYPE {
        activity,
        person,
        speaker,
        sponsor
    }
    
    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String EVENT_ID_FIELD_NAME = "eventID";

    /**
     * Not generated: the value comes from tagID, which is what lets createOrUpdate overwrite the
     * existing row.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int eventID;

    @DatabaseField
    private String name;

    @DatabaseField
    private String color;

    @DatabaseField
    private TYPE type;

    public Tag() {
        super();
    }
    public Tag(int tagID, int eventID, String name, String color, TYPE type) {
        super();
        this.id = tagID;
        this.eventID = eventID;
        this.name = name;
        this.color = color;
        this.type = type;
    }
    /**
     * parseInt throws NumberFormatException when tagID or eventID isn't an integer string, so such
     * input builds no Tag. A type such as room falls to the default branch and becomes person.
     */
    public Tag(JSONObject json) {
        id = Integer.parseInt(getWithEH(json,"tagID"));
        eventID = Integer.parseInt(getWithEH(json, "eventID"));
        name = getWithEH(json, "name");
        color = getWithEH(json, "color");
        switch (getWithEH(json, "type")) {
            case "activity":
                type = TYPE.activity;
                break;
            case "person":
                type = TYPE.person;
                break;
            case "speaker":
                type = TYPE.speaker;
                break;
            case "sponsor":
                type = TYPE.sponsor;
                break;
            default:
                type = TYPE.person;
                break;
        }
    }
    /**
     * Same mapping as the org.json constructor; a change to one switch needs the same change in
     * the other.
     */
    public Tag(JsonObject json) {
        id = Integer.parseInt(getWithEH(json,"tagID"));
        eventID = Integer.parseInt(getWithEH(json, "eventID"));
        name = getWithEH(json, "name");
        color = getWithEH(json, "color");
        switch (getWithEH(json, "type")) {
            case "activity":
                type = TYPE.activity;
                break;
            case "person":
                type = TYPE.person;
                break;
            case "speaker":
                type = TYPE.speaker;
                break;
            case "sponsor":
                type = TYPE.sponsor;
                break;
            default:
                type = TYPE.person;
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsLoaded(EventService.TagListEvent ev) {
        // Nothing is saved unless both the response body and the context are present. Each tag is
        // written on its own, so a SQLException in one write doesn't stop the rest.
        if (ev.response.body() != null && ev.context != null) {
            for (Tag tag: ev.response.body()) {
                tag.saveToBD(ev.context);
            }
        }
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public int getEventID() {
        return eventID;
    }
    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }
    public void setColor(String color) {
        this.color = color;
    }

    public boolean isForActivity() {
        return type == TYPE.activity;
    }

    public TYPE getType() {
        return type;
    }
    public void setType(TYPE type) {
        this.type = type;
    }

    /**
     * A SQLException is printed and dropped, so the caller cannot tell that the write failed.
     */
    public void saveToBD(Context context) {

        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            dbHelper.getTagDao().createOrUpdate(this);
        }catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean equals(Object p) {

        // Only ids are compared, so two tags with the same id but different names or events are
        // equal; each comparison is logged at debug level.
        if (p instanceof Tag) {
            Log.d("EQUALS", "TAGID1 == '" + this.getId() + "', TAGID2 == '" + ((Tag)p).getId() + "'");
            if (((Tag)p).getId() == this.getId())
                return true;
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Returns the id so hashing agrees with equals.
        return id;
    }

    @Override
    public String toString() {
        String result = "";
        result = "NAME = "+this.name+", TYPE = "+this.type;
        return result;
    }
}
