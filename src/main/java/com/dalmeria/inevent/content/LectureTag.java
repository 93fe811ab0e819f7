/*
 * Join row for an ORMLite many-to-many link between Lecture and Tag. The foreign fields store only
 * the related ids, and saveToBD writes the row through its DAO, printing SQL errors.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class LectureTag {
    /**
     * These match ORMLite's default foreign column names (the field name plus "_id"), so queries
     * can filter on them.
     */
    public static final String LECTURE_ID_FIELD_NAME = "lecture_id";
    public static final String TAG_ID_FIELD_NAME = "tag_id";

    @DatabaseField(generatedId = true) private int id;
    @DatabaseField(foreign = true) private Lecture lecture;
    @DatabaseField(foreign = true) private Tag tag;

    /**
     * No-argument constructor needed by ORMLite to instantiate rows it reads.
     */
    public LectureTag() {
    }
    public LectureTag(Lecture l, Tag t) {
        lecture = l;
        tag = t;
    }


    public void saveToBD(Context c) {
        DatabaseHelper dbh = ContentHelper.getDbHelper(c);
        try {
            dbh.getLectureTagDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }
}
