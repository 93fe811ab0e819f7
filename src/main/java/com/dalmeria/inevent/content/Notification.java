/*
 * Models one notification record parsed from either an org.json JSONObject or a Gson JsonObject.
 * Each listed key is copied into an ORMLite-persisted field, and the raw JSON text is kept for
 * later reparsing. The primary key is a composite string built from timestamp, event, activity and
 * text, so records that share those four values map to one row. An EventBus subscriber receives a
 * page of notifications on a background thread, numbers each by its position across pages, and
 * upserts them one by one through the notification DAO.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Notification extends AbstractModel {
    public static final String TAG = "Notification";
    public static final String ID_FIELD_NAME = "newsID";
    public static final String CATEGORY_TYPE_ACTIVITY = "activity";

    /**
     * Because useGetSet is on, ORMLite reads this key through getGeneratedId, which rebuilds it
     * from the current fields. Editing timestamp, eventID, activityID or text after construction
     * therefore changes the key written on the next save.
     */
    @DatabaseField(id = true, useGetSet = true) public String generatedId;
    @DatabaseField public int newsID;
    @DatabaseField public String activityID;
    @DatabaseField public String questionID;
    @DatabaseField public String senderID;
    @DatabaseField public String receiverID;
    @DatabaseField public String feedbackID;
    @DatabaseField public String quizID;
    @DatabaseField public String eventID;
    @DatabaseField public String message;
    @DatabaseField public String categoryType;
    @DatabaseField public String adID;
    @DatabaseField public String image;
    @DatabaseField public String text;
    @DatabaseField public String type;
    @DatabaseField public String value;
    @DatabaseField public String senderName;
    @DatabaseField public String senderRole;
    @DatabaseField public String personName;
    @DatabaseField public String spot;
    @DatabaseField public String photo;
    @DatabaseField public int meetingID;
    @DatabaseField public int present;
    @DatabaseField public int absent;
    @DatabaseField public int rsvp;
    @DatabaseField public boolean answered;
    @DatabaseField public long timestamp;
    /**
     * Raw text of the source JSON, kept so getJsonObject can reparse it into a Gson tree on
     * demand.
     */
    @DatabaseField public String jsonObject;
    /**
     * Absolute position of this item across paged fetches, set in onNotificationListSave rather
     * than read from the JSON.
     */
    @DatabaseField public int currentIdx;

    public Notification() {
    }

    /**
     * Maps each JSON key of the same name onto its field; numeric keys go through parseInt or
     * parseLong with 0 passed as the second argument.
     */
    public Notification(JSONObject response) {
        this.newsID = parseInt(getWithEH(response, "newsID"), 0);
        this.activityID = getWithEH(response, "activityID");
        this.questionID = getWithEH(response, "questionID");
        this.senderID = getWithEH(response, "senderID");
        this.receiverID = getWithEH(response, "receiverID");
        this.feedbackID = getWithEH(response, "feedbackID");
        this.quizID = getWithEH(response, "quizID");
        this.eventID = getWithEH(response, "eventID");
        this.message = getWithEH(response, "message");
        this.categoryType = getWithEH(response, "categoryType");
        this.adID = getWithEH(response, "adID");
        this.image = getWithEH(response, "image");
        this.text = getWithEH(response, "text");
        this.type = getWithEH(response, "type");
        this.value = getWithEH(response, "value");
        this.senderName = getWithEH(response, "senderName");
        this.senderRole = getWithEH(response, "senderRole");
        this.personName = getWithEH(response, "personName");
        this.spot = getWithEH(response, "spot");
        this.photo = getWithEH(response, "photo");
        this.meetingID = parseInt(getWithEH(response, "meetingID"), 0);
        this.present = parseInt(getWithEH(response, "present"), 0);
        this.absent = parseInt(getWithEH(response, "absent"), 0);
        this.rsvp = parseInt(getWithEH(response, "rsvp"), 0);
        // Only the exact string "1" marks the notification answered; "true", "0" or any other
        // value yields false.
        this.answered = getWithEH(response, "answered").equals("1");
        this.timestamp = parseLong(getWithEH(response, "timestamp"), 0);
        // Must run after timestamp, eventID, activityID and text are assigned, since the key is
        // built from them; moved earlier, it would bake default values into the id.
        this.generatedId = getGeneratedId();
        // Stores the whole input, including keys that have no matching field.
        this.jsonObject = response.toString();
    }




    /**
     * Same mapping as the org.json constructor but for a Gson tree; a key added to one constructor
     * needs adding to the other to keep both parse paths producing equal records.
     */
    public Notification(JsonObject response) {
        this.newsID = parseInt(getWithEH(response, "newsID"), 0);
        this.activityID = getWithEH(response, "activityID");
        this.questionID = getWithEH(response, "questionID");
        this.senderID = getWithEH(response, "senderID");
        this.receiverID = getWithEH(response, "receiverID");
        this.feedbackID = getWithEH(response, "feedbackID");
        this.quizID = getWithEH(response, "quizID");
        this.eventID = getWithEH(response, "eventID");
        this.message = getWithEH(response, "message");
        this.categoryType = getWithEH(response, "categoryType");
        this.adID = getWithEH(response, "adID");
        this.image = getWithEH(response, "image");
        this.text = getWithEH(response, "text");
        this.type = getWithEH(response, "type");
        this.value = getWithEH(response, "value");
        this.senderName = getWithEH(response, "senderName");
        this.senderRole = getWithEH(response, "senderRole");
        this.personName = getWithEH(response, "personName");
        this.spot = getWithEH(response, "spot");
        this.photo = getWithEH(response, "photo");
        this.meetingID = parseInt(getWithEH(response, "meetingID"), 0);
        this.present = parseInt(getWithEH(response, "present"), 0);
        this.absent = parseInt(getWithEH(response, "absent"), 0);
        this.rsvp = parseInt(getWithEH(response, "rsvp"), 0);
        this.answered = getWithEH(response, "answered").equals("1");
        this.timestamp = parseLong(getWithEH(response, "timestamp"), 0);
        this.generatedId = getGeneratedId();
        this.jsonObject = response.toString();
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, so the database writes stay off the
     * posting thread; it only fires while this instance is registered with the bus.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNotificationListSave(NotificationService.NotificationListSaveEvent event) {
        Log.d(TAG, "onNotificationListSave triggered!");
        List<Notification> list = event.response.body();

        // A null body or null context stops the whole save with nothing written; an empty list
        // also writes nothing.
        if (list == null || event.context == null) return;

        for (int i = 0; i < list.size(); i++) {
            Notification notification = list.get(i);
            // Offsets the page-local index by where the page starts: with currentOffset 20, the
            // third item (i = 2) gets currentIdx 22.
            notification.setCurrentIdx(event.currentOffset + i);
            // Each item is upserted separately, so a failure on one is printed and the loop
            // carries on with the rest.
            saveToBD(event.context, notification);
        }
    }

    // Getter and Setter
    public String getGeneratedId() {
        // Null parts become empty strings, so timestamp 1500, eventID "7", no activityID and text
        // "Hi" give "1500_7__Hi". Two notifications equal in all four parts produce the same key
        // and overwrite each other on save.
        return String.format("%s_%s_%s_%s",
                this.timestamp,
                this.eventID != null ? this.eventID : "",
                this.activityID != null ? this.activityID : "",
                this.text != null ? this.text : "");
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public int getNewsID() {
        return newsID;
    }

    public void setNewsID(int newsID) {
        this.newsID = newsID;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getFeedbackID() {
        return feedbackID;
    }

    public void setFeedbackID(String feedbackID) {
        this.feedbackID = feedbackID;
    }

    public String getQuizID() {
        return quizID;
    }

    public void setQuizID(String quizID) {
        this.quizID = quizID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public void setSenderRole(String senderRole) {
        this.senderRole = senderRole;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRsvp() {
        return this.rsvp;
    }

    public void setRsvp(int rsvp) {
        this.rsvp = rsvp;
    }

    public JsonObject getJsonObject() {
        // Parses the stored text anew on every call, so each caller gets a fresh tree and edits to
        // it do not change jsonObject.
        return new JsonParser().parse(jsonObject).getAsJsonObject();
    }

    public void setJsonObject(String json) {
        this.jsonObject = json;
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    public void setCurrentIdx(int currentIdx) {
        this.currentIdx = currentIdx;
    }

    private void saveToBD(Context context, Notification notification) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            // createOrUpdate inserts when no row has this generated key and updates the existing
            // row otherwise. A SQLException is printed and swallowed, so the caller never learns
            // that the save failed.
            dbHelper.getNotificationDao().createOrUpdate(notification);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Notification)) return false;

        Notification that = (Notification) o;

        // Identity rests only on the generatedId field as assigned, not on a recomputed key; two
        // instances from the no-argument constructor both hold null here and compare equal.
        return generatedId != null ? generatedId.equals(that.generatedId) : that.generatedId == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, keeping the two consistent for hash-based
        // collections.
        return generatedId != null ? generatedId.hashCode() : 0;
    }
}
