package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class Person extends AbstractModel {
    public static final String ID_FIELD_NAME = "personID";

    @DatabaseField(generatedId = false, id = true)
    private int personID;

    public Person() {
    }

    public Person(JsonObject object) {
        personID = parseInt(getWithEH(object, ID_FIELD_NAME), 0);
    }

    public Person(JSONObject object) {
        personID = parseInt(getWithEH(object, ID_FIELD_NAME), 0);
    }
}
