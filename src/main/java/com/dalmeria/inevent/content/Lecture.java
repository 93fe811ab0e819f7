/*
 * Models one event activity as an ORMLite row built from server JSON. It also hosts an EventBus
 * handler that brings the local lecture and meeting tables in line with a server list. The handler
 * prunes rows the list no longer has, parses each item into a Lecture or a Meeting, and persists
 * them in batches. It then rebuilds the lecture–tag and speaker–lecture link rows. Instance
 * methods load speakers, sponsors and tags through those link tables, and others queue remote
 * requests carrying this lecture's activityID. Instances share the static lectureDao, and each
 * instance caches its tag list once it is loaded.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * A lecture is identified only by activityID, which both the table key and equals/hashCode rely
 * on, so two instances with the same ID count as the same lecture everywhere.
 */
public class Lecture extends TranslatableModel {

    public static final String TAG = "Lecture";
    public static final String ID_FIELD_NAME = "activityID";

    /**
     * The primary key comes from the server and is never generated locally, so createOrUpdate
     * inserts a new row or overwrites the one with the same activityID.
     */
    @DatabaseField(id = true, generatedId = false)
    private int activityID;
    @DatabaseField
    private String eventID;
    @DatabaseField
    private String groupID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String location;
    @DatabaseField
    private String placeName;
    @DatabaseField
    private String dateBegin;
    @DatabaseField
    private String dateEnd;
    @DatabaseField
    private int capacity;
    @DatabaseField
    private int entries;
    @DatabaseField
    private int oversize;
    @DatabaseField
    private String general;
    @DatabaseField
    private String highlight;
    @DatabaseField
    private String personID;

    /**
     * approved, priori and stream are kept as raw strings. Elsewhere in this class approved is
     * compared with "1" to decide whether it counts as approved.
     */
    @DatabaseField
    private String approved;
    @DatabaseField
    private String priori;
    @DatabaseField
    private String stream;

    /**
     * The five flags below are parsed from JSON as true only when the value is exactly "1"; any
     * other value gives false.
     */
    @DatabaseField
    private boolean hasFeedback;
    @DatabaseField
    private boolean hasMaterial;
    @DatabaseField
    private boolean hasQuiz;
    @DatabaseField
    private boolean mayEnroll;
    @DatabaseField
    private boolean lockOperations;

    @DatabaseField
    private int placeID;

    /**
     * Static, so it is shared by every instance. saveToBD, deleteFromBD and deleteAllFromBD
     * reassign it on each call, while the sync handler uses its own local DAO of the same name
     * instead.
     */
    private static Dao<Lecture, Integer> lectureDao;
    private Event holder = null;

    private List<Question> questions = null;
    private List<Speaker> speakers = null;
    /**
     * Cache for getTags(). It is reused only while it holds at least one tag, so a lecture with no
     * tags queries the database on every call.
     */
    private List<Tag> tags;
    private List<Sponsor> sponsors = null;

    /**
     * No-argument constructor, which ORMLite needs to build instances when it reads rows.
     */
    public Lecture() {
    }

    /**
     * Builds a lecture from a Gson object, passing it to the superclass first. activityID must be
     * numeric, because Integer.parseInt throws NumberFormatException otherwise and the lecture is
     * not built.
     */
    public Lecture(JsonObject obj) {
        super(obj);
        this.activityID = Integer.parseInt(getWithEH(obj, "activityID"));
        this.eventID = getWithEH(obj, "eventID");
        this.groupID = getWithEH(obj, "groupID");
        // placeID, capacity, entries and oversize go through the two-argument parseInt. placeID
        // gets 0 as its default argument, capacity and oversize get 1000, and entries gets 0.
        this.placeID = parseInt(getWithEH(obj, "placeID"), 0);
        this.name = getWithEH(obj, "name");
        this.description = getWithEH(obj, "description");
        this.latitude = getWithEH(obj, "latitude");
        this.longitude = getWithEH(obj, "longitude");
        this.location = getWithEH(obj, "location");
        this.placeName = getWithEH(obj, "placeName");
        this.dateBegin = getWithEH(obj, "dateBegin");
        this.dateEnd = getWithEH(obj, "dateEnd");
        this.capacity = parseInt(getWithEH(obj, "capacity"), 1000);
        this.entries = parseInt(getWithEH(obj, "entries"), 0);
        this.oversize = parseInt(getWithEH(obj, "oversize"), 1000);
        this.general = getWithEH(obj, "general");
        this.highlight = getWithEH(obj, "highlight");
        this.personID = getWithEH(obj, "personID");
        this.approved = getWithEH(obj, "approved");
        this.priori = getWithEH(obj, "priori");
        this.stream = getWithEH(obj, "stream");
        // Example: a hasQuiz of "1" gives true, while "0" or "true" both give false.
        this.hasFeedback = getWithEH(obj, "hasFeedback").equals("1");
        this.hasMaterial = getWithEH(obj, "hasMaterial").equals("1");
        this.hasQuiz = getWithEH(obj, "hasQuiz").equals("1");
        this.mayEnroll = getWithEH(obj, "mayEnroll").equals("1");
        this.lockOperations = getWithEH(obj, "lockOperations").equals("1");
    }

