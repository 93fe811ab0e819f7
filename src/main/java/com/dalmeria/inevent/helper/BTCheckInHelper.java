/*
 * Publishes the logged-in person's ID over Bluetooth: the adapter is renamed to that ID, and an
 * insecure RFCOMM server socket listens under a service UUID built from the current event's ID.
 * One shared instance comes from getInstance, which refreshes the static adapter on each call.
 * isElegibleToPublishCheckIn must run before startPublishing, since it loads the globalContents
 * that startPublishing and makeUUID read. dispose tears everything down so the next getInstance
 * starts fresh.
 */
package com.dalmeria.inevent.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;

import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("ALL")
public class BTCheckInHelper {

    private static BTCheckInHelper instance;
    /**
     * Null when the device has no Bluetooth adapter, which makes the eligibility check fail.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private GlobalContents globalContents;

    private AcceptThread acceptThread;
    private BluetoothServerSocket serverSocket;

    public static BTCheckInHelper getInstance() {
        if (instance == null)
            instance = new BTCheckInHelper();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return instance;
    }

    /**
     * The finally block clears the thread and closes the server socket even if cancel throws.
     */
    public void dispose() {
        try {
            if (acceptThread != null)
                acceptThread.cancel();
        } finally {
            acceptThread = null;
            closeServerSocket();
        }
        bluetoothAdapter = null;
        instance = null;
    }

    /**
     * Besides deciding eligibility, this caches globalContents for the later calls.
     */
    public boolean isElegibleToPublishCheckIn(Context context) {
        Tool tool = GlobalContents.getTool(context);
        if (tool == null)
            return false;
        boolean useProximity = tool.isProximity();
        boolean hasBluetooth = BTCheckInHelper.bluetoothAdapter != null;

        globalContents = GlobalContents.getGlobalContents(context);
        boolean hasEvent = globalContents.getCurrentEvent() != null;
        Person person = globalContents.getAuthenticatedUser();
        boolean userIsLoggedIn = person != null;
        // The chain stops at userIsLoggedIn, so isAdmin() is never called on a null person.
        return hasEvent && userIsLoggedIn && useProximity && hasBluetooth
                && !person.isAdmin() && !person.isPresent();
    }

    /**
     * An IOException leaves serverSocket null, because the previous socket was already closed.
     */
    public void startPublishing() {
        Person person = globalContents.getAuthenticatedUser();
        boolean userIsLoggedIn = person != null;
        try {
            if (userIsLoggedIn) {
                BTCheckInHelper.bluetoothAdapter.setName(String.valueOf(person.getPersonID()));
                closeServerSocket();
                serverSocket = BTCheckInHelper.bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
                        String.valueOf(person.getPersonID()),
                        UUID.fromString(makeUUID())
                );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is nulled even if close fails, so later calls skip the broken socket.
     */
    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }

    /**
     * Left-pads the event ID with zeros to 12 digits for the last UUID group by reversing,
     * appending zeros and reversing back: ID 42 becomes 000000000042. Longer IDs are not padded.
     */
    private String makeUUID() {
        Event currentEvent = globalContents.getCurrentEvent();
        if (currentEvent != null) {
            String source = String.valueOf(currentEvent.getEventID());
            StringBuilder random = new StringBuilder();
            random.append(source);
            random.reverse();
            int missing = 12 - source.length();
            while (missing > 0) {
                random.append("0");
                missing--;
            }
            random.reverse();
            return "68BDA01F-6094-46C6-8339-" + random.toString();
        }
        return "";
    }

    public boolean canStartPublish() {
        return false;
    }

    /**
     * Opens its socket in the constructor; run then blocks until one connection is accepted and
     * closes the server socket.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(Person person) {
            BluetoothServerSocket tmp = null;
            try {
                BTCheckInHelper.bluetoothAdapter.setName(String.valueOf(person.getPersonID()));
                tmp = BTCheckInHelper.bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
                        String.valueOf(person.getPersonID()),
                        UUID.fromString(makeUUID())
                );
            } catch (IOException e) { }
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket = null;
            while (true) {
                try {
                    // cancel closes the socket from another thread, which makes accept throw and
                    // ends the loop.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (socket != null) {
                    try {
                        mmServerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) { }
        }
    }
}
