/*
 * Event lodging room, parsed from a Gson JsonObject and persisted with ORMLite. The occupants are
 * kept as a raw JSON array string in the people column. Person objects are built from that string
 * on demand, and each carries its room confirmation flag. saveToBD writes the lodging and then any
 * built people.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Lodging extends AbstractModel {
    public static final String ID_FIELD_NAME = "lodgingID";
    public static final String EVENT_ID_FIELD_NAME = "eventID";

    /**
     * Marked id = true, so createOrUpdate treats a second lodging with the same id as an update of
     * that row.
     */
    @DatabaseField(id = true) private int lodgingID;
    @DatabaseField private int eventID;
    @DatabaseField private String name;
    @DatabaseField private String description;
    @DatabaseField private int capacity;
    @DatabaseField private boolean enrolled;
    @DatabaseField private int subscriptions;
    /**
     * Raw JSON array text of the occupants. It is persisted, unlike peopleList, which is derived
     * from it.
     */
    @DatabaseField private String people;
    private List<Person> peopleList;

    /**
     * No-argument constructor used by ORMLite; objects built this way start with a null
     * peopleList.
     */
    public Lodging(){
    }

    public Lodging(JsonObject jsonObject){
        // Non-numeric lodgingID, eventID or capacity makes parseInt throw, so construction fails.
        // Only subscriptions falls back, to 0.
        lodgingID = Integer.parseInt(getWithEH(jsonObject, "lodgingID"));
        eventID = Integer.parseInt(getWithEH(jsonObject, "eventID"));
        name = getWithEH(jsonObject, "name");
        description = getWithEH(jsonObject, "description");
        capacity = Integer.parseInt(getWithEH(jsonObject, "capacity"));
        // True only for the exact string "1".
        enrolled = getWithEH(jsonObject, "enrolled").equals("1");
        try {
            subscriptions = Integer.parseInt(getWithEH(jsonObject, "subscriptions"));
        } catch (Exception e) {
            subscriptions = 0;
        }
        // The people member must be a JSON array; a missing key makes toString fail on null.
        people = jsonObject.getAsJsonArray("people").toString();
        populatePeopleList();
    }

    public int getLodgingID() {
        return lodgingID;
    }

    public void setLodgingID(int lodgingID) {
        this.lodgingID = lodgingID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    public int getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(int subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getPeople() {
        return people;
    }

    public void setPeople(String people) {
        this.people = people;
    }

    private void populatePeopleList(){
        peopleList = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();
        // Each entry becomes a Person, and its "confirmed" integer must equal 1 for the room to
        // count as confirmed.
        JsonArray peopleArray = jsonParser.parse(people).getAsJsonArray();
        for(int i = 0; i < peopleArray.size(); i++){
            Person p = new Person(peopleArray.get(i).getAsJsonObject());
            p.setLodgingRoomConfirmed(peopleArray.get(i).getAsJsonObject().get("confirmed").getAsInt() == 1);
            peopleList.add(p);
        }
    }

    public List<Person> getPeopleList() {
        // peopleList has no DatabaseField, so a lodging read from the DB rebuilds it from people
        // on first call.
        if(peopleList == null) populatePeopleList();
        return peopleList;
    }

    /**
     * Reparses the string on every call without caching. Every entry must have an "image" member.
     */
    public List<String> getPeopleImages(){
        JsonParser jsonParser = new JsonParser();
        JsonArray peopleArray = jsonParser.parse(people).getAsJsonArray();
        List<String> images =  new ArrayList<>();
        for(int i = 0; i < peopleArray.size(); i++){
            String image = peopleArray.get(i).getAsJsonObject().get("image").getAsString();
            images.add(image);
        }
        return images;
    }

    public void saveToBD(Context c) {
        DatabaseHelper dbh = ContentHelper.getDbHelper(c);
        try {
            dbh.getLodgingDao().createOrUpdate(this);
            // People are saved only if peopleList was built, either by the JSON constructor or by
            // getPeopleList.
            if (peopleList != null) {
                for (Person p : peopleList) {
                    p.saveToBD(c);
                }
            }
        } catch (SQLException e){
            e.printStackTrace();
        }
    }
}
