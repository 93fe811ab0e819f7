/*
 * Link row joining one Person to one Tag, with an ORMLite-generated key; saveToBD upserts it and
 * only prints a failing SQLException.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonTag {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String TAG_ID_FIELD_NAME = "tag_id";
    @DatabaseField(generatedId = true) private int id;
    @DatabaseField(foreign = true) private Person person;
    @DatabaseField(foreign = true) private Tag tag;

    public PersonTag() {
    }

    public PersonTag(Person person, Tag tag) {
        this.person = person;
        this.tag = tag;
    }

    public void saveToBD(Context context) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

        try {
            // Each new instance inserts its own row, so saving two instances for the same person
            // and tag leaves two rows.
            dbHelper.getPersonTagDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
