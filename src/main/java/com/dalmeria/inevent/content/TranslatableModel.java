/*
 * Adds to sortable models a persisted column holding the raw JSON text of an input object's
 * translations field. The value is read from either a Gson or an org.json object and is left null
 * when the field is absent.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

abstract class TranslatableModel extends SortableModel {

    TranslatableModel() {
        super();
    }

    @DatabaseField
    private String translationsJson = null;

    TranslatableModel(JsonObject json) {
        try {
            if (json.has("translations")) {
                // toString re-serializes the Gson element, so the column stores JSON text rather
                // than a parsed value.
                translationsJson = json.get("translations").toString();
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    TranslatableModel(JSONObject json) {
        try {
            if (json.has("translations")) {
                translationsJson = json.get("translations").toString();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String getTranslationsJson() {
        return translationsJson;
    }

    void setTranslationsJson(String translationsJson) {
        this.translationsJson = translationsJson;
    }

}
