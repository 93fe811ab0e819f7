/*
 * Base for content models: lenient JSON field reads, number parsing with fallbacks, text folding
 * for search, device-language translation lookup, and access to one private SharedPreferences file
 * named after this package. Subclass JSON constructors build on getWithEH and parseInt/parseLong,
 * while prepareLoad and prepareInsert read and write that file. The only instance state is the
 * activity cached by prepareInsert.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractModel {

    protected Activity activity = null;

    /**
     * Decomposes accents (NFD), then drops every non-ASCII char, so "Ação" becomes "acao". On any
     * exception, including null input, the argument comes back unchanged.
     */
    public static String getAsAscii(String s){
        try {
            s = Normalizer
                    .normalize(s, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "")
                    .toLowerCase();
        }catch (Exception e){}
        return s;
    }

    protected static SharedPreferences prepareGenericLoad(Activity activity) throws NullPointerException {
        return activity.getSharedPreferences(
                AbstractModel.class.getPackage().getName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The key is "." + class name + "." + id, e.g. ".com.dalmeria.inevent.content.Badge.5".
     * Returns null when the key is absent.
     */
    protected static String prepareLoad(int id, Activity activity, Class<?> clazz) throws NullPointerException {
        return activity.getSharedPreferences(
                AbstractModel.class.getPackage().getName(),
                Context.MODE_PRIVATE).getString("."+clazz.getName()+"."+id, null);
    }

    /**
     * Caches only the first activity seen. The returned editor must still be applied or committed.
     */
    protected SharedPreferences.Editor prepareInsert(Activity activity) throws NullPointerException {
        if(this.activity == null) this.activity = activity;
        return activity.getSharedPreferences(
                AbstractModel.class.getPackage().getName(),
                Context.MODE_PRIVATE).edit();
    }

    /**
     * A missing key gives "" instead of throwing; other values come back via toString.
     */
    protected
    String getWithEH(JSONObject json, String key) {
        try {
            return json.get(key).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Missing keys and non-primitive values make getAsString throw, and both yield "".
     */
    protected static
    String getWithEH(JsonObject json, String key) {
        try {
            return json.get(key).getAsString();
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Finds only fields declared on the runtime class, not inherited ones.
     */
    protected Object getValueOfField(String name) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
        Field field = this.getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object obj = field.get(this);
        field.setAccessible(false);
        return obj;
    }

    /**
     * Removes only combining marks and keeps other non-ASCII letters. Exceptions, such as on null,
     * propagate.
     */
    protected String normalize(String s) {
        s = Normalizer
                .normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        return s;
    }

    /**
     * Null, empty or non-numeric input returns def, e.g. parseInt("", 0) is 0.
     */
    @SuppressWarnings("WeakerAccess")
    public static
    int parseInt(String i, int def) {
        int value;

        try {
            value = Integer.parseInt(i);
        } catch(NumberFormatException e) {
            value = def;
        }

        return value;
    }

    @SuppressWarnings("WeakerAccess")
    long parseLong(String i, long def) {
        long value;

        try {
            value = Long.parseLong(i);
        } catch(NumberFormatException e) {
            value = def;
        }

        return value;
    }

    /**
     * Scans [{"lang","columns":[{"column","text"}]}] for the device's default language, and the
     * first matching column's text wins. Any malformed element ends the search with def. E.g.
     * locale "en", column "name" and [{"lang":"en","columns":[{"column":"name","text":"Hall"}]}]
     * give "Hall".
     */
    public static
    String getTranslatedObject(JsonArray array, String column, String def) {
        try {
            String lang = Locale.getDefault().getLanguage();

            for (JsonElement str : array) {
                JsonObject obj = (JsonObject) str;
                String glang = obj.get("lang").getAsString();

                if(glang.equals(lang)) {
                    JsonArray columns =  (JsonArray) obj.get("columns");

                    for(JsonElement e : columns) {
                        JsonObject o = (JsonObject) e;

                        if(o.get("column").getAsString().equals(column)) {
                            return o.get("text").getAsString();
                        }
                    }
                }
            }
        } catch(Exception e) {
            return def;
        }

        return def;
    }

    /**
     * Falls back to def unless this is a TranslatableModel with non-empty JSON whose root is an
     * array.
     */
    @SuppressWarnings("SameParameterValue")
    String getTranslated(String column, String def) {
        if(this instanceof TranslatableModel) {
            String str = ((TranslatableModel) this).getTranslationsJson();

            if(str == null) return def;
            if(str.isEmpty()) return def;

            try {
                JsonParser parser = new JsonParser();
                JsonElement tree = parser.parse(str);

                JsonArray array = (JsonArray) tree;
                return getTranslatedObject(array, column, def);
            } catch(Exception e) {
                return def;
            }
        } else {
            return def;
        }
    }

}
