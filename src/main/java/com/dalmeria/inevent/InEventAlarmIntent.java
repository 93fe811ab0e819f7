/*
 * Turns scheduled alarm intents into user notifications, handling each intent on the IntentService
 * worker thread. onHandleIntent reads the logged-in user and uses the DatabaseHelper DAOs to look
 * up the event, activity (Lecture) or meeting whose ID is in the extras. It then hands that record
 * to one of the sender methods. Each sender builds a PendingIntent to a feedback or meeting
 * screen, wraps it in a notification on one shared channel id, and posts it. The user field is set
 * at the start of each intent, before any sender runs, and the meeting feedback sender reads it.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NotificationBuilderHelper;

import java.sql.SQLException;

public class InEventAlarmIntent extends IntentService {

    public static final int EVENT_FEEDBACK = 16;
    /**
     * Value of the "type" extra for which an activity alarm posts nothing; an activity alarm with
     * any other type value can lead to a feedback notification.
     */
    public static final int ACTIVITY_REMINDER = 1;
    public static final int ACTIVITY_FEEDBACK = 17;
    public static final int MEETING_CHECKIN = 18;
    private static final String CHANNEL_ID = "ALARM_INTENT_CHANNEL";
    /**
     * Refreshed from GlobalContents at the start of each onHandleIntent;
     * sendFeedbackNotification(Meeting, ...) compares the meeting's person against it, so it must
     * be set before that call.
     */
    private Person user;

    /**
     * Android creates services through the no-argument constructor; the name passed up only labels
     * the worker thread.
     */
    public InEventAlarmIntent() {
        super("InEventAlarmIntent");
    }

    public InEventAlarmIntent(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the intent carries no extras, the first getInt below throws a NullPointerException,
        // which the catch at the end logs, and no notification is posted.
        Bundle extras = intent.getExtras();
        DatabaseHelper dbh = new DatabaseHelper(getApplicationContext());
        GlobalContents contents = GlobalContents.getGlobalContents(this);
        this.user = contents.getAuthenticatedUser();
        Log.d("AlarmIntent", "New intent!");
        // With no logged-in user nothing is looked up or posted.
        if (this.user == null) {
            return;
        }
        try {
            // Missing IDs default to -1. Only one branch runs, checked in the order event,
            // activity, meeting: an intent with eventID 5 and activityID 7 yields only the event
            // notification.
            int eventID = extras.getInt("eventID", -1);
            int activityID = extras.getInt("activityID", -1);
            int meetingID = extras.getInt("meetingID", -1);
            int type = extras.getInt("type", -1);

            if (eventID != -1) {
                Event event = dbh.getEventDao().queryForId(eventID);

                if (event == null) {
                    return;
                }

                if (this.user != null) {
                    sendFeedbackNotification(event, getApplicationContext());
                }
            } else if (activityID != -1) {
                Lecture lecture = dbh.getLectureDao().queryForId(activityID);

                if (lecture == null) {
                    return;
                }

                // Only send user notification if the activity is approved (active)
                // and if current user is logged in
                if (lecture.getApproved().equals("1") && this.user != null && type != ACTIVITY_REMINDER) {
                    sendFeedbackNotification(lecture, getApplicationContext());
                }
            } else if (meetingID != -1) {
                Log.d("AlarmIntent", "For meeting!");
                Meeting meeting = dbh.getMeetingDao().queryForId(meetingID);

                if (meeting == null) {
                    return;
                }

                // Meeting alarms only notify when the meeting belongs to the event currently
                // selected in GlobalContents; if getCurrentEvent() returns null, the call ends in
                // the NullPointerException catch.
                if (this.user != null && meeting.getEventID() == contents.getCurrentEvent().getEventID()) {
                    // With forFeedback false (the default) a check-in reminder is posted, and with
                    // true a feedback request. Both are posted under the meeting ID with no tag,
                    // so the later one replaces the earlier.
                    boolean forFeedback = extras.getBoolean("forFeedback", false);
                    if (!forFeedback) {
                        Log.d("AlarmIntent", "For check in!");
                        sendCheckInNotification(meeting);
                    } else {
                        Log.d("AlarmIntent", "For feedback!");
                        sendFeedbackNotification(meeting, this);
                    }
                }

            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event ID serves as both the PendingIntent request code and the notification ID. The
     * "event" tag keeps this notification from replacing an activity or meeting notification that
     * has the same number.
     */
    private static void sendFeedbackNotification(Event event, Context context) {

        Intent resultIntent = new Intent(context, FeedbackActivity.class);
        resultIntent.putExtra("eventID", event.getEventID());
        // The action keeps this PendingIntent apart from an activity's or a meeting's with an
        // equal ID.
        resultIntent.setAction("event");
        int requestID = event.getEventID();
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent matching this request code and
        // intent, so the screen opens with the extras set here.
        PendingIntent feedbackScreen = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
        Notification resultNotification = notificationBuilderHelper.builder(context)
                .setContentTitle(event.getName())
                .setContentText(context.getString(R.string.buttonSendFeedback))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(event.getName()).bigText(context.getString(R.string.notificationFeedback)).setSummaryText(context.getString(R.string.buttonSendFeedback)))
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"))
                .setContentIntent(feedbackScreen)
                .setAutoCancel(true)
                .build();

        notificationBuilderHelper.getNotificationManager(context).notify("event", event.getEventID(), resultNotification);
    }

    /**
     * Works like the event version but for an activity: it uses the extra "activityID", the action
     * and notification tag "activity", and the activity-specific body text.
     */
    private static void sendFeedbackNotification(Lecture lecture, Context context) {
        Intent resultIntent = new Intent(context, FeedbackActivity.class);
        resultIntent.putExtra("activityID", lecture.getActivityID());
        resultIntent.setAction("activity");
        int requestID = lecture.getActivityID();
        PendingIntent feedbackScreen = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
        Notification resultNotification = notificationBuilderHelper.builder(context)
                .setContentTitle(lecture.getName())
                .setContentText(context.getString(R.string.buttonSendFeedback))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(lecture.getName()).bigText(context.getString(R.string.notificationFeedbackActivity)).setSummaryText(context.getString(R.string.buttonSendFeedback)))
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"))
                .setContentIntent(feedbackScreen)
                .setAutoCancel(true)
                .build();

        notificationBuilderHelper.getNotificationManager(context).notify("activity", lecture.getActivityID(), resultNotification);
    }

    /**
     * When the meeting's person has the same ID as the current user, the body is the "you"
     * message; otherwise the other person's name is formatted into the message. The intent has no
     * action and the notification has no tag, so it shares the untagged meeting-ID notification
     * slot with the check-in reminder.
     */
    private static void sendFeedbackNotification(Meeting meeting, InEventAlarmIntent context) {

        Intent resultIntent = new Intent(context, FeedbackActivity.class);
        resultIntent.putExtra("meetingID", meeting.getMeetingID());
        int requestID = meeting.getMeetingID();
        PendingIntent feedbackScreen = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        String message;
        if (meeting.getPerson().getPersonID() == context.user.getPersonID()) {
            message = context.getString(R.string.notification_message_meeting_feedback_you);
        }
        else {
            message = String.format(context.getString(R.string.notification_message_meeting_feedback_with), meeting.getPerson().getName());
        }

        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
        Notification resultNotification = notificationBuilderHelper.builder(context)
                .setContentTitle(context.getString(R.string.notification_title_meeting_feedback))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(context.getString(R.string.notification_title_meeting_feedback)).bigText(message).setSummaryText(context.getString(R.string.buttonSendFeedback)))
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"))
                .setContentIntent(feedbackScreen)
                .setAutoCancel(true)
                .build();

        notificationBuilderHelper.getNotificationManager(context).notify(meeting.getMeetingID(), resultNotification);
    }

    /**
     * Opens MeetingSingleActivity for the meeting, titled with the meeting's person's name. Its
     * request code is the meeting ID, but because it targets a different class than
     * FeedbackActivity its PendingIntent does not match the meeting feedback one.
     */
    private void sendCheckInNotification(Meeting meeting) {

        Intent resultIntent = new Intent(getApplicationContext(), MeetingSingleActivity.class);
        resultIntent.putExtra("meetingID", meeting.getMeetingID());
        int requestID = meeting.getMeetingID();
        PendingIntent feedbackScreen = PendingIntent.getActivity(getApplicationContext(), requestID, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilderHelper notificationBuilderHelper = new NotificationBuilderHelper(CHANNEL_ID);
        Notification resultNotification = notificationBuilderHelper.builder(this)
                .setContentTitle(getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName())
                .setContentText(getString(R.string.text_meeting_will_start_check_in))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689472"))
                .setContentIntent(feedbackScreen)
                .setAutoCancel(true)
                .build();

        notificationBuilderHelper.getNotificationManager(this).notify(meeting.getMeetingID(), resultNotification);
    }

}
