/*
 * Schedules wake-up alarms at the end time of each lecture, or of one event, that fire a broadcast
 * to InEventAlarmReceiver. Each broadcast carries a requestCode extra, 0 for lectures and 1 for
 * the event, together with the item's ID. The constructor used decides which branch runs, and a
 * null list leaves nothing to do. The work runs in doInBackground, off the main thread, once the
 * task is executed.
 */
package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;

import java.util.List;

public class SetAlarmsForFeedback extends AsyncTask<String, String, String> {
    private Context context = null;
    private List<Lecture> lectures = null;
    private Event event = null;

    public SetAlarmsForFeedback(Context context, Event event) {
        this.event = event;
        this.context = context;
    }

    public SetAlarmsForFeedback(Context context, List<Lecture> lectures) {
        this.lectures = lectures;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        if(this.lectures != null) {
            for (int i = 0; i < this.lectures.size(); i++) {
                Lecture lecture = this.lectures.get(i);
                Intent intentAlarm = new Intent(context, InEventAlarmReceiver.class);
                intentAlarm.putExtra("requestCode", 0);
                intentAlarm.putExtra("activityID", lecture.getActivityID());
                // The item's ID doubles as the PendingIntent request code, so each lecture has its
                // own alarm slot and a rerun for the same lecture finds the same PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lecture.getActivityID(), intentAlarm, 0);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first drops any alarm already registered for this PendingIntent, so
                // the alarm set next is the only one for this item.
                alarmManager.cancel(pendingIntent);
                // dateEnd must be a plain integer string, or parseLong throws and the remaining
                // lectures are skipped. For example, "1500000000" gives a trigger of
                // 1500000000000.
                alarmManager.set(AlarmManager.RTC_WAKEUP, Long.parseLong(lecture.getDateEnd()) * 1000, pendingIntent);
            }
        } else if(this.event != null) {
            Intent intentAlarm = new Intent(context, InEventAlarmReceiver.class);
            intentAlarm.putExtra("requestCode", 1);
            intentAlarm.putExtra("eventID", event.getEventID());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, event.getEventID(), intentAlarm, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Same conversion as the lecture branch: dateEnd holds seconds and AlarmManager takes
            // epoch milliseconds, and RTC_WAKEUP wakes the device when it fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, Long.parseLong(event.getDateEnd()) * 1000, pendingIntent);
        }
        // The result type is unused and nothing is returned.
        return null;

    }
}
