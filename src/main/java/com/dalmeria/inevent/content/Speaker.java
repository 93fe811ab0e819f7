/*
 * Speaker model stored with ORMLite and built from either a Gson JsonObject or an org.json
 * JSONObject, with activities and tags kept as raw JSON array text. onSaveSpeakerList is an
 * EventBus subscriber run on a background thread. It writes each speaker from a service response,
 * reads activityID values from the speaker's activities text, and links the speaker to each stored
 * Lecture and to the event through bindLecture and bindEvent. find and get queue speaker.find and
 * speaker.get requests on a DefAPI. sortSpeakers orders a list by categoryPosition, then position,
 * and equals and hashCode both key on speakerID and eventID.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * <p/>
 * In-Event Speaker Class
 * <p/>
 */
public class Speaker extends TranslatableModel {
    /** Constants */
    public static final String TAG = "Speaker";
    /**
     * Used both as the JSON key read in the constructors and as the id column name; speakerID
     * comes from the server and is not generated.
     */
    public static final String ID_FIELD_NAME = "speakerID";

    /** Database Fields */
    @DatabaseField(generatedId = false, id = true)
    private int speakerID;
    @DatabaseField
    private String eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String email;
    @DatabaseField
    private String headline;
    @DatabaseField
    private String description;
    @DatabaseField
    private String image;
    @DatabaseField
    private String facebook = "";
    @DatabaseField
    private String linkedIn = "";
    @DatabaseField
    private String twitter = "";
    @DatabaseField
    private String instagram = "";
    @DatabaseField
    private String website = "";
    /**
     * Holds the activities array as JSON text, which onSaveSpeakerList parses back to read
     * activityID from each element. Stays "" when the source has no array.
     */
    @DatabaseField
    private String activities = "";
    /**
     * Holds the tags array as JSON text; getTags turns it into Tag objects on each call.
     */
    @DatabaseField
    private String tags = "";
    @DatabaseField
    private String category = "";
    @DatabaseField
    private int position = 0;
    /**
     * -1 marks a speaker with no category position, and sortSpeakers places such speakers after
     * those that have one.
     */
    @DatabaseField
    private int categoryPosition = -1;

    public Speaker() {
        super();
    }

    /**
     * Numeric fields go through parseInt with a second argument: 0 for speakerID and position, and
     * -1 for categoryPosition, the same -1 the field starts with.
     */
    public Speaker(JsonObject object) {
        super(object);

        this.speakerID = parseInt(getWithEH(object, ID_FIELD_NAME), 0);
        this.eventID = getWithEH(object, "eventID");
        name = getWithEH(object, "name");
        email = getWithEH(object, "email");
        headline = getWithEH(object, "headline");
        description = getWithEH(object, "description");
        image = getWithEH(object, "image");
        facebook = getWithEH(object, "facebook");
        linkedIn = getWithEH(object, "linkedIn");
        twitter = getWithEH(object, "twitter");
        instagram = getWithEH(object, "instagram");
        website = getWithEH(object, "website");
        category = getWithEH(object, "category");
        position = parseInt(getWithEH(object, "position"), 0);
        categoryPosition = parseInt(getWithEH(object, "categoryPosition"), -1);
        // Each read has its own try. A missing or non-array activities leaves activities at "",
        // and tags is still read.
        try{
            activities = object.getAsJsonArray("activities").toString();
        }catch (Exception e){
            //Do nothing
        }
        try{
            tags = object.getAsJsonArray("tags").toString();
        }catch (Exception e){
            //Do nothing
        }
    }

    /**
     * Mirrors the Gson constructor field for field for org.json input, so a field added to one
     * should be added to the other.
     */
    public Speaker(JSONObject object) {
        super(object);

        this.speakerID = parseInt(getWithEH(object, ID_FIELD_NAME), 0);
        this.eventID = getWithEH(object, "eventID");
        name = getWithEH(object, "name");
        email = getWithEH(object, "email");
        headline = getWithEH(object, "headline");
        description = getWithEH(object, "description");
        image = getWithEH(object, "image");
        facebook = getWithEH(object, "facebook");
        linkedIn = getWithEH(object, "linkedIn");
        twitter = getWithEH(object, "twitter");
        instagram = getWithEH(object, "instagram");
        website = getWithEH(object, "website");
        category = getWithEH(object, "category");
        position = parseInt(getWithEH(object, "position"), 0);
        categoryPosition = parseInt(getWithEH(object, "categoryPosition"), -1);
        // getJSONArray throws when the key is missing. As above, each read is tried on its own,
        // so a failure on activities does not skip tags.
        try{
            activities = object.getJSONArray("activities").toString();
        }catch (Exception e){
            //Do nothing
        }
        try{
            tags = object.getJSONArray("tags").toString();
        }catch (Exception e){
            //Do nothing
        }
    }

