/*
 * Join row linking one Speaker to one Lecture, keyed by a generated id, with the lecture and
 * speaker stored as foreign fields in the lecture_id and speaker_id columns that
 * Speaker.bindLecture queries on. saveToBD writes the row through the SpeakerLecture DAO with
 * createOrUpdate and prints any SQLException.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Speaker to lecture link
 */
public class SpeakerLecture {
    /** Constants */
    public static final String LECTURE_ID_FIELD_NAME = "lecture_id";
    public static final String SPEAKER_ID_FIELD_NAME = "speaker_id";
    /** Database Fields */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true)
    private Lecture lecture;
    @DatabaseField(foreign = true)
    private Speaker speaker;

    /**
     * No-argument constructor that ORMLite uses to build rows read from the database.
     */
    public SpeakerLecture() {
        super();
    }

    public SpeakerLecture(Speaker speaker, Lecture lecture) {
        this.speaker = speaker;
        this.lecture = lecture;
    }

    public void saveToBD(Activity activity) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
        try {
            Dao<SpeakerLecture, Integer> dao = dbHelper.getSpeakerLectureDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
