/*
 * Stores one person's enrollment in a target as an ORMLite row, with a primary key built from the
 * presence kind, target id and person id. The nested Builder fills a single instance through the
 * plain setters. The loader first selects the enrollments that match a presence kind and target,
 * optionally narrowed to one person. It then loads the Person rows whose ids appear in those
 * enrollments, sorted by name, and copies each enrollment's present flag onto its person.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.SparseArray;

import com.dalmeria.inevent.helper.PresenceFor;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class Enrollment extends AbstractModel {

    @DatabaseField
    private String enrollmentID;

    /**
     * Because of useGetSet, ORMLite reads this key through getGeneratedId, so the stored value is
     * always the composed string, not whatever was placed in this field.
     */
    @DatabaseField(id = true, useGetSet = true)
    private String generatedId;

    @DatabaseField
    private String presenceFor;

    @DatabaseField
    private int targetId;

    @DatabaseField
    private int personID;

    @DatabaseField
    private String position;

    @DatabaseField
    private String approved;

    @DatabaseField
    private String paid;

    @DatabaseField
    private String present;

    @DatabaseField
    private String priori;

    @DatabaseField
    private String rating;


    // Getters/Setters for columns declared as useGetSet = true
    public String getGeneratedId() {
        // The key is composed on every read, e.g. presenceFor "event", targetId 12, personID 7
        // gives "event_12_7". A null presenceFor prints as "null", and unset ints print as 0.
        return String.format("%s_%s_%s", presenceFor, targetId, personID);
    }
    public void setGeneratedId(String generatedId) {
        // Only the field changes; getGeneratedId ignores it, so this value never reaches the key.
        this.generatedId = generatedId;
    }


    //*-------------------------------
    // BUILDER PATTERN
    //*-------------------------------

    public static class Builder {

        /**
         * Every setter mutates this one instance and build returns that same object, so calling a
         * setter after build still changes the built enrollment.
         */
        private Enrollment enrollment;

        public Builder() {
            this.enrollment = new Enrollment();
        }

        public Enrollment build() {
            return this.enrollment;
        }

        public Builder setGeneratedId(String generatedId) {
            this.enrollment.setGeneratedId(generatedId);
            return this;
        }

        public Builder setPresenceFor(String presenceFor) {
            this.enrollment.setPresenceFor(presenceFor);
            return this;
        }

        public Builder setTargetId(int targetId) {
            this.enrollment.setTargetId(targetId);
            return this;
        }

        public Builder setPersonID(int personID) {
            this.enrollment.setPersonID(personID);
            return this;
        }

        public Builder setPosition(String position) {
            this.enrollment.setPosition(position);
            return this;
        }

        public Builder setApproved(String approved) {
            this.enrollment.setApproved(approved);
            return this;
        }

        public Builder setPaid(String paid) {
            this.enrollment.setPaid(paid);
            return this;
        }

        public Builder setPresent(String present) {
            this.enrollment.setPresent(present);
            return this;
        }

        public Builder setPriori(String priori) {
            this.enrollment.setPriori(priori);
            return this;
        }

        public Builder setRating(String rating) {
            this.enrollment.setRating(rating);
            return this;
        }

        public Builder setEnrollmentID(String enrollmentID) {
            this.enrollment.setEnrollmentID(enrollmentID);
            return this;
        }

    }


    //*-------------------------------
    // GETTERS / SETTERS
    //*-------------------------------

    public String getPresenceFor() {
        return presenceFor;
    }

    public void setPresenceFor(String presenceFor) {
        this.presenceFor = presenceFor;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getPriori() {
        return priori;
    }

    public void setPriori(String priori) {
        this.priori = priori;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getEnrollmentID() {
        return enrollmentID;
    }

    public void setEnrollmentID(String enrollmentID) {
        this.enrollmentID = enrollmentID;
    }


    //*-------------------------------
    // LOADER
    //*-------------------------------

    public static List<Person> loadEnrolledPersonFromBD(Context context, Integer targetId, PresenceFor presenceFor) throws SQLException {
        return loadEnrolledPersonFromBD(context, targetId, presenceFor, null);
    }

    public static List<Person> loadEnrolledPersonFromBD(Context context, Integer targetId, PresenceFor presenceFor, Person person) throws SQLException {

        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(context);

        QueryBuilder<Enrollment, Integer> enrollmentQueryBuilder = databaseHelper.getEnrollmentDao().queryBuilder();
        // Both conditions are always applied; the person condition is chained onto the same Where
        // only when a person is given.
        Where<Enrollment, Integer> and = enrollmentQueryBuilder.where().eq("presenceFor", presenceFor).and().eq("targetId", targetId);
        if (person != null) {
            and.and().eq("personID", person.getPersonID());
        }
        enrollmentQueryBuilder.setWhere(and);

        QueryBuilder<Person, Integer> personQueryBuilder = databaseHelper.getPersonDao().queryBuilder();


        // This must run before the next line, because selectColumns("personID") narrows the
        // builder to that one column for use as a subquery. Enrollments queried after that would
        // come back with only personID filled.
        List<Enrollment> enrollments = enrollmentQueryBuilder.query();
        // The enrollment builder is passed as an IN subquery, so a person is returned only when a
        // matching enrollment row exists.
        List<Person> participants = personQueryBuilder.orderBy("name", true).where().in("personID", enrollmentQueryBuilder.selectColumns("personID")).query();

        // Indexing by personID cannot drop rows. Every enrollment in this result shares
        // presenceFor and targetId, so the composite key allows at most one row per person.
        SparseArray<Enrollment> enrollmentsArr = new SparseArray<>();
        for (Enrollment enrollment : enrollments) {
            enrollmentsArr.put(enrollment.getPersonID(), enrollment);
        }

        for (Person p : participants) {
            Enrollment e = enrollmentsArr.get(p.getPersonID());
            if (e != null) {
                // Only the exact string "1" marks the person present. A null value, "0" or any
                // other text gives false.
                p.setPresent(e.getPresent() != null && e.getPresent().equals("1"));
            }
        }

        return participants;
    }

}
