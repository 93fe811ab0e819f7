package com.dalmeria.inevent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.helper.BLE;

/*
 * Callback for Bluetooth Low Energy scans.
 * Marks as received every unregistered beacon whose minor matches the
 * scanned event iBeacon and that is within its range.
 */
class BeaconLeScanCallback implements BluetoothAdapter.LeScanCallback {

    final BeaconService beaconService;

    BeaconLeScanCallback(final BeaconService beaconService) {
        this.beaconService = beaconService;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        // A null parse result is skipped.
        BLE.IBeacon ib = BLE.parse(scanRecord);

        if (ib != null) {
            if (ib.isInEventUUID()) {
                for (Beacon beacon : this.beaconService.beaconList) {
                    // Matches on minor within the event UUID. The beacon must be unregistered and
                    // its estimated distance strictly below its range. The loop goes on, so every
                    // beacon sharing the minor is marked.
                    if (beacon.getiBeaconMinor() == ib.minor && !beacon.isRegistered()) {
                        if (BLE.getDistance(rssi) < beacon.getRange()) {
                            Log.d(BeaconService.TAG, "BLE: Minor=" + ib.minor + "; RSSI=" + rssi + " (" + BLE.getDistance(rssi) + ")");
                            this.beaconService.setMessageReceived(beacon);
                        }
                    }
                }
            }
        }
    }
}
