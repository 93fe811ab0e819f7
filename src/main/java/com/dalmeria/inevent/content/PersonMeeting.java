/*
 * Represents one person's link to a meeting, holding a status and references to the Meeting and
 * Person rows it joins. When built from JSON, it resolves those references by looking the ids up
 * in the local database, so the meeting and person must already be stored for the links to be
 * filled. When the row is read back, foreignAutoRefresh makes ORMLite load both linked objects as
 * well.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class PersonMeeting extends AbstractModel {
    public static final String ID_FIELD_NAME = "personMeetingID";

    @DatabaseField(generatedId = false, id = true)  private int personMeetingID;
    @DatabaseField(foreign = true, foreignAutoRefresh = true) private Meeting meeting;
    @DatabaseField(foreign = true, foreignAutoRefresh = true) private Person guest;
    @DatabaseField private int status;


    public PersonMeeting() {
    }

    public PersonMeeting(JSONObject response, Context context) {
        // second argument is the fallback value, not a radix
        this.personMeetingID = parseInt(getWithEH(response, "meetingPersonID"), -1);
        this.status = parseInt(getWithEH(response, "status"), 0);
        
        int meetingID = parseInt(getWithEH(response, "meetingID"), -1);
        int guestID = parseInt(getWithEH(response, "personID"), -1);

        try {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
            Dao<Meeting, Integer> meetingDao = dbHelper.getMeetingDao();
            Dao<Person, Integer> guestDao = dbHelper.getPersonDao();
            // queryForId returns null when no row has the id, leaving that link empty; a swallowed
            // SQLException likewise leaves any link not yet set as null.
            this.meeting = meetingDao.queryForId(meetingID);
            this.guest = guestDao.queryForId(guestID);
        } catch (SQLException e) { }
    }

    public int getPersonMeetingID() {
        return personMeetingID;
    }

    public void setPersonMeetingID(int personMeetingID) {
        this.personMeetingID = personMeetingID;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public Person getGuest() {
        return guest;
    }

    public void setGuest(Person guest) {
        this.guest = guest;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
