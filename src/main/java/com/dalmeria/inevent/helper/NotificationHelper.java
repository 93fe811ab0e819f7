/*
 * Schedules one-shot RTC_WAKEUP alarms that broadcast to InEventAlarmReceiver when an event or
 * lecture ends, and when a meeting begins and ends. Each setup method converts a time in seconds
 * to milliseconds and skips it unless it lies after the current time returned by UTCDate.convert.
 * It then passes the time through UTCDate.revert with the UTC zone to get the trigger time. The
 * receiver tells alarms apart by the intent action and the ID extra. Any exception, such as an
 * unparsable date string, is swallowed, so that entity simply gets no alarm.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;

import java.util.Calendar;
import java.util.TimeZone;

public class NotificationHelper {

    /**
     * Each constant is multiplied by an ID to form the PendingIntent request code, so alarms of
     * different kinds get separate slots. For example, meeting 7 uses 700 for feedback and 1400
     * for check-in. Each kind also sets its own action, since codes of different kinds can still
     * be equal (event 10 and meeting 1 both give 100).
     */
    public static final int MEETING = 100;
    public static final int MEETING_CHECKIN = 200;
    public static final int EVENT = 10;
    public static final int LECTURE = 1000;

    /**
     * Sets an alarm for the event's end. getDateEnd is a string of seconds, so a null or
     * non-numeric value throws in parseLong and nothing is scheduled; an end of 3600 becomes
     * 3600000 ms. An end that is not after now sets nothing.
     */
    public static void setupForEvent(Event event, Context context) {

        try {
            long eventEndMillis = Long.parseLong(event.getDateEnd()) * 1000;
            long timeNowMillis = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

            if (eventEndMillis > timeNowMillis) {
                Calendar eventCalendar = Calendar.getInstance();
                eventCalendar.setTimeInMillis(eventEndMillis);
                eventCalendar = UTCDate.revert(eventCalendar, TimeZone.getTimeZone("UTC"));

                long triggerAtTime = eventCalendar.getTimeInMillis();

                Intent alarmIntent = new Intent(context, InEventAlarmReceiver.class);
                alarmIntent.putExtra("eventID", event.getEventID());
                alarmIntent.setAction("com.dalmeria.inevent.EVENT_END");

                // FLAG_CANCEL_CURRENT cancels any PendingIntent already held under the same
                // request code and an equal intent before building a new one, so calling this
                // again for the same event stops the earlier one from firing.
                PendingIntent intent = PendingIntent.getBroadcast(
                        context,
                        event.getEventID() * EVENT,
                        alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, intent);
            }
        } catch (Exception e) {
            //do nothing, can't do this for any event
        }
    }

    /**
     * Follows the same flow as setupForEvent for a lecture's end, keyed by activity ID. A null
     * context returns at once instead of failing inside the try. The intent and PendingIntent are
     * built from the application context rather than the caller's.
     */
    public static void setupForLecture(Lecture lecture, Context context) {
        if(context == null) {
            return;
        }

        try {
            long eventEndMillis = Long.parseLong(lecture.getDateEnd()) * 1000;
            long timeNowMillis = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();

            if (eventEndMillis > timeNowMillis) {
                Calendar eventCalendar = Calendar.getInstance();
                eventCalendar.setTimeInMillis(eventEndMillis);
                eventCalendar = UTCDate.revert(eventCalendar, TimeZone.getTimeZone("UTC"));

                long triggerAtTime = eventCalendar.getTimeInMillis();

                Intent alarmIntent = new Intent(context.getApplicationContext(), InEventAlarmReceiver.class);
                alarmIntent.putExtra("activityID", lecture.getActivityID());
                alarmIntent.setAction("com.dalmeria.inevent.LECTURE_END");

                PendingIntent intent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        lecture.getActivityID() * LECTURE,
                        alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Cancelling first removes any alarm set with an equal PendingIntent before the
                // new trigger time is registered.
                manager.cancel(intent);
                manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, intent);
            }
        } catch (Exception e) {
            //do nothing, can't do this for any event
        }
    }

    /**
     * Sets up to two alarms for a meeting: a check-in alarm at its begin time and a feedback alarm
     * at its end time. Both share one try block. An exception before the first alarm, for example
     * from getAuthenticatedUser, skips both, while a failure on the feedback alarm leaves an
     * already set check-in alarm in place.
     */
    public static void setupForMeeting(Meeting meeting, Context context) {

        try {
            // Multiplying by 1000L keeps the seconds-to-milliseconds product in long arithmetic.
            long dateBeginMillis = meeting.getDateBegin() * 1000L;
            long dateEndMillis = meeting.getDateEnd() * 1000L;
            long timeNowMillis = UTCDate.convert(Calendar.getInstance()).getTimeInMillis();
            Person me = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
            int whoIsPerson;

            // The meeting's other party is read from the embedded Person when present, otherwise
            // from the bare personID field.
            if(meeting.getPerson() != null) {
                whoIsPerson = meeting.getPerson().getPersonID();
            } else {
                whoIsPerson = meeting.getPersonID();
            }

            // The check-in alarm needs three things: the meeting has not begun, a user is signed
            // in, and that user is not the person stored on the meeting. With no authenticated
            // user it is skipped, but the feedback alarm below is still considered.
            if (dateBeginMillis > timeNowMillis && me != null && me.getPersonID() != whoIsPerson) {
                Calendar eventCalendar = Calendar.getInstance();
                eventCalendar.setTimeInMillis(dateBeginMillis);
                eventCalendar = UTCDate.revert(eventCalendar, TimeZone.getTimeZone("UTC"));

                long triggerAtTime = eventCalendar.getTimeInMillis();

                Intent alarmIntent = new Intent(context.getApplicationContext(), InEventAlarmReceiver.class);
                alarmIntent.putExtra("meetingID", meeting.getMeetingID());
                alarmIntent.setAction("com.dalmeria.inevent.MEETING_CHECKIN");

                PendingIntent intent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        meeting.getMeetingID() * MEETING_CHECKIN,
                        alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                manager.cancel(intent);
                manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, intent);
            }

            // The feedback alarm depends only on the end time, so it is set whoever the viewer is,
            // and a meeting that has begun but not ended still gets one.
            if (dateEndMillis > timeNowMillis) {
                Calendar eventCalendar = Calendar.getInstance();
                eventCalendar.setTimeInMillis(dateEndMillis);
                eventCalendar = UTCDate.revert(eventCalendar, TimeZone.getTimeZone("UTC"));

                long triggerAtTime = eventCalendar.getTimeInMillis();

                Intent alarmIntent = new Intent(context.getApplicationContext(), InEventAlarmReceiver.class);
                alarmIntent.putExtra("meetingID", meeting.getMeetingID());
                // meetingID alone is shared with the check-in alarm, so forFeedback and the
                // MEETING_FEEDBACK action are what mark this as the end-of-meeting alarm.
                alarmIntent.putExtra("forFeedback", true);
                alarmIntent.setAction("com.dalmeria.inevent.MEETING_FEEDBACK");

                PendingIntent intent = PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        meeting.getMeetingID() * MEETING,
                        alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                manager.cancel(intent);
                manager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, intent);
            }
        } catch (Exception e) {
            //do nothing, can't do this for any meeting
        }
    }
}
