/*
 * Stand-in for Firebase's instance id service. The push service belongs to the host: here an
 * intent that starts this service (action com.google.firebase.INSTANCE_ID_EVENT in the manifest)
 * tells it the token may have changed, and onTokenRefresh runs on the main thread.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
