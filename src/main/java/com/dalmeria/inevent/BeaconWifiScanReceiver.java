/*
 * Handles each WiFi scan-results broadcast for BeaconService. It reads results through the
 * service's wifiManager and matches BSSIDs against its beaconList, using BLE.getDistanceWifi to
 * turn signal level into a distance. It closes the service's WiFi loop: after matching, it either
 * finishes the service or requests the next scan with startWifiScan.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.helper.BLE;

import java.util.ArrayList;
import java.util.List;

/*
 * Wifi scan receiver.
 * Marks as received every unregistered beacon whose MAC was found within
 * its range, then scans again until all messages are received.
 */
class BeaconWifiScanReceiver extends BeaconService.WifiBroadcastReceiver {

    final BeaconService beaconService;

    BeaconWifiScanReceiver(final BeaconService beaconService) {
        // WifiBroadcastReceiver is an inner class of BeaconService, so the superclass constructor
        // needs the enclosing service instance.
        beaconService.super();
        this.beaconService = beaconService;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        List<ScanResult> scanResults;

        // Any failure reading results is treated as an empty list, so the method still reaches the
        // finish-or-rescan step.
        try {
            scanResults = this.beaconService.wifiManager.getScanResults();
        } catch (Exception e) {
            scanResults = new ArrayList<ScanResult>();
        }

        for (ScanResult scanResult : scanResults) {
            for (Beacon beacon : this.beaconService.beaconList) {
                if (beacon.equalsWifiMac(scanResult.BSSID) && !beacon.isRegistered()) {
                    if (BLE.getDistanceWifi(scanResult.level) < beacon.getRange()) {
                        Log.d(BeaconService.TAG, "WiFi: Minor=" + beacon.getiBeaconMinor() + "; RSSI=" + scanResult.level + " (" + BLE.getDistanceWifi(scanResult.level) + ")");
                        this.beaconService.setMessageReceived(beacon);
                    }

                }
            }
        }

        // An empty beacon list counts as all received and finishes the service.
        if (this.beaconService.allMessagesReceived()) {
            Log.d(BeaconService.TAG, "All Messages Received! Finishing...");
            this.beaconService.finish();
        } else {
            this.beaconService.startWifiScan();
        }
    }
}
