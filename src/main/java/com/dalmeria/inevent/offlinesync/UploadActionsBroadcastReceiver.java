/*
 * Starts the check-in sync from two system broadcasts. When the Wi-Fi supplicant reports
 * COMPLETED, it starts SyncCheckInService at once under a wake lock. After boot, it schedules the
 * repeating upload alarm. onReceive builds a fresh UploadIntentHelper on every broadcast, and both
 * handlers rely on it having been set there first.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class UploadActionsBroadcastReceiver extends WakefulBroadcastReceiver {

    private UploadIntentHelper uploadIntentHelper;

    public void receiveSupplicatState(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object object = extras.get(WifiManager.EXTRA_NEW_STATE);
            // A reference comparison works here because SupplicantState is an enum. Any other
            // state is ignored.
            if (object == SupplicantState.COMPLETED) {
                Intent intentService = uploadIntentHelper.getIntentServiceUpload();
                startWakefulService(context, intentService);
            }
        }
    }

    public void receiveActionBoot(Context context, Intent intent) {
        uploadIntentHelper.scheduleUpload();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        uploadIntentHelper = new UploadIntentHelper(alarmManager, context.getApplicationContext());
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            receiveSupplicatState(context, intent);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            receiveActionBoot(context, intent);
        }
    }
}
