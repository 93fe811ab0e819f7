/*
 * Runs as a sticky background service that fetches the current event's beacons over EventBus and
 * scans for them by Bluetooth LE and WiFi until every beacon is registered. loadBeacons posts a
 * LoadBeaconsEvent with the user's token and the event ID. onBeaconListLoaded receives the list on
 * the main thread, retries in 10 seconds if it is null, and otherwise starts both scans.
 * BeaconLeScanCallback and BeaconWifiScanReceiver read beaconList and call setMessageReceived,
 * which posts a RegisterBeaconEvent and shows a notification that opens EventActivity with the
 * beacon's message. All timers share one Handler, and finish unregisters the WiFi receiver and
 * stops the service.
 */
package com.dalmeria.inevent;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NotificationBuilderHelper;
import com.dalmeria.inevent.service.EventBeaconService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("deprecation")
public class BeaconService extends Service {
    public static final String TAG = "BeaconS";
    /**
     * Milliseconds of each BLE scan window; also the delay before each WiFi scan and before the
     * first BLE toggle.
     */
    private static final int SCAN_TIME = 500;
    /**
     * Milliseconds the BLE scan stays off between windows.
     */
    private static final int PAUSE_TIME = 500;
    private static final String CHANNEL_ID = "BEACON_CHANNEL_ID";

    private Person user;
    private Event event;
    private BluetoothAdapter mBluetoothAdapter;
    WifiManager wifiManager;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Package-visible so the BLE callback and the WiFi receiver can match against it; replaced as
     * a whole when a list loads.
     */
    List<Beacon> beaconList = new ArrayList<>();
    private Handler handler;

    private WifiBroadcastReceiver wifiReceiver = null;

    /**
     * Unregistering a receiver that is not registered throws, so errors are ignored; stopSelf then
     * leads to onDestroy, which stops the remaining timers and scans.
     */
    public void finish() {
        try {
            if(wifiReceiver != null)
                unregisterReceiver(wifiReceiver);
        } catch (Exception e) {}
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent itself
        // is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (handler != null) {
            // Removing every callback stops the BLE toggle loop, pending WiFi scans and load
            // retries.
            handler.removeCallbacksAndMessages(null);
        }
        // LE scan calls need API 18, hence the version check around each one.
        if (Build.VERSION.SDK_INT >= 18 && mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBusHelper.register(EventBus.getDefault(), this);
        handler = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        finish();
    }

    /*
     * Starts scanning for WiFi devices.
     */
    final void startWifiScan(){
        // Requests a single scan after SCAN_TIME; the results broadcast reaches
        // BeaconWifiScanReceiver, which calls this again until all beacons are registered, forming
        // the WiFi loop.
        handler.postDelayed(new Runnable() {

            @Override public void run() {
                wifiManager.startScan();
            }
        }, SCAN_TIME);
    }

    /*
     * Starts scanning for BLE devices.
     */
    private void startBleScan() {
        // The scan is started right away below, so the first tick after 500 ms stops it. Ticks
        // then alternate stopping (next tick after PAUSE_TIME) and starting (next tick after
        // SCAN_TIME): on at 0, off at 500, on at 1000, off at 1500, and so on.
        handler.postDelayed(new Runnable() {
            boolean stop = true;
            int tries = 0;

            @Override
            public void run() {
                // Checked on every tick; an empty beacon list counts as all received, so the loop
                // ends on its first tick.
                if (allMessagesReceived()) {
                    if (Build.VERSION.SDK_INT >= 18 && mBluetoothAdapter != null
                            && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    // Disables Bluetooth when sure that all messages has been received
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // Bluetooth is switched off on the device once every beacon is registered.
                        mBluetoothAdapter.disable();
                    }
                    Log.d(TAG, "All Messages Received! Finishing...");
                    finish();
                    return;
                }
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    tries++;
                }
                if (stop) {
                    if (Build.VERSION.SDK_INT >= 18 && mBluetoothAdapter != null
                            && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    handler.postDelayed(this, PAUSE_TIME);
                } else {
                    if (Build.VERSION.SDK_INT >= 18 && mBluetoothAdapter != null
                            && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    }
                    handler.postDelayed(this, SCAN_TIME);
                }
                // Flipped after each tick so the next run does the opposite action.
                stop = !stop;
            }
        }, SCAN_TIME);

        if (Build.VERSION.SDK_INT >= 18 && mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /*
     * Starts BLE scanning, asking the user to enable Bluetooth when it is off.
     */
    private void requestPermission() {
        // Runs only on API 18 or later with BLE hardware; otherwise no BLE scan runs and only the
        // WiFi loop is active.
        if (Build.VERSION.SDK_INT >= 18 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                startBleScan();
            } else {

                /*
                 * If Bluetooth is disabled, asks once for enabling it and
                 * ignores Bluetooth from then on if it stays off.
                 */
                if (ContentHelper.isIgnoreBluetooth(this)) {
                    return;
                }

                // The runnable keeps its own requested flag. The first run with Bluetooth off
                // opens the system enable prompt as a new task and rechecks after 10 seconds. If
                // Bluetooth is still off then, the ignore flag is stored so later calls return
                // early, and nothing is rescheduled.
                handler.post(new Runnable() {
                    private boolean requested = false;

                    public void run() {
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            startBleScan();
                        } else {
                            if (!requested) {
                                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                handler.postDelayed(this, 10000L);
                                requested = true;
                            } else {
                                ContentHelper.setIgnoreBluetooth(getApplicationContext());
                            }
                        }

                    }
                });
            }
        }
    }