    /**
     * Same mapping as the Gson constructor, but for an org.json object.
     */
    public Lecture(JSONObject obj) {
        super(obj);
        this.activityID = Integer.parseInt(getWithEH(obj, "activityID"));
        this.eventID = getWithEH(obj, "eventID");
        this.groupID = getWithEH(obj, "groupID");
        // Unlike the Gson constructor, placeID is read here with Integer.parseInt and no default,
        // so a non-numeric placeID throws and the lecture is not built.
        this.placeID = Integer.parseInt(getWithEH(obj, "placeID"));
        this.name = getWithEH(obj, "name");
        this.description = getWithEH(obj, "description");
        this.latitude = getWithEH(obj, "latitude");
        this.longitude = getWithEH(obj, "longitude");
        this.location = getWithEH(obj, "location");
        this.placeName = getWithEH(obj, "placeName");
        this.dateBegin = getWithEH(obj, "dateBegin");
        this.dateEnd = getWithEH(obj, "dateEnd");
        this.capacity = parseInt(getWithEH(obj, "capacity"), 1000);
        this.entries = parseInt(getWithEH(obj, "entries"), 0);
        this.oversize = parseInt(getWithEH(obj, "oversize"), 1000);
        this.general = getWithEH(obj, "general");
        this.highlight = getWithEH(obj, "highlight");
        this.personID = getWithEH(obj, "personID");
        this.approved = getWithEH(obj, "approved");
        this.priori = getWithEH(obj, "priori");
        this.stream = getWithEH(obj, "stream");
        this.hasFeedback = getWithEH(obj, "hasFeedback").equals("1");
        this.hasMaterial = getWithEH(obj, "hasMaterial").equals("1");
        this.hasQuiz = getWithEH(obj, "hasQuiz").equals("1");
        this.mayEnroll = getWithEH(obj, "mayEnroll").equals("1");
        this.lockOperations = getWithEH(obj, "lockOperations").equals("1");
    }

