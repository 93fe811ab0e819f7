/*
 * Sponsor model stored with ORMLite and built from either an org.json JSONObject or a Gson
 * JsonObject. The tags array is kept as JSON text in a column. getTagList parses that text into
 * Tag objects once and caches them in tagList, which has no DatabaseField annotation and so is not
 * stored. The category is a nullable foreign field that neither constructor sets. equals and
 * hashCode key on sponsorID and eventID.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sponsor model
 */
public class Sponsor extends TranslatableModel {
    /** Constants */
    public static final String ID_FIELD_NAME = "sponsorID";

    /** Database Fields */
    @DatabaseField(generatedId = false, id = true)
    private int sponsorID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String website;
    @DatabaseField
    private String bio;
    @DatabaseField
    private String logo;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String email;
    @DatabaseField(foreign = true, canBeNull = true)
    private Category category;
    @DatabaseField
    private int position;
    @DatabaseField
    private String tags;
    /**
     * In-memory cache filled by getTagList; it is not a database column.
     */
    private List<Tag> tagList;

    public Sponsor() {
        super();
    }

    public Sponsor(JSONObject object) {
        super(object);

        // Integer.parseInt throws NumberFormatException on a non-numeric value, so sponsorID,
        // eventID and position must be numeric for either constructor to finish.
        sponsorID = Integer.parseInt(getWithEH(object, "sponsorID"));
        eventID = Integer.parseInt(getWithEH(object, "eventID"));
        companyName = getWithEH(object, "companyName");
        website = getWithEH(object, "website");
        bio = getWithEH(object, "bio");
        logo = getWithEH(object, "logo");
        telephone = getWithEH(object, "telephone");
        email = getWithEH(object, "email");
        position = Integer.parseInt(getWithEH(object, "position"));
        try {
            // org.json's get throws JSONException when tags is absent. The exception is printed
            // and tags stays null, which makes getTagList return null.
            tags = object.get("tags").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Sponsor(JsonObject object) {
        super(object);

        sponsorID = Integer.parseInt(getWithEH(object, "sponsorID"));
        eventID = Integer.parseInt(getWithEH(object, "eventID"));
        companyName = getWithEH(object, "companyName");
        website = getWithEH(object, "website");
        bio = getWithEH(object, "bio");
        logo = getWithEH(object, "logo");
        telephone = getWithEH(object, "telephone");
        email = getWithEH(object, "email");
        position = Integer.parseInt(getWithEH(object, "position"));
        // Unlike the org.json constructor, there is no catch here, so tags must be present in the
        // object.
        tags = object.get("tags").toString();
    }

    public int getSponsorID() {
        return sponsorID;
    }

    public void setSponsorID(int sponsorID) {
        this.sponsorID = sponsorID;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getBio() {
        // Passes the stored bio to getTranslated under the key "bio".
        return getTranslated("bio", bio);
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTags() {
        return this.tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<Tag> getTagList() {
        // Parses tags only on the first call that finds tagList null and tags non-null, then
        // returns the cached list. A later setTags does not refresh the cache unless
        // setTagList(null) clears it. With tags null the result is null, and if fromJson yields no
        // array the cached list stays empty.
        if (tagList == null && tags != null) {
            tagList = new ArrayList<>();
            Gson gson = new Gson();
            JsonArray tagArray = gson.fromJson(tags, JsonArray.class);
            if (tagArray != null) {
                for (JsonElement t : tagArray) {
                    Tag tag = new Tag(t.getAsJsonObject());
                    tagList.add(tag);
                }
            }
        }
        return tagList;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    /**
     * Sponsors carry no date, so getDate reports 0.
     */
    @Override
    public long getDate() {
        return 0;
    }

    /**
     * createOrUpdate is keyed on sponsorID, so saving a sponsor with an existing id replaces that
     * row.
     */
    public void saveToBD(Activity activity) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
        try {
            Dao<Sponsor, Integer> dao = dbHelper.getSponsorDao();
            dao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Equality and hashCode both use sponsorID and eventID only, so two sponsors with the same
     * pair of ids are treated as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sponsor)) return false;

        Sponsor sponsor = (Sponsor) o;

        if (sponsorID != sponsor.sponsorID) return false;
        return eventID == sponsor.eventID;

    }

    @Override
    public int hashCode() {
        int result = sponsorID;
        result = 31 * result + eventID;
        return result;
    }
}
