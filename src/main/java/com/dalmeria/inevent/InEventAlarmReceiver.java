/*
 * Points the received alarm intent, extras included, at InEventAlarmIntent by setting its
 * component. On Android O and later it starts the service as a foreground service. Earlier
 * versions use startWakefulService, which holds a wake lock while the service starts.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives alarm broadcasts and hands them to InEventAlarmIntent
 */
public class InEventAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                InEventAlarmIntent.class.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent.setComponent(comp));
        } else {
            startWakefulService(context, (intent.setComponent(comp)));
        }

        setResultCode(Activity.RESULT_OK);

    }

}
