/*
 * A comment on an activity, held only in memory since it has no ORMLite fields. Static helpers
 * send comment create, find and get requests, and an instance method sends remove. It can be built
 * from either an org.json JSONObject or a Gson JsonObject; both constructors read the same keys
 * through AbstractModel's lenient getters. None of the request methods returns or stores a result.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class Comment extends AbstractModel {

    @SuppressWarnings("unused")
    private int commentID;

    private int activityID;
    private int personID;

    private String name;
    private String image;
    private String text;
    /**
     * Kept as the raw server string; nothing here interprets it.
     */
    private String approved;
    /**
     * Parsed with Long.parseLong, so the server must send it as a whole number.
     */
    private long date;

    public Comment() {
    }

    /**
     * Unlike the text fields, numbers are strict: a missing key becomes "", and Integer.parseInt
     * or Long.parseLong throws NumberFormatException. org.json values go through toString, so a
     * number stored as 12 or as "12" parses the same.
     */
    public Comment(JSONObject json) {
        this.commentID  = Integer.parseInt(getWithEH(json, "commentID"));
        this.activityID = Integer.parseInt(getWithEH(json, "activityID"));
        this.personID   = Integer.parseInt(getWithEH(json, "personID"));
        this.name       = getWithEH(json, "name");
        this.image      = getWithEH(json, "image");
        this.text       = getWithEH(json, "text");
        this.approved   = getWithEH(json, "approved");
        this.date       = Long.parseLong(getWithEH(json, "date"));
    }

    /**
     * Uses the same keys and rules as the org.json version. Gson's getAsString turns numbers and
     * strings alike into text, so 12 and "12" both give 12.
     */
    public Comment(JsonObject object) {
        this.commentID  = Integer.parseInt(getWithEH(object, "commentID"));
        this.activityID = Integer.parseInt(getWithEH(object, "activityID"));
        this.personID   = Integer.parseInt(getWithEH(object, "personID"));
        this.name       = getWithEH(object, "name");
        this.image      = getWithEH(object, "image");
        this.text       = getWithEH(object, "text");
        this.approved   = getWithEH(object, "approved");
        this.date       = Long.parseLong(getWithEH(object, "date"));
    }

    /**
     * activityID is passed as a string and sent unchanged; the text is the only POST parameter.
     */
    public static void create(String tokenID, String activityID, String text, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "comment.create");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", activityID);
        client.addParamForPost("text", text);

        api.newRequest(client, 1, api.getDelegateReceiver());
    }

    /**
     * Uses this instance's commentID, so the comment must carry the server id, e.g. one built from
     * JSON.
     */
    public void remove(String tokenID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "comment.remove");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("commentID", String.valueOf(this.commentID));

        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public static void find(String tokenID, String activityID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "comment.find");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("activityID", activityID);

        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public static void get(String tokenID, String commentID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
        client.addParamForGet("action", "comment.get");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("commentID", commentID);

        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public int getCommentID() {
        return commentID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }
}
