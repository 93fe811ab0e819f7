/*
 * Holds one meeting in an event: its time span in seconds, spot, capacity, host person and a guest
 * list. An instance is built from a server reply in either JSON form, stored and read back through
 * ORMLite, and sorted by its start time. The guest list is kept as JSON text in a column, and a
 * parsed JSONArray is cached beside it. Per-person lookups of status and check-in are cached on
 * top of that parsed array. setGuests clears all of these caches, so guest data should go through
 * setGuests or addGuest. The remaining methods build meeting.* requests on the same pattern:
 * action and tokenID in the query, then api.newRequest.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meeting extends SortableModel {
    /**
     * The primary key is taken as received, so createOrUpdate replaces the row with the same
     * meetingID.
     */
    @DatabaseField(id = true, generatedId = false)
    private int meetingID;

    @DatabaseField
    private int eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String name;
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;
    @DatabaseField
    private String spot;
    @DatabaseField
    private int capacity;
    @DatabaseField
    private boolean maySubscribe;

    /**
     * The guest list is stored as the text of a JSON array. getGuests parses it on demand.
     */
    @DatabaseField
    private String guests;

    /**
     * ORMLite stores only the person's id in this column, and foreignAutoRefresh loads the full
     * Person when the meeting is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;

    /**
     * Not a column. getGuests fills it on first use and setGuests resets it to null.
     */
    private JSONArray guestsJSONArray = null;

    /**
     * -100 marks "not yet computed". Once another value is stored, it is returned on later calls
     * for the same person without looking at the guests again.
     */
    private int statusC = -100;
    /**
     * Uses the same -100 sentinel as statusC, but holds the check-in result.
     */
    private int checkInC = -100;
    /**
     * The personID that statusC was computed for. getStatus reuses statusC only when the asked
     * person's id matches this one.
     */
    private int statusPersonC;
    /**
     * The personID that checkInC was computed for. getCheckIn compares against it in the same way.
     */
    private int checkInPersonC;

    public final static String ID_FIELD_NAME = "meetingID";

    public Meeting() {

    }

    /**
     * Numeric fields go through Integer.parseInt and Long.parseLong, so a non-numeric value throws
     * NumberFormatException to the caller. maySubscribe is true only for the value 1, so "0" or
     * "2" both give false.
     */
    public Meeting(JSONObject object, Context mContext) {
        meetingID = Integer.parseInt(getWithEH(object, "meetingID"));
        eventID = Integer.parseInt(getWithEH(object, "eventID"));
        personID = Integer.parseInt(getWithEH(object, "personID"));
        name = getWithEH(object, "name");
        dateBegin = Long.parseLong(getWithEH(object, "dateBegin"));
        dateEnd = Long.parseLong(getWithEH(object, "dateEnd"));
        spot = getWithEH(object, "spot");
        capacity = Integer.parseInt(getWithEH(object, "capacity"));
        maySubscribe = (Integer.parseInt(getWithEH(object, "maySubscribe")) == 1);

        // A missing or non-array "guests" value is stored as "[]", so getGuests later yields an
        // empty array instead of failing.
        try {
            guests = object.getJSONArray("guests").toString();
        } catch(JSONException e) {
            guests = "[]";
        }

        int personID = Integer.parseInt(getWithEH(object, "personID"));
        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(mContext);
        try {
            person = databaseHelper.getPersonDao().queryForId(personID);
        } catch (SQLException e) {
            // person stays unset
        }
    }

    /**
     * Parses the same fields as the org.json constructor. Only the guests handling differs.
     */
    public Meeting(JsonObject object, Context mContext) {
        meetingID = Integer.parseInt(getWithEH(object, "meetingID"));
        eventID = Integer.parseInt(getWithEH(object, "eventID"));
        personID = Integer.parseInt(getWithEH(object, "personID"));
        name = getWithEH(object, "name");
        dateBegin = Long.parseLong(getWithEH(object, "dateBegin"));
        dateEnd = Long.parseLong(getWithEH(object, "dateEnd"));
        spot = getWithEH(object, "spot");
        capacity = Integer.parseInt(getWithEH(object, "capacity"));
        maySubscribe = (Integer.parseInt(getWithEH(object, "maySubscribe")) == 1);

        // This requires a "guests" array: a missing key makes get return null and throw
        // NullPointerException here, and a non-array value throws IllegalStateException.
        guests = object.get("guests").getAsJsonArray().toString();

        int personID = Integer.parseInt(getWithEH(object, "personID"));
        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(mContext);
        try {
            person = databaseHelper.getPersonDao().queryForId(personID);
        } catch (SQLException e) {
            // person stays unset
        }
    }

    /**
     * Writes the whole row, including the current guests text, keyed by meetingID. A SQLException
     * is printed and swallowed.
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(activity);

        try {
            databaseHelper.getMeetingDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a single meeting by id. This method returns nothing, so the reply is left to the
     * api call.
     */
    public static void get(String tokenID, int meetingID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.get");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("meetingID", String.valueOf(meetingID));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Both event and person must be non-null, because their ids are read for the query.
     */
    public static void find(String tokenID, Event event, Person person, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.find");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        httpClientHelper.addParamForGet("personID", String.valueOf(person.getPersonID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Times are sent as whole seconds. getTimeInMillis()/1000 drops the millisecond remainder, so
     * 1,500,000,500 ms is sent as "1500000".
     */
    public static void create(String tokenID, Event event, Calendar dateBegin, Calendar dateEnd, String spot, int capacity, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        httpClientHelper.addParamForPost("dateBegin", String.valueOf(dateBegin.getTimeInMillis() / 1000));
        httpClientHelper.addParamForPost("dateEnd", String.valueOf(dateEnd.getTimeInMillis() / 1000));
        httpClientHelper.addParamForPost("spot", spot);
        httpClientHelper.addParamForPost("capacity", String.valueOf(capacity));

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Same as the overload above, plus the given person's id as a query parameter.
     */
    public static void create(String tokenID, Event event, Calendar dateBegin, Calendar dateEnd, String spot, int capacity, Person person, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.create");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("eventID", String.valueOf(event.getEventID()));
        httpClientHelper.addParamForGet("personID", String.valueOf(person.getPersonID()));
        httpClientHelper.addParamForPost("dateBegin", String.valueOf(dateBegin.getTimeInMillis() / 1000));
        httpClientHelper.addParamForPost("dateEnd", String.valueOf(dateEnd.getTimeInMillis() / 1000));
        httpClientHelper.addParamForPost("spot", spot);
        httpClientHelper.addParamForPost("capacity", String.valueOf(capacity));

        api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
    }

    /**
     * Sends only meetingID. The overload below also names a personID.
     */
    public void bind(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.person.bind");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    public void bind(String tokenID, int personID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.person.bind");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("personID", String.valueOf(personID));
        httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    public void remove(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.remove");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Identifies the meeting by getMeetingID(). No person id is sent.
     */
    public void dismiss(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.person.dismiss");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends only meetingID. The overload below adds an explicit personID.
     */
    public void checkIn(String tokenID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.person.checkIn");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    public void checkIn(String tokenID, int personID, DefAPI api) {
        HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
        httpClientHelper.addParamForGet("action", "meeting.person.checkIn");
        httpClientHelper.addParamForGet("tokenID", tokenID);
        httpClientHelper.addParamForGet("personID", String.valueOf(personID));
        httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));

        api.newRequest(httpClientHelper, 0, api.getDelegateReceiver());
    }

    /**
     * Sends one meeting.edit request per name in fields, using that name as "key" and the field's
     * current value as "value". An empty array sends nothing.
     */
    public void edit(Person person, String[] fields, DefAPI api) {
        for(String f : fields) {
            HttpClientHelper httpClientHelper = new HttpClientHelper(DefAPI.HOST);
            httpClientHelper.addParamForGet("action", "meeting.edit");
            httpClientHelper.addParamForGet("tokenID", person.getTokenID());
            httpClientHelper.addParamForGet("meetingID", String.valueOf(getMeetingID()));
            httpClientHelper.addParamForGet("key", f);
            try {
                // A String value is cast directly. Any other value makes the cast throw
                // ClassCastException and is sent through String.valueOf instead; for example, an
                // Integer capacity of 30 becomes "30".
                try {
                    httpClientHelper.addParamForPost("value", (String) getValueOfField(f));
                } catch(ClassCastException e) {
                    httpClientHelper.addParamForPost("value", String.valueOf(getValueOfField(f)));
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            api.newRequest(httpClientHelper, 1, api.getDelegateReceiver());
        }
    }

    /**
     * Because && binds tighter than ||, this reads as spot match OR (person non-null AND person
     * similar in the current event) OR label match. The query itself is not passed through
     * normalize here. If the query occurs in the localized text_meeting_with label, every meeting
     * matches.
     */
    public boolean isSimilar(String query, Context context) {
        return (normalize(getSpot()).contains(query) || getPerson() != null && getPerson().isSimilar(query, GlobalContents.getGlobalContents(context).getCurrentEvent()) || normalize(context.getString(R.string.text_meeting_with)).contains(query));
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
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

    public long getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(long dateBegin) {
        this.dateBegin = dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * When no Person was loaded, this creates one from the meeting's personID and the meeting's
     * own name and keeps it in the field, so later calls return that same object.
     */
    public Person getPerson() {
        if(person == null) {
            person = new Person();
            person.setPersonID(personID);
            person.setName(name);
        }

        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public boolean isMaySubscribe() {
        return maySubscribe;
    }

    public void setMaySubscribe(boolean maySubscribe) {
        this.maySubscribe = maySubscribe;
    }

    /**
     * dateBegin holds seconds, so it is multiplied by 1000 to get milliseconds; for example,
     * 1500000 becomes 1,500,000,000 ms. Each call returns a new calendar.
     */
    public Calendar getDateBeginCal() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Timestamp(getDateBegin() * 1000L));
        return calendar;
    }

    public Calendar getDateEndCal() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Timestamp(getDateEnd() * 1000L));
        return calendar;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    /**
     * Returns the same cached instance on every call. Calling put on it does not change the guests
     * text, so saveToBD will not store that change.
     */
    public JSONArray getGuests() {
        if(guestsJSONArray != null) {
            return guestsJSONArray;
        }

        try {
            guestsJSONArray = new JSONArray(guests);
        } catch (JSONException e) {
            // Malformed text yields an empty array, and that empty array is cached. The guests
            // text itself is left as it was.
            e.printStackTrace();
            guestsJSONArray = new JSONArray();
        }

        return guestsJSONArray;
    }

    /**
     * Clears the parsed array and both result caches, so the next getGuests, getStatus and
     * getCheckIn all work from the new text. This method does not save to the database.
     */
    public void setGuests(JSONArray newGuests) {
        guests = newGuests.toString();
        guestsJSONArray = null;
        statusC = -100;
        checkInC = -100;
    }

    /**
     * Reparses from the guests text instead of using the cached array, appends the guest, writes
     * the text back and saves the whole meeting. On a JSONException, guests is unchanged and
     * nothing is saved.
     */
    public void addGuest(JSONObject guest, Activity activity) {
        try {
            guestsJSONArray = new JSONArray(guests);
            guestsJSONArray.put(guest);
            guests = guestsJSONArray.toString();

            saveToBD(activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache is used only when statusC is not -100 and the person matches. Otherwise the method
     * scans the guests and returns the "status" of the first entry with that personID. A bad entry
     * sets -1 and the scan goes on, so a later match replaces it. Example: with guests
     * [{"personID":5,"status":2}], person 5 gives 2, which is cached. Person 7 then gives -100, so
     * the next call scans again, even for person 5.
     */
    public int getStatus(Person person) {
        if(statusC != -100 && statusPersonC == person.getPersonID()) {
            return statusC;
        }
        statusC = -100;
        statusPersonC = person.getPersonID();

        JSONArray guests = getGuests();
        for(int i = 0; i < guests.length(); i++) {
            try {
                if(guests.getJSONObject(i).getInt("personID") == person.getPersonID()) {
                    statusC = guests.getJSONObject(i).getInt("status");
                    return statusC;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                statusC = -1;
            }
        }

        return statusC;
    }

    /**
     * Works like getStatus but reads "checkIn", and a bad entry sets 0 instead of -1.
     */
    public int getCheckIn(Person person) {
        if(checkInC != -100 && checkInPersonC == person.getPersonID()) {
            return checkInC;
        }
        checkInC = -100;
        checkInPersonC = person.getPersonID();

        JSONArray guests = getGuests();
        for(int i = 0; i < guests.length(); i++) {
            try {
                if(guests.getJSONObject(i).getInt("personID") == person.getPersonID()) {
                    checkInC = guests.getJSONObject(i).getInt("checkIn");
                    return checkInC;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                checkInC = 0;
            }
        }

        return checkInC;
    }

    /**
     * Gives dateBegin as the meeting's date, so meetings sort by their start time.
     */
    @Override
    public long getDate() {
        return dateBegin;
    }
}
