/*
 * Creates the intent that starts SyncCheckInService and wraps it as a service PendingIntent.
 * forceUpload fires that PendingIntent once, and scheduleUpload sets it as a repeating wake-up
 * alarm. existsIntent looks up a matching PendingIntent with FLAG_NO_CREATE, and scheduleUpload
 * skips scheduling when one is found, so an alarm already set is left untouched.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalmeria.inevent.helper.Constants;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UploadIntentHelper {

    /**
     * Repeat interval of 60 * 1000 ms, which is one minute.
     */
    private final int ALARM_TIMER = 60 * 1000;
    private AlarmManager alarmManager;
    private Context context;

    public UploadIntentHelper(AlarmManager alarmManager, Context context) {
        this.alarmManager = alarmManager;
        this.context = context;
    }

    public void scheduleUpload() {
        Intent intentServiceUpload = getIntentServiceUpload();
        if (!existsIntent(intentServiceUpload)) {
            // A new calendar holds the current time, so the first alarm fires right away and then
            // repeats every minute.
            Calendar calendar = new GregorianCalendar();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 (API level 31, S), a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is added only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent serviceUpload = getPendingIntentServiceUpload(intentServiceUpload, flags);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), ALARM_TIMER, serviceUpload);
        }
    }

    public void forceUpload() {
        try {
            Intent intentServiceUpload = getIntentServiceUpload();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntentServiceUpload = getPendingIntentServiceUpload(
                    intentServiceUpload,
                    flags);
            // send starts the service directly, outside the alarm schedule. A cancelled
            // PendingIntent is only logged.
            pendingIntentServiceUpload.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public Intent getIntentServiceUpload() {
        Intent intent = new Intent(context.getApplicationContext(), SyncCheckInService.class);
        intent.setAction(SyncCheckInService.ACTION);
        return intent;
    }

    /**
     * The request code plus the intent's component and action identify the PendingIntent.
     * Scheduling, forcing and the existence check must all match on these.
     */
    public PendingIntent getPendingIntentServiceUpload(Intent intent, int flag) {
        return PendingIntent.getService(context.getApplicationContext(),
                Constants.INTENT_UPLOAD_FOTOS_REQUEST, intent, flag);
    }

    public boolean existsIntent(Intent intent) {
        int flag = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // With FLAG_NO_CREATE, getService returns null instead of creating a PendingIntent when
        // none matches. The flags are not part of the match.
        return getPendingIntentServiceUpload(intent, flag) != null;
    }
}