    /**
     * -----------------------------------------------------------------------------------------
     * services
     * -----------------------------------------------------------------------------------------
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveSpeakerList(SpeakerService.SaveSpeakerListEvent e) {
        // Runs on an EventBus background thread, which keeps this database work off the caller's
        // thread. Both DAOs are fetched first, and if either lookup throws, nothing is saved.
        Log.d(TAG, "onSaveSpeakerList triggered");
        Dao<Speaker, Integer> speakerDao;
        Dao<Lecture, Integer> lectureDao;
        try {
            speakerDao = ContentHelper.getDbHelper(e.context).getSpeakerDao();
            lectureDao = ContentHelper.getDbHelper(e.context).getLectureDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
            return;
        }
        // Speakers are processed only when both DAOs, the response body, the event and the context
        // are all present; otherwise the call ends here.
        if (speakerDao != null && lectureDao != null && e.response != null && e.response.body() != null && e.event != null && e.context != null) {
            for (Speaker speaker : e.response.body()) {
                try {
                    // The speaker row is written before its lecture and event link rows are
                    // created.
                    speakerDao.createOrUpdate(speaker);
                    // lets bind speaker to activities
                    JsonArray lectures = speaker.getActivities() == null || speaker.getActivities().isEmpty() ? new JsonArray() : new JsonParser().parse(speaker.getActivities()).getAsJsonArray();
                    for (int i = 0; i < lectures.size(); i++) {
                        // Each activityID is looked up as a Lecture primary key, and ids with no
                        // stored lecture are skipped. Lectures must therefore already be saved for
                        // the links to be made.
                        Lecture lecture = lectureDao.queryForId(lectures.get(i).getAsJsonObject().get("activityID").getAsInt());
                        if (lecture != null) {
                            speaker.bindLecture(lecture, e.context);
                        }
                    }
                } catch (SQLException ex) {
                    // A database error on one speaker is only printed. The loop goes on, and
                    // bindEvent below still runs for that speaker.
                    ex.printStackTrace();
                }
                speaker.bindEvent(e.event, e.context);
            }
            // The event itself is saved once, after all speakers have been linked.
            e.event.saveToBD(e.context);
        }
    }


    /**
     * -----------------------------------------------------------------------------------------
     * embedded methods
     * -----------------------------------------------------------------------------------------
     */
    public void bindEvent(Event event, Context context) {
        // Looks up an existing SpeakerEvent row for this event and speaker id pair and reuses it,
        // creating one only when none exists, so repeated calls do not add duplicate links. A null
        // query result is handled the same as an empty one.
        SpeakerEvent speakerEvent = null;
        try {
            Dao<SpeakerEvent, Integer> eventSpeakerDao = ContentHelper.getDbHelper(context).getSpeakerEventDao();
            QueryBuilder<SpeakerEvent, Integer> qB = eventSpeakerDao.queryBuilder();
            qB.setWhere(qB.where().eq(SpeakerEvent.EVENT_ID_FIELD_NAME, event.getEventID()).and()
                    .eq(SpeakerEvent.SPEAKER_ID_FIELD_NAME, getSpeakerID()));
            List<SpeakerEvent> results = eventSpeakerDao.query(qB.prepare());
            if (results == null) {
                speakerEvent = new SpeakerEvent(this, event);
            } else if (results.size() > 0) {
                speakerEvent = results.get(0);
            } else {
                speakerEvent = new SpeakerEvent(this, event);
            }
            speakerEvent.saveToBD(activity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup-or-create pattern as bindEvent, keyed on the lecture's activity id and this
     * speaker's id in the SpeakerLecture table.
     */
    public void bindLecture(Lecture lecture, Context context) {
        SpeakerLecture speakerLecture = null;
        try {
            Dao<SpeakerLecture, Integer> speakerLectureDao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            QueryBuilder<SpeakerLecture, Integer> qB = speakerLectureDao.queryBuilder();
            qB.setWhere(qB.where().eq(SpeakerLecture.LECTURE_ID_FIELD_NAME, lecture.getActivityID()).and()
                    .eq(SpeakerLecture.SPEAKER_ID_FIELD_NAME, getSpeakerID()));
            List<SpeakerLecture> results = speakerLectureDao.query(qB.prepare());
            if (results == null) {
                speakerLecture = new SpeakerLecture(this, lecture);
            } else if (results.size() > 0) {
                speakerLecture = results.get(0);
            } else {
                speakerLecture = new SpeakerLecture(this, lecture);
            }
            speakerLecture.saveToBD(activity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * -----------------------------------------------------------------------------------------
     * api methods
     * -----------------------------------------------------------------------------------------
     */
    public static void find(String tokenID, String eventID, DefAPI api) {
        // Builds a GET request with action speaker.find plus the token and event ids, and hands it
        // to the api with the api's own delegate receiver. Nothing is returned here; the result
        // arrives through that receiver.
        HttpClientHelper httpHelper = new HttpClientHelper(DefAPI.HOST);
        httpHelper.addParamForGet("action", "speaker.find");
        httpHelper.addParamForGet("tokenID", tokenID);
        httpHelper.addParamForGet("eventID", eventID);
        api.newRequest(httpHelper, 0, api.getDelegateReceiver());
    }

    public static void get(String tokenID, String speakerID, DefAPI api) {
        // Same request shape as find, but with action speaker.get and a single speakerID.
        HttpClientHelper httpHelper = new HttpClientHelper(DefAPI.HOST);
        httpHelper.addParamForGet("action", "speaker.get");
        httpHelper.addParamForGet("tokenID", tokenID);
        httpHelper.addParamForGet("speakerID", speakerID);
        api.newRequest(httpHelper, 0, api.getDelegateReceiver());
    }

    public int getSpeakerID() {
        return speakerID;
    }

    public void setSpeakerID(int speakerID) {
        this.speakerID = speakerID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDescription() {
        // Passes the stored description to getTranslated under the key "description"; the other
        // text getters return their fields as they are.
        return getTranslated("description", description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getActivities() {
        return activities;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * The field is an int, so passing null here throws NullPointerException when it is unboxed.
     */
    public void setPosition(Integer position) {
        this.position = position;
    }

    public int getCategoryPosition() {
        return categoryPosition;
    }

    public void setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
    }

    /**
     * Returns the stored JSON text as it is; getTags is the parsed form.
     */
    public String getTagsRaw() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<Tag> getTags() {
        // Parses tags again on every call. Null or empty text gives an empty list. A parse error
        // or a non-object element stops parsing and returns the Tags built so far, without
        // throwing.
        List<Tag> returnedList = new ArrayList<>();
        if (tags != null && !tags.isEmpty()) {
            try {
                JsonArray lectures = new JsonParser().parse(this.tags).getAsJsonArray();
                for (int i = 0; i < lectures.size(); i++) {
                    returnedList.add(new Tag(lectures.get(i).getAsJsonObject()));
                }
            } catch (Exception e) {
                //Do nothing
            }
        }

        return returnedList;
    }

    public static void sortSpeakers(List<Speaker> speakerList) {
        // A null list is left alone; otherwise the list is sorted in place.
        if (speakerList == null)
            return;

        Collections.sort(speakerList, new Comparator<Speaker>() {
            @Override
            public int compare(Speaker lhs, Speaker rhs) {
                // When both speakers have a category position, the lower categoryPosition comes
                // first and position breaks ties. For example, categoryPosition 2 against 5 gives
                // -3, so the first speaker sorts ahead.
                if (lhs.getCategoryPosition() >= 0 && rhs.getCategoryPosition() >= 0) {
                    if (lhs.getCategoryPosition() != rhs.getCategoryPosition()) {
                        return lhs.getCategoryPosition() - rhs.getCategoryPosition();
                    } else {
                        return lhs.getPosition() - rhs.getPosition();
                    }
                } else if (lhs.getCategoryPosition() != -1 || rhs.getCategoryPosition() != -1) {
                    // Here exactly one side is -1. That side returns 1 when on the left, so
                    // speakers without a category position sort after those with one.
                    if (lhs.getCategoryPosition() == -1)
                        return 1;
                    else
                        return -1;
                } else {
                    // When neither speaker has a category position, order is by position alone.
                    return lhs.getPosition() - rhs.getPosition();
                }
            }
        });
    }

    /**
     * Speakers carry no date, so getDate reports 0.
     */
    @Override
    public long getDate() { return 0; }

    /**
     * Writes only the speaker row; link rows are made through bindEvent and bindLecture.
     */
    public void saveToBD(Context context){
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            Dao<Speaker, Integer> dao = dbHelper.getSpeakerDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two speakers are equal when speakerID and eventID match, with a null eventID matching only
     * another null. hashCode combines the same two fields, so equal speakers hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Speaker)) return false;
        Speaker speaker = (Speaker) o;

        if (speakerID != speaker.speakerID) return false;
        return !(eventID != null ? !eventID.equals(speaker.eventID) : speaker.eventID != null);

    }

    @Override
    public int hashCode() {
        int result = speakerID;
        result = 31 * result + (eventID != null ? eventID.hashCode() : 0);
        return result;
    }
}