    /*
     * Abstract broadcast receiver for Wifi scanning.
     */
    abstract public class WifiBroadcastReceiver extends BroadcastReceiver {

        private boolean isRegistered = false;

        /*
        * Registers the Wifi scanning receiver.
        */
        public void register(Context context) {
            // The guard is per instance, and the flag is set before registering, so a failed
            // registration is not retried by this method.
            if (this.isRegistered) {
                return ;
            }

            this.isRegistered = true;

            try {
                Log.d(TAG, "Unregistering receiver");
                // Removes any earlier registration of this receiver first; the exception thrown
                // when none exists is ignored.
                context.unregisterReceiver(this);
            } catch (Exception e) {}

            try {
                context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            } catch (Exception e) {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeaconListLoaded(EventBeaconService.BeaconsEventLoaded event) {
        // A null list is retried in 10 seconds; any non-null list, even an empty one, replaces
        // beaconList and starts both scans.
        if (event.jsonResponse == null) {
            this.retryLoadBeacons();
            return;
        }

        this.beaconList = event.jsonResponse;
        this.requestPermission();
        this.startWifiScan();
    }

    private void loadBeacons() {

        // User and event are fetched from GlobalContents only when missing; if either is still
        // null, the service stops instead of posting a request.
        if(user == null || event == null){
            GlobalContents contents = GlobalContents.getGlobalContents(this);
            user = contents.getAuthenticatedUser();
            event = contents.getCurrentEvent();
        }

        if (this.user == null || this.event == null) {
            finish();
            return;
        }

        // The reply arrives later as BeaconsEventLoaded in onBeaconListLoaded.
        EventBus.getDefault().post(new EventBeaconService.LoadBeaconsEvent(this.user.getTokenID(),
                this.event.getEventID()));
    }

    final void setMessageReceived(final Beacon beacon) {
        // Both scanners can report the same beacon; this check keeps a beacon already registered
        // from being posted and notified again.
        if (beacon.isRegistered()) {
            return;
        }
        beacon.setRegistered(true);

        this.sendBeaconNotification(beacon);
    }

    /**
     * Returns true for an empty list.
     */
    final boolean allMessagesReceived() {
        for (Beacon beacon : this.beaconList) {
            if (!beacon.isRegistered()) {
                return false;
            }
        }
        return true;
    }

    private void retryLoadBeacons() {
        // Created lazily so a retry still works if the handler is not yet set.
        if(handler == null)
            handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBeacons();
            }
        }, 10000);
    }

    private void sendBeaconNotification(Beacon beac){
        Log.d(TAG, "sendBeaconNotification");
        // Posts a RegisterBeaconEvent with the user's token and the beacon's action ID before
        // notifying.
        EventBus.getDefault().post(new EventBeaconService.RegisterBeaconEvent(user.getTokenID(),beac.getBeaconActionID()));
        // Casting the millisecond clock to int keeps only its low 32 bits, so notifications posted
        // in different milliseconds get different IDs.
        int notificationId = (int)System.currentTimeMillis();
        //create an intent which is triggered when user clicks on notification
        Intent resultIntent = new Intent(getApplicationContext(), EventActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP clears
        // activities above an existing EventActivity.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("DIALOG_EXTRA", true);
        resultIntent.putExtra("DIALOG_EXTRA_MSG", beac.getExtra(user));
        // The notification ID is the request code, so each notification keeps its own pending
        // intent and opens its own message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689472");

        NotificationBuilderHelper nbh = new NotificationBuilderHelper(CHANNEL_ID);
        Notification notification = nbh.builder(this)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(beac.getExtra(user))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beac.getExtra(user)))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setSound(sound)
                .build();

        nbh.getNotificationManager(this).notify(notificationId, notification);
    }

}