    /**
     * Runs on an EventBus background thread, so the database work does not block the poster. Its
     * steps are: delete stale lectures and meetings, parse the response, clear the old link rows,
     * save lectures, meetings, tags and speakers, then re-link speakers and tags. Finally it posts
     * LectureMeetingListSavedEvent.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLectureMeetingListSave(final LectureService.LectureMeetingListSaveEvent ev) {
        Log.d(TAG, "onLectureMeetingListSave triggered");
        // With no context no DAO can be opened. This return, and the one after a DAO failure, skip
        // the completion event entirely.
        if (ev.context == null) return;

        // These locals shadow the static lectureDao field, so this handler never reads or changes
        // the shared one.
        final Dao<Lecture, Integer> lectureDao;
        final Dao<Meeting, Integer> meetingDao;
        try {
            lectureDao = ContentHelper.getDbHelper(ev.context).getLectureDao();
            meetingDao = ContentHelper.getDbHelper(ev.context).getMeetingDao();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return;
        }

        if (lectureDao == null || meetingDao == null) return;

        // A null body skips every database step, but the completion event at the end is still
        // posted.
        List<JsonResponse> response = ev.response.body();
        SystemClock.elapsedRealtime();
        if (response != null) {
            final Tool contentTool = GlobalContents.getTool(ev.context);

            // If countOf fails the total stays 0, so pruning is skipped and stale lectures survive
            // this run.
            long totalLectures = 0;
            try {
                totalLectures = lectureDao.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Remove stored lectures that are no longer in the response
            if (totalLectures > 0) {
                // Loads every stored lecture so it can be checked against the IDs in the response;
                // if this query fails the list stays null and nothing is deleted.
                List<Lecture> queryLecturesIds = null;
                try {
                    queryLecturesIds = lectureDao.queryBuilder().query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Collects the activityIDs present in the response. Any stored lecture whose ID is
                // missing from this list is deleted below.
                List<Integer> newIds = new ArrayList<>();
                for (final JsonResponse jsonr : response) {
                    if (jsonr.self.has("activityID")) {
                        int idAct = jsonr.self.get("activityID").getAsInt();
                        newIds.add(idAct);
                    }
                }

                if (queryLecturesIds != null) {
                    for (final Lecture activity : queryLecturesIds) {
                        if (!newIds.contains(activity.getActivityID())) {
                            try {
                                // Each delete has its own try, so one failing row does not stop
                                // the others. Example: stored IDs 4, 7 and 9 against response IDs
                                // 4 and 9 delete only lecture 7.
                                lectureDao.delete(activity);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Same pruning as for lectures, keyed on meetingID and driven by the meeting table's
            // own count.
            long totalMeetings = 0;
            try {
                totalMeetings = meetingDao.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Remove stored meetings that are no longer in the response
            if (totalMeetings > 0) {
                List<Meeting> queryMeetings = null;
                try {
                    queryMeetings = meetingDao.queryBuilder().query();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Any item that has a meetingID keeps its meeting, even one that also has an
                // activityID and is therefore parsed as a lecture below.
                List<Integer> newIds = new ArrayList<>();
                for (final JsonResponse jsonr : response) {
                    if (jsonr.self.has("meetingID")) {
                        int idAct = jsonr.self.get("meetingID").getAsInt();
                        newIds.add(idAct);
                    }
                }

                if (queryMeetings != null) {
                    for (final Meeting meeting : queryMeetings) {
                        if (!newIds.contains(meeting.getMeetingID())) {
                            try {
                                meetingDao.delete(meeting);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Parsed objects are gathered first, and the per-ID maps keep each lecture's tags and
            // speakers and each meeting's guest JSON until the link step runs after all rows are
            // saved.
            final List<Lecture> lectures = new ArrayList<>();
            final List<Integer> lectureIds = new ArrayList<>();
            final List<Meeting> meetings = new ArrayList<>();
            final SparseArray<List<Tag>> lectureTagsMap = new SparseArray<>();
            final SparseArray<List<Speaker>> lectureSpeakersMap = new SparseArray<>();
            final SparseArray<List<JsonObject>> meetingGuestMap = new SparseArray<>();

            final List<Tag> tags = new ArrayList<>();
            final List<Speaker> speakers = new ArrayList<>();

            // activityID is checked first, so an item carrying both keys becomes a Lecture and
            // never a Meeting.
            for (JsonResponse jsonr : response) {
                if (jsonr.self.has("activityID")) {
                    Lecture lecture;
                    lecture = new Lecture(jsonr.self);
                    lectures.add(lecture);
                    lectureIds.add(lecture.getActivityID());

                    // Each lecture item is expected to carry a "tags" array and a "speakers" array
                    // of objects.
                    JsonArray jsonArrayTags = jsonr.self.getAsJsonArray("tags");
                    List<Tag> tagList = new ArrayList<>();
                    for (int i = 0; i < jsonArrayTags.size(); i++) {
                        JsonObject jsonTag = jsonArrayTags.get(i).getAsJsonObject();
                        Tag tag = new Tag(jsonTag);
                        tagList.add(tag);
                    }
                    // SparseArray.append behaves like put, so if an activityID appears twice the
                    // later tag list replaces the earlier one in the map, while the flat tags list
                    // keeps both.
                    lectureTagsMap.append(lecture.getActivityID(), tagList);
                    tags.addAll(tagList);

                    JsonArray jsonArraySpeakers = jsonr.self.getAsJsonArray("speakers");
                    List<Speaker> speakerList = new ArrayList<>();
                    for (int i = 0; i < jsonArraySpeakers.size(); i++) {
                        JsonObject jsonSpeaker = jsonArraySpeakers.get(i).getAsJsonObject();
                        Speaker speaker = new Speaker(jsonSpeaker);
                        speakerList.add(speaker);
                    }
                    lectureSpeakersMap.append(lecture.getActivityID(), speakerList);

                    speakers.addAll(speakerList);

                } else if (jsonr.self.has("meetingID")) {
                    // Guests stay as raw JSON here; persistMeeting turns them into Person rows
                    // after the meeting itself is saved.
                    Meeting meeting = new Meeting(jsonr.self, ev.context);
                    JsonArray jsonArrayGuests = jsonr.self.get("guests").getAsJsonArray();
                    List<JsonObject> guestList = new ArrayList<>();
                    for (int i = 0; i < jsonArrayGuests.size(); i++) {
                        JsonObject jsonPerson = jsonArrayGuests.get(i).getAsJsonObject();
                        guestList.add(jsonPerson);
                    }
                    meetingGuestMap.append(meeting.getMeetingID(), guestList);
                    meetings.add(meeting);
                }
            }

            // Removes every existing tag and speaker link for the incoming lectures, so the links
            // rebuilt below exactly match the response instead of adding to the old ones.
            dismissTags(lectureIds, ev.context);
            dismissSpeakers(lectureIds, ev.context);

            try {
                // First pass over lectures: each row is saved and may get notifications scheduled.
                // Each operations callback returns null and its result is not used.
                ContentHelper.batch(ev.context, lectures, Lecture.class, new ContentHelper.BatchOps<Lecture>() {
                    @Override
                    public Lecture operations(Lecture obj, Dao<Lecture, Integer> dao) throws SQLException {
                        persistLecture(ev, dao, contentTool, obj);
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                // Meetings are saved together with the guest JSON gathered for their ID during
                // parsing.
                ContentHelper.batch(ev.context, meetings, Meeting.class, new ContentHelper.BatchOps<Meeting>() {
                    @Override
                    public Meeting operations(Meeting obj, Dao<Meeting, Integer> dao) throws SQLException {
                        persistMeeting(ev, dao, contentTool, meetingGuestMap.get(obj.getMeetingID()), obj);
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Tags and speakers are written with createOrUpdate before any link rows, so the
            // bindings below refer to rows that already exist.
            try {
                ContentHelper.batch(ev.context, tags, Tag.class, new ContentHelper.BatchOps<Tag>() {
                    @Override
                    public Tag operations(Tag obj, Dao<Tag, Integer> dao) throws SQLException {
                        dao.createOrUpdate(obj);
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                ContentHelper.batch(ev.context, speakers, Speaker.class, new ContentHelper.BatchOps<Speaker>() {
                    @Override
                    public Speaker operations(Speaker obj, Dao<Speaker, Integer> dao) throws SQLException {
                        dao.createOrUpdate(obj);
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Second pass over the same lectures, which only links each speaker to its lecture and
            // to the event carried by the save event. The dao argument is unused.
            try {
                ContentHelper.batch(ev.context, lectures, Lecture.class, new ContentHelper.BatchOps<Lecture>() {
                    @Override
                    public Lecture operations(Lecture obj, Dao<Lecture, Integer> dao) throws SQLException {
                        List<Speaker> speakerList = lectureSpeakersMap.get(obj.getActivityID());
                        if (speakerList != null) {
                            for (Speaker speaker : speakerList) {
                                speaker.bindLecture(obj, ev.context);
                                speaker.bindEvent(ev.event, ev.context);
                            }
                        }
                        return null;
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Third pass, which recreates one lecture–tag link for each tag parsed for that
            // lecture.
            try {
                ContentHelper.batch(ev.context, lectures, Lecture.class, new ContentHelper.BatchOps<Lecture>() {
                    @Override
                    public Lecture operations(Lecture obj, Dao<Lecture, Integer> dao) throws SQLException {
                        List<Tag> tagList = lectureTagsMap.get(obj.getActivityID());
                        if (tagList != null) {
                            for (Tag tag : tagList) {
                                obj.bindTag(tag, ev.context);
                            }
                        }
                        return null;
                    }
                });
                Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(ev.context).getTagDao();
                Dao<LectureTag, Integer> tagLectureDao = ContentHelper.getDbHelper(ev.context).getLectureTagDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Posted whether or not the response had a body, so listeners learn the sync attempt
        // finished; it does not signal success.
        EventBus.getDefault().post(new LectureService.LectureMeetingListSavedEvent());
    }

    /**
     * Saves the meeting, then saves each guest as a Person, then schedules notifications. A failed
     * save is only printed, and the guest and notification steps still run.
     */
    private void persistMeeting(LectureService.LectureMeetingListSaveEvent ev, Dao<Meeting, Integer> dao, Tool tool, List<JsonObject> guests, Meeting obj) {
        try {
            dao.createOrUpdate(obj);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (guests != null) {
            for (JsonObject jsonPerson : guests) {
                Person.saveFromMeeting(jsonPerson, ev.context);
            }
        }

        // Unlike lectures, meetings ignore both approval and the event's setupPushNotifications
        // flag; only the tool's isOfflinePush setting decides.
        if (tool.isOfflinePush()) {
            NotificationHelper.setupForMeeting(obj, ev.context);
        }
    }

    /**
     * Saves one lecture. Notifications are scheduled only when approved is "1", the save event
     * asked for push setup, and the tool has offline push enabled.
     */
    private void persistLecture(LectureService.LectureMeetingListSaveEvent ev, Dao<Lecture, Integer> dao, Tool tool, Lecture obj) {
        try {
            dao.createOrUpdate(obj);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // getApproved() is dereferenced directly here; isApproved() is the variant of this check
        // that allows a null value.
        if (obj.getApproved().equals("1") && ev.setupPushNotifications) {
            if (tool.isOfflinePush()) {
                NotificationHelper.setupForLecture(obj, ev.context);
            }
        }
    }

    /**
     * Fills the in-memory speakers list by joining Speaker rows to SpeakerLecture rows whose
     * lecture_id is this lecture's ID. Any previous list is replaced, and SQL errors go to the
     * caller.
     */
    public void populateSpeakers(DatabaseHelper db) throws SQLException {
        QueryBuilder<SpeakerLecture, Integer> speakerLectureQb = db.getSpeakerLectureDao().queryBuilder();
        speakerLectureQb.where().eq("lecture_id", getActivityID());

        QueryBuilder<Speaker, Integer> speakerQb = db.getSpeakerDao().queryBuilder();
        // The join relies on ORMLite linking the two tables through a foreign field between
        // Speaker and SpeakerLecture.
        speakerQb.join(speakerLectureQb);
        PreparedQuery<Speaker> preparedQuery = speakerQb.prepare();
        this.speakers = db.getSpeakerDao().query(preparedQuery);
    }

    /**
     * Deletes every speaker link for this lecture only; the Speaker rows themselves stay. Errors
     * are printed rather than thrown.
     */
    public void dismissSpeakers(Context context) {
        try {
            Dao<SpeakerLecture, Integer> speakerLectureDao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            DeleteBuilder<SpeakerLecture, Integer> deleteSDBuilder = speakerLectureDao.deleteBuilder();

            Where<SpeakerLecture, Integer> where = deleteSDBuilder.where();
            where.eq("lecture_id", getActivityID());
            deleteSDBuilder.setWhere(where);

            PreparedDelete<SpeakerLecture> pre = deleteSDBuilder.prepare();
            speakerLectureDao.delete(pre);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch form used by the sync handler, which deletes speaker links for all given lecture IDs
     * in a single statement with an IN clause.
     */
    private void dismissSpeakers(List<Integer> lectureIds, Context context) {
        try {
            Dao<SpeakerLecture, Integer> speakerLectureDao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
            DeleteBuilder<SpeakerLecture, Integer> deleteSDBuilder = speakerLectureDao.deleteBuilder();

            Where<SpeakerLecture, Integer> where = deleteSDBuilder.where();
            where.in("lecture_id", lectureIds);
            deleteSDBuilder.setWhere(where);

            PreparedDelete<SpeakerLecture> pre = deleteSDBuilder.prepare();
            speakerLectureDao.delete(pre);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads sponsors linked to this lecture through SponsorLecture, the same way populateSpeakers
     * does, even though the local variable names still say speaker.
     */
    public void populateSponsors(DatabaseHelper db) throws SQLException {
        QueryBuilder<SponsorLecture, Integer> speakerLectureQb = db.getSponsorLectureDao().queryBuilder();
        speakerLectureQb.where().eq("lecture_id", getActivityID());

        QueryBuilder<Sponsor, Integer> speakerQb = db.getSponsorDao().queryBuilder();
        speakerQb.join(speakerLectureQb);
        PreparedQuery<Sponsor> preparedQuery = speakerQb.prepare();
        this.sponsors = db.getSponsorDao().query(preparedQuery);

        // Replaces each sponsor's category with the full row fetched by its ID, which costs one
        // extra query per sponsor.
        for (Sponsor sponsor : sponsors) {
            Category category = db.getCategoryDao().queryForId(sponsor.getCategory().getId());
            sponsor.setCategory(category);
        }
    }

    /**
     * Deletes every sponsor link for this lecture and leaves the Sponsor rows alone; failures are
     * only printed.
     */
    public void dismissSponsors(Context context) {
        try {
            Dao<SponsorLecture, Integer> dao = ContentHelper.getDbHelper(context).getSponsorLectureDao();
            DeleteBuilder<SponsorLecture, Integer> deleteSDBuilder = dao.deleteBuilder();

            Where<SponsorLecture, Integer> where = deleteSDBuilder.where();
            where.eq("lecture_id", getActivityID());
            deleteSDBuilder.setWhere(where);

            PreparedDelete<SponsorLecture> pre = deleteSDBuilder.prepare();
            dao.delete(pre);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or refreshes the single link between this lecture and a tag. An existing row with
     * the same tag_id and lecture_id is reused, so calling this twice does not add a duplicate
     * link.
     */
    private void bindTag(Tag tag, Context context) {
        try {
            Dao<LectureTag, Integer> lectureTagDao = ContentHelper.getDbHelper(context).getLectureTagDao();
            QueryBuilder<LectureTag, Integer> queryBuilder = lectureTagDao.queryBuilder();

            // Both conditions must hold; without the and(), ORMLite would reject the where clause
            // as having unjoined clauses.
            Where<LectureTag, Integer> where = queryBuilder.where();
            where.eq("tag_id", tag.getId());
            where.and();
            where.eq("lecture_id", getActivityID());
            queryBuilder.setWhere(where);

            PreparedQuery<LectureTag> preparedQuery = queryBuilder.prepare();

            List<LectureTag> lectureTags = lectureTagDao.query(preparedQuery);

            LectureTag lectureTag;

            // When several matching links exist only the first is reused and saved again; the
            // extra rows are left as they are.
            if (lectureTags != null) {
                if (lectureTags.size() > 0) {
                    lectureTag = lectureTags.get(0);
                } else {
                    lectureTag = new LectureTag(this, tag);
                }
            } else {
                lectureTag = new LectureTag(this, tag);
            }

            lectureTag.saveToBD(context);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes every lecture–tag link for the given lecture IDs in one statement, without touching
     * the Tag rows.
     */
    private void dismissTags(List<Integer> lectureIds, Context context) {
        try {
            Dao<LectureTag, Integer> lectureTagDao = ContentHelper.getDbHelper(context).getLectureTagDao();
            DeleteBuilder<LectureTag, Integer> deleteBuilder = lectureTagDao.deleteBuilder();

            Where<LectureTag, Integer> where = deleteBuilder.where();
            where.in("lecture_id", lectureIds);
            deleteBuilder.setWhere(where);

            PreparedDelete<LectureTag> pre = deleteBuilder.prepare();
            lectureTagDao.delete(pre);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to create a new activity in the given event. The name goes in the POST body
     * and the rest in the query string.
     */
    public static void create(final String tokenID, final String eventID, final String name, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", eventID);
        httpClientHelper.addParamForPost("name", name);
        // In this class newRequest gets 1 in the methods that add a POST parameter (create,
        // feedback, edit) and 0 in all the others. The response reaches the API's delegate
        // receiver, not this method.
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Requests this activity's details using the stored activityID, so that ID must be set before
     * calling.
     */
    public void get(String tokenID, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.get");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * The same request without a tokenID.
     */
    public void get(final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.get");
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends a person-bind request for this activity with the token and no personID. The variant
     * below adds an explicit personID.
     */
    public void bind(final String tokenID, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.person.bind");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Same as the bind above, but names the person through user.getPersonID(), so user must not be
     * null.
     */
    public void bind(final String tokenID, final Person user, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.person.bind");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        httpClientHelper.addParamForGet("personID", String.valueOf(user.getPersonID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends a person-dismiss request for this activity with the token and no personID; the
     * overload below adds one.
     */
    public void dismiss(String tokenID, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.person.dismiss");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Same as dismiss above, with the person given by user.getPersonID().
     */
    public void dismiss(final String tokenID, final Person user, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.person.dismiss");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        httpClientHelper.addParamForGet("personID", String.valueOf(user.getPersonID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Asks for the activity's people with selection set to "all".
     */
    public void presence(final String tokenID, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.person.find");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        httpClientHelper.addParamForGet("selection", "all");
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends a remove request for this activity only; the local row is not touched, and
     * deleteFromBD does that separately.
     */
    public void remove(final String tokenID, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.remove");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Shifts the activity by the given minutes. subsequent is sent as "1" or "0", so true gives
     * subsequent=1.
     */
    public void delay(final String tokenID, final int minutes, final boolean subsequent, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.delay");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        httpClientHelper.addParamForGet("minutes", String.valueOf(minutes));
        httpClientHelper.addParamForGet("subsequent", String.valueOf(subsequent ? 1 : 0));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends value as the rating through the generic person-operate action, with key fixed to
     * "rating".
     */
    public void feedback(final String tokenID, final String value, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.person.operate");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        httpClientHelper.addParamForGet("key", "rating");
        httpClientHelper.addParamForPost("value", value);
        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Sends one independent remove request per ID, so removing three IDs issues three requests in
     * array order.
     */
    public static void remove(final String tokenID, final String[] lecturesIDs, final DefAPI api) {
        for (String lecturaID : lecturesIDs) {
            HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
            httpClientHelper.addParamForGet("action", "activity.remove");
            httpClientHelper.addParamForGet("tokenID", tokenID);
            httpClientHelper.addParamForGet("activityID", lecturaID);
            api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
        }
    }

    /**
     * Sends one edit request per key. Each value is read from this object's field of that name at
     * call time, so set the fields before calling.
     */
    public void edit(final String tokenID, final String[] keys, final DefAPI api) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        for (String key : keys) {
            HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
            httpClientHelper.addParamForGet("action", "activity.edit");
            httpClientHelper.addParamForGet("tokenID", tokenID);
            httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
            httpClientHelper.addParamForGet("key", key);
            // The value is cast to String, so keys should name String fields.
            httpClientHelper.addParamForPost("value", (String) getValueOfField(key));
            api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
        }
    }

    /**
     * Asks the server for this activity's stream data.
     */
    public void stream(final String tokenID, final DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "activity.stream.get");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("activityID", String.valueOf(getActivityID()));
        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Inserts this lecture or overwrites the row with the same activityID. A failure is only
     * printed, so the caller cannot tell whether the save worked.
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper helper = ContentHelper.getDbHelper(activity);
        try {
            lectureDao = helper.getLectureDao();
            lectureDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row with this ID if one exists; a missing row does nothing.
     */
    public static void deleteFromBD(Activity activity, int ID) {
        DatabaseHelper helper = ContentHelper.getDbHelper(activity);
        try {
            lectureDao = helper.getLectureDao();
            Lecture lecture = lectureDao.queryForId(ID);
            if (lecture != null) lectureDao.delete(lecture);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every stored lecture whose eventID column equals the given value, in a single delete
     * over the fetched list.
     */
    public static void deleteAllFromBD(Activity activity, int eventID) {
        DatabaseHelper helper = ContentHelper.getDbHelper(activity);
        try {
            final List<Lecture> lectures;
            lectureDao = helper.getLectureDao();
            lectures = lectureDao.queryForEq("eventID", eventID);
            lectureDao.delete(lectures);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    /**
     * The stored name is passed as the fallback to getTranslated under the key "name"; description
     * works the same way below.
     */
    public String getName() {
        return getTranslated("name", name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getDescription() {
        return getTranslated("description", description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(String dateBegin) {
        this.dateBegin = dateBegin;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * dateBegin holds epoch seconds as text, and multiplying by 1000 gives milliseconds. Example:
     * "3600" gives 3,600,000 ms. Non-numeric or null text makes Long.parseLong throw.
     */
    public Calendar getDateBeginCal() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Timestamp(Long.parseLong(getDateBegin()) * 1000L));
        return c;
    }

    public Calendar getDateEndCal() {
        Calendar c = new GregorianCalendar();
        c.setTime(new Timestamp(Long.parseLong(getDateEnd()) * 1000L));
        return c;
    }

    /**
     * Same seconds-to-milliseconds conversion, returned as a boxed Long.
     */
    public Long getDateBeginTS() {
        return Long.parseLong(getDateBegin()) * 1000L;
    }

    public Long getDateEndTS() {
        return Long.parseLong(getDateEnd()) * 1000L;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getEntries() {
        return entries;
    }

    public void setEntries(int entries) {
        this.entries = entries;
    }

    public int getOversize() {
        return oversize;
    }

    public void setOversize(int oversize) {
        this.oversize = oversize;
    }

    public String getGeneral() {
        return general;
    }

    public void setGeneral(String general) {
        this.general = general;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getPriori() {
        return priori;
    }

    public void setPriori(String priori) {
        this.priori = priori;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public Event getHolder() {
        return holder;
    }

    public void setHolder(Event holder) {
        this.holder = holder;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public List<Speaker> getSpeakers() {
        return speakers;
    }

    public void setSpeakers(List<Speaker> speakers) {
        this.speakers = speakers;
    }


    public boolean isHasFeedback() {
        return hasFeedback;
    }

    public void setHasFeedback(boolean hasFeedback) {
        this.hasFeedback = hasFeedback;
    }

    public boolean isHasMaterial() {
        return hasMaterial;
    }

    public void setHasMaterial(boolean hasMaterial) {
        this.hasMaterial = hasMaterial;
    }

    public boolean isHasQuiz() {
        return hasQuiz;
    }

    public void setHasQuiz(boolean hasQuiz) {
        this.hasQuiz = hasQuiz;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public int getPlaceID() {
        return placeID;
    }

    public void setPlaceID(int placeID) {
        this.placeID = placeID;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public boolean isMayEnroll() {
        return mayEnroll;
    }

    public void setMayEnroll(boolean mayEnroll) {
        this.mayEnroll = mayEnroll;
    }

    public boolean isLockOperations() {
        return lockOperations;
    }

    public void setLockOperations(boolean lockOperations) {
        this.lockOperations = lockOperations;
    }

    /**
     * Maps each placeID to its placeName, leaving out rows whose placeName is empty. A NULL
     * placeName is also left out, because comparing NULL with <> is not true in SQL.
     */
    public static SparseArray<String> getPlaces(Context context) {
        SparseArray<String> places = new SparseArray<>();
        try {
            DatabaseHelper databaseHelper = ContentHelper.getDbHelper(context);
            Dao<Lecture, Integer> lectureDao = databaseHelper.getLectureDao();
            // DISTINCT covers the pair, so an ID stored with two names gives two rows, and the
            // later put wins for that ID.
            String query = "SELECT DISTINCT placeID, placeName FROM lecture WHERE placeName <> ''";
            GenericRawResults<String[]> results = lectureDao.queryRaw(query);
            for (String[] result : results) {
                String placeID = result[0];
                String placeName = result[1];
                places.put(Integer.parseInt(placeID), placeName);
            }
        } catch (Exception e) {
            // Every exception, including a non-numeric placeID, ends the loop here, and the map
            // keeps whatever was added before it.
            e.printStackTrace();
        }
        return places;
    }

    /**
     * The same filter as getPlaces, returning unique place names in database order without their
     * IDs.
     */
    public static List<String> getPlacesList(Context context) {
        List<String> places = new ArrayList<>();
        try {
            DatabaseHelper databaseHelper = ContentHelper.getDbHelper(context);
            Dao<Lecture, Integer> lectureDao = databaseHelper.getLectureDao();
            String query = "SELECT DISTINCT placeName FROM lecture WHERE placeName <> ''";
            GenericRawResults<String[]> results = lectureDao.queryRaw(query);
            for (String[] result : results) {
                String placeName = result[0];
                places.add(placeName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return places;
    }

    /**
     * Case-insensitive-style match whose exact rule comes from normalize: the normalized search is
     * looked for in the translated name, then the description, then each tag name. The first hit
     * returns true.
     */
    public boolean isSimilar(String search) {
        search = normalize(search);
        if (normalize(getName()).contains(search) ||
                normalize(getDescription()).contains(search)) {
            return true;
        }
        return isSimilarTag(search);
    }

    /**
     * Expects search to be normalized already and normalizes each tag name before comparing.
     */
    private boolean isSimilarTag(String search) {
        for (Tag tag : getTags()) {
            String tagName = normalize(tag.getName());
            if (tagName.contains(search)) return true;
        }
        return false;
    }

    /**
     * Loads this lecture's tags sorted by name in ascending order and caches them in the tags
     * field.
     */
    public List<Tag> getTags() {
        if (tags != null && tags.size() > 0) return tags;
        try {
            // A subquery selects tag_id from the link table for this lecture, and the outer query
            // keeps tags whose id is in that set.
            DatabaseHelper db = ContentHelper.getDbHelper(activity);
            QueryBuilder<LectureTag, Integer> lectureTagQb = db.getLectureTagDao().queryBuilder();
            lectureTagQb.selectColumns("tag_id");

            Where<LectureTag, Integer> lectureTagWhere = lectureTagQb.where();
            lectureTagWhere.eq("lecture_id", getActivityID());
            lectureTagQb.setWhere(lectureTagWhere);
            QueryBuilder<Tag, Integer> tagQb = db.getTagDao().queryBuilder();

            Where<Tag, Integer> where = tagQb.where();
            where.in("id", lectureTagQb);
            tagQb.setWhere(where);
            // Sorting in the database keeps the cached list ordered for callers.
            tagQb.orderBy("name", true);

            PreparedQuery<Tag> preparedQuery = tagQb.prepare();
            tags = db.getTagDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tags;
    }

    /**
     * Returns tags that are linked to at least one lecture and belong to the given event. The link
     * subquery has no lecture filter, so any lecture's link counts. An empty list is returned on
     * SQL errors.
     */
    public static List<Tag> getTags(Event event, Context context) {
        try {
            DatabaseHelper db = ContentHelper.getDbHelper(context);
            QueryBuilder<LectureTag, Integer> lectureTagQb = db.getLectureTagDao().queryBuilder();
            // Only tag_id is selected, because a subquery used with IN must return a single
            // column.
            lectureTagQb.selectColumns("tag_id");

            QueryBuilder<Tag, Integer> tagQb = db.getTagDao().queryBuilder();

            Where<Tag, Integer> where = tagQb.where();
            where.in("id", lectureTagQb);
            where.and();
            where.eq("eventID", event.getEventID());
            tagQb.setWhere(where);

            PreparedQuery<Tag> preparedQuery = tagQb.prepare();
            return db.getTagDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * True if any given tag's ID equals one of this lecture's tag IDs. The nested loop compares
     * every pair, so it does n×m checks, and this lecture's tags load from the database on first
     * use.
     */
    public boolean hasAnyOfTags(List<Tag> tags) {
        List<Tag> myTags = getTags();
        for (Tag tag : tags) {
            for (Tag myTag : myTags) {
                if (tag.getId() == myTag.getId()) return true;
            }
        }
        return false;
    }

    public List<Sponsor> getSponsors() {
        return sponsors;
    }

    public void setSponsors(List<Sponsor> sponsors) {
        this.sponsors = sponsors;
    }

    /**
     * Returns dateBegin in epoch seconds, unlike getDateBeginTS, which returns milliseconds.
     */
    @Override
    public long getDate() {
        return Long.parseLong(dateBegin);
    }

    /**
     * Null-safe approval check: only "1" counts as approved.
     */
    public boolean isApproved() {
        return (approved != null) && approved.equals("1");

    }

    /**
     * Equality uses activityID alone, so two copies of a lecture with different field values are
     * still equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Lecture)) return false;
        Lecture lecture = (Lecture) o;
        return this.activityID == lecture.activityID;
    }

    /**
     * Returns activityID directly, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return activityID;
    }

}
