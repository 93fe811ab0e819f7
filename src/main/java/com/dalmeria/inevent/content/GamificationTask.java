/*
 * Holds one gamification task of an event as an ORMLite row: its points, done and confirmed flags,
 * and the timestamps for creation, completion and confirmation. The JSON constructor parses each
 * value from text with no error handling. Equality and hashing use only the task id and event id.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

public class GamificationTask extends AbstractModel {

    public static final String EVENT_ID_FIELD = "eventID";

    @DatabaseField(id = true)
    private Integer gamificationID;
    @DatabaseField
    private Integer eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private Integer points;
    @DatabaseField
    private Long date;
    @DatabaseField
    private boolean done;
    @DatabaseField
    private boolean confirmed;
    @DatabaseField
    private Long dateDone;
    @DatabaseField
    private Long dateConfirmed;


    public GamificationTask() { }

    public GamificationTask(JsonObject json) {
        // Every numeric field is parsed without a catch, so any missing or non-numeric value
        // throws NumberFormatException and the task is not constructed.
        this.gamificationID = Integer.parseInt(getWithEH(json, "gamificationID"));
        this.eventID = Integer.parseInt(getWithEH(json, EVENT_ID_FIELD));
        this.name = getWithEH(json, "name");
        this.description = getWithEH(json, "description");
        this.points = Integer.parseInt(getWithEH(json, "points"));
        this.date = Long.parseLong(getWithEH(json, "date"));
        // The flag is true only when the text parses to exactly 1; "2" gives false, while "yes"
        // throws.
        this.done = Integer.parseInt(getWithEH(json, "done")) == 1;
        this.confirmed = Integer.parseInt(getWithEH(json, "confirmed")) == 1;
        this.dateDone = Long.parseLong(getWithEH(json, "dateDone"));
        this.dateConfirmed = Long.parseLong(getWithEH(json, "dateConfirmed"));
    }

    public Integer getGamificationID() {
        return gamificationID;
    }

    public void setGamificationID(Integer gamificationID) {
        this.gamificationID = gamificationID;
    }

    public Integer getEventID() {
        return eventID;
    }

    public void setEventID(Integer eventID) {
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

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Long getDateDone() {
        return dateDone;
    }

    public void setDateDone(Long dateDone) {
        this.dateDone = dateDone;
    }

    public Long getDateConfirmed() {
        return dateConfirmed;
    }

    public void setDateConfirmed(Long dateConfirmed) {
        this.dateConfirmed = dateConfirmed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GamificationTask)) return false;

        GamificationTask that = (GamificationTask) o;

        // Compares gamificationID and eventID null-safely and ignores every other field. Two
        // copies of a task that differ only in done or points are therefore equal.
        if (gamificationID != null ? !gamificationID.equals(that.gamificationID) : that.gamificationID != null)
            return false;
        return eventID != null ? eventID.equals(that.eventID) : that.eventID == null;

    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same two fields, e.g. gamificationID 3 and eventID 10 give
        // 31 * 3 + 10 = 103. A null id contributes 0.
        int result = gamificationID != null ? gamificationID.hashCode() : 0;
        result = 31 * result + (eventID != null ? eventID.hashCode() : 0);
        return result;
    }
}
