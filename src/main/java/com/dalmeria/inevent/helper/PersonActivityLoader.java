/*
 * Stores the people returned for a lecture as Enrollment rows. After registerBus, a successful
 * people-list response is turned into a SaveEnrollmentToBD message posted back on the default
 * EventBus. The handler for that message writes one Enrollment per person. Both handlers use
 * ThreadMode.ASYNC, so the response handling and database writes run off the main thread.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.LectureService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonActivityLoader {

    private Context context;

    public PersonActivityLoader(@NonNull Context context) {
        this.context = context;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGotActivityPersonFindEvent(LectureService.GotActivityPersonFindEvent ev) {
        if(ev.response != null) {

            // Only an HTTP 200 with a body goes on; other codes, a null response or an empty list
            // post nothing.
            if(ev.response.body() != null && ev.response.code() == 200){
                List<Person> personList = ev.response.body();

                if (!personList.isEmpty()) {

                    EventBus.getDefault().post(
                            new SaveEnrollmentToBD(
                                    personList,
                                    PresenceFor.LECTURE,
                                    ev.activityId));
                }
            }
        }
    }

    /**
     * Handles any SaveEnrollmentToBD on the bus, not only those built above. Booleans are stored
     * as "1" or "0", and a null enrollment ID is stored as an empty string.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveEnrollmentToBD(SaveEnrollmentToBD ev) {
        List<Person> personList = ev.personList;

        try {
            Dao<Enrollment, Integer> enrollmentDao = ContentHelper.getDbHelper(context).getEnrollmentDao();

            for (Person item : personList) {
                Enrollment enrollment = new Enrollment.Builder()
                        .setPresenceFor(ev.presenceFor.toString())
                        .setTargetId(ev.targetID)
                        .setPersonID(item.getPersonID())
                        .setPosition(item.getPosition())
                        .setApproved(item.isApproved() ? "1" : "0")
                        .setPaid(item.getPaid())
                        .setPresent(item.isPresent() ? "1" : "0")
                        .setPriori(item.isPriori() ? "1" : "0")
                        .setRating(item.getRating())
                        .setEnrollmentID(item.getEnrollmentID() != null ? item.getEnrollmentID().toString() : "")
                        .build();

                // ORMLite's createOrUpdate updates the row whose ID matches and inserts otherwise.
                // A SQLException ends the whole loop, and rows saved before it stay in place.
                enrollmentDao.createOrUpdate(enrollment);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void registerBus() {
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    public void unregisterBus() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Immutable message holding the people to save, what they are enrolled for, and the target ID
     * written on each Enrollment.
     */
    public static class SaveEnrollmentToBD {

        public final List<Person> personList;
        public final PresenceFor presenceFor;
        public final Integer targetID;

        public SaveEnrollmentToBD(List<Person> personList, PresenceFor presenceFor, Integer targetID) {
            this.personList = personList;
            this.presenceFor = presenceFor;
            this.targetID = targetID;
        }
    }
}
