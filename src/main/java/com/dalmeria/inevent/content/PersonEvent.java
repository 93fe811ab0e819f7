/*
 * Link row joining one Person to one Event, with a flag for whether the person was present.
 * ORMLite assigns its integer key on insert and stores the two foreign objects by their ids.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonEvent {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String EVENT_ID_FIELD_NAME = "event_id";
    @DatabaseField(generatedId = true) private int id;
    @DatabaseField(foreign = true) private Person person;
    @DatabaseField(foreign = true) private Event event;
    @DatabaseField private boolean present;

    public PersonEvent() {
    }

    public PersonEvent(Person person, Event event) {
        this.person = person;
        this.event = event;
    }

    public void saveToBD(Context context) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

        try {
            // Saving a fresh instance inserts a row and lets the database assign id; saving the
            // same instance again updates that row. Errors are printed and dropped.
            dbHelper.getPersonEventDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
