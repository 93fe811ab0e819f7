/*
 * Join row linking one Speaker to one Event, keyed by a generated id, with the event and speaker
 * stored as foreign fields in the event_id and speaker_id columns that Speaker.bindEvent queries
 * on. saveToBD writes the row through the SpeakerEvent DAO with createOrUpdate and prints any
 * SQLException.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Speaker to event link
 */
public class SpeakerEvent {
    /** Constants */
    public static final String EVENT_ID_FIELD_NAME = "event_id";
    public static final String SPEAKER_ID_FIELD_NAME = "speaker_id";
    /** Database Fields */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true)
    private Event event;
    @DatabaseField(foreign = true)
    private Speaker speaker;

    /**
     * No-argument constructor that ORMLite uses to build rows read from the database.
     */
    public SpeakerEvent() {
        super();
    }

    public SpeakerEvent(Speaker speaker, Event event) {
        this.speaker = speaker;
        this.event = event;
    }

    public void saveToBD(Activity activity) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
        try {
            Dao<SpeakerEvent, Integer> dao = dbHelper.getSpeakerEventDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
