/*
 * Holds one material record: an item with a name, extension and url that belongs to an event and
 * an activity, plus its tags. An instance is built from a server reply in either org.json or Gson
 * form, stored locally through ORMLite with saveToBD, or read back from the database through the
 * no-arg constructor. The static create, createForEvent and uploadFile methods and the instance
 * method remove each send a request. Each one sets an action and tokenID as query parameters, puts
 * any payload in the POST body, and passes the request to api.newRequest with
 * api.getDelegateReceiver(). None of them returns a result to the caller.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.util.Base64;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Material extends AbstractModel {
    /**
     * id = true with generatedId = false makes materialID the primary key exactly as received, so
     * createOrUpdate in saveToBD updates the row with the same materialID instead of adding a new
     * one.
     */
    @DatabaseField(id = true, generatedId = false)
    private int materialID;

    @DatabaseField
    private int eventID;
    @DatabaseField
    private int activityID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String extension;
    @DatabaseField
    private String url;
    @DatabaseField
    private long date;

    /**
     * Not a database column, and it has no setter. Only the two JSON constructors create this
     * list, so objects read back through the DAO keep it null.
     */
    private List<Tag> tagList;

    public final static String ID_FIELD_NAME = "materialID";

    /**
     * ORMLite builds rows read from the database through this constructor, which is why tagList is
     * left null here.
     */
    public Material() {

    }

    /**
     * Integer.parseInt and Long.parseLong throw NumberFormatException on a non-numeric value, and
     * nothing here catches it, so the exception reaches the caller.
     */
    public Material(JSONObject object) {
        tagList = new ArrayList<Tag>();

        materialID = Integer.parseInt(getWithEH(object, "materialID"));
        activityID = Integer.parseInt(getWithEH(object, "activityID"));
        eventID = Integer.parseInt(getWithEH(object, "eventID"));
        name = getWithEH(object, "name");
        extension = getWithEH(object, "extension");
        url = getWithEH(object, "url");
        date = Long.parseLong(getWithEH(object, "date"));

        // Tags parsed before a failing entry stay in the list. For example, with three tags where
        // the second is not an object, only the first is kept.
        try {
            JSONArray tags = object.getJSONArray("tags");
            for(int i = 0; i < tags.length(); i++) {
                tagList.add(new Tag(tags.getJSONObject(i)));
            }
        } catch(JSONException exception) {
            // missing or malformed tags are ignored
        }
    }

    public Material(JsonObject object) {
        tagList = new ArrayList<Tag>();
        // Unlike the org.json constructor, this one uses the two-argument parseInt/parseLong
        // helpers with 0 as the second argument instead of Integer.parseInt.
        this.materialID = parseInt(getWithEH(object, "materialID"), 0);
        activityID = parseInt(getWithEH(object, "activityID"), 0);
        eventID = parseInt(getWithEH(object, "eventID"), 0);
        name = getWithEH(object, "name");
        extension = getWithEH(object, "extension");
        url = getWithEH(object, "url");
        date = parseLong(getWithEH(object, "date"), 0);

        // This requires a "tags" array, because nothing is caught here. Gson's get returns null
        // for a missing key, which makes this line throw NullPointerException, and getAsJsonArray
        // throws IllegalStateException on a non-array value.
        JsonArray tags = object.get("tags").getAsJsonArray();
        for (int i = 0; i < tags.size(); i++) {
            tagList.add(new Tag(tags.get(i).getAsJsonObject()));
        }
    }

    /**
     * The SQLException is printed and swallowed, so the caller cannot tell whether the row was
     * written.
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(activity);

        try {
            databaseHelper.getMaterialDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The activityID, like action and tokenID, goes in the query string, while name, extension and
     * url go in the POST body.
     */
    public static void create(int activityID, String name, String extension, String url, String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "material.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(activityID));
        httpClientHelper.addParamForPost("name", name);
        httpClientHelper.addParamForPost("extension", extension);
        httpClientHelper.addParamForPost("url", url);

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Same request as create, except the query carries eventID instead of activityID.
     */
    public static void createForEvent(int eventID, String name, String extension, String url, String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "material.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", String.valueOf(eventID));
        httpClientHelper.addParamForPost("name", name);
        httpClientHelper.addParamForPost("extension", extension);
        httpClientHelper.addParamForPost("url", url);

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * If the file cannot be read, the stack trace is printed and the request is still sent without
     * a "file" field. The name and the fixed x, y, width and height values travel as query
     * parameters.
     */
    public static void uploadFile(String name, String path, String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        // The file goes base64-encoded in the "file" field, as Photo.upload sends its picture.
        try {
            httpClientHelper.addParamForPost("file", Base64.encodeToString(Photo.loadFile(new File(path)), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }

        httpClientHelper.addParamForGet("action", "file.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("name", name);
        httpClientHelper.addParamForGet("x", "0");
        httpClientHelper.addParamForGet("y", "0");
        httpClientHelper.addParamForGet("width", "0");
        httpClientHelper.addParamForGet("height", "0");

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Identifies the material only by getMaterialID(), and passes 0 to newRequest where the create
     * methods pass 1.
     */
    public void remove(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "material.remove");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("materialID", String.valueOf(getMaterialID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public int getMaterialID() {
        return materialID;
    }

    public void setMaterialID(int materialID) {
        this.materialID = materialID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    /**
     * Returns true on the first element for which Tag.equals matches. It returns false for an
     * empty list and for a null list, as on objects built by the no-arg constructor.
     */
    public boolean hasTag(Tag tag) {
        if(tagList != null) {
            for(Tag t: tagList) {
                if(t.equals(tag)) {
                    return true;
                }
            }
        }

        return false;
    }

}
