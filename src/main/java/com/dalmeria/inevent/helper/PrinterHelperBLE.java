/*
 * Connects to a Bluetooth LE badge printer and writes one pipe-separated text message per person
 * to a known GATT characteristic. The constructor opens the GATT connection and shows a blocking
 * progress dialog. It then loads the event's printer layout from the local database and requests a
 * fresh one through EventBus. The GATT callbacks discover the printer service and store the
 * characteristic and gatt that print() writes through, while buildMessage() turns a Person into
 * the message using whichever EventPrinter is current at that moment.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelperBLE {
    /**
     * Set only by onServicesDiscovered when the printer service exposes the expected
     * characteristic; print() writes nothing while it is null.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;
    private BluetoothGattCallback bgc;
    /**
     * Layout used by buildMessage: first the copy cached in the database, then replaced by the
     * EventBus reply or a placeholder.
     */
    private EventPrinter eventPrinter;
    private boolean loadedEventPrinter = false;
    private boolean discoveredServices = false;

    private Person user;
    private Event event;
    private ProgressDialog progressDialog;

    /**
     * Below API 18 (JELLY_BEAN_MR2) nothing is set up and every field keeps its default.
     * autoConnect is true, so the connection is made when the device becomes available instead of
     * failing at once.
     */
    public PrinterHelperBLE(BluetoothDevice device, Activity activity) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setupBluetoothGattCallbacks(activity);
            device.connectGatt(activity, true, bgc);
            GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
            user = globalContents.getAuthenticatedUser();
            event = globalContents.getCurrentEvent();

            // The dialog cannot be closed by touching outside it; onServicesDiscovered and
            // onLoadEventPrinter both dismiss it, so it closes as soon as either runs.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // Runs after progressDialog is assigned because doLoadEventPrinter takes its Context
            // from the dialog.
            doLoadEventPrinter();
        }
    }

    /**
     * Each text field is picked by the printer's configured field name, set to "-" when blank,
     * shortened, then stripped of punctuation. Returns null only when MD5 is unavailable.
     */
    private String buildMessage(Person person) {
        // Falls back to a placeholder layout if no printer configuration has been assigned yet.
        if (eventPrinter == null) {
            eventPrinter = EventPrinter.placeholder();
        }

        try {
            String printerFormat = eventPrinter.getType();
            String printerPosition = eventPrinter.getAlign();
            String id = String.valueOf(person.getPersonID());
            String title = null, subtitle = null, extra = null;

            // Unknown title field names fall back to the name, while subtitle and extra fall back
            // to the headline.
            if (eventPrinter.getTitleField().equals("name")) {
                title = person.getName();
            } else if (eventPrinter.getTitleField().equals("role")) {
                title = person.getRole();
            } else if (eventPrinter.getTitleField().equals("company")) {
                title = person.getCompany();
            } else if (eventPrinter.getTitleField().equals("headline")) {
                title = person.getHeadline();
            } else {
                title = person.getName();
            }

            if (eventPrinter.getSubtitleField().equals("name")) {
                subtitle = person.getName();
            } else if (eventPrinter.getSubtitleField().equals("role")) {
                subtitle = person.getRole();
            } else if (eventPrinter.getSubtitleField().equals("company")) {
                subtitle = person.getCompany();
            } else {
                subtitle = person.getHeadline();
            }

            if (eventPrinter.getExtraField().equals("name")) {
                extra = person.getName();
            } else if (eventPrinter.getExtraField().equals("role")) {
                extra = person.getRole();
            } else if (eventPrinter.getExtraField().equals("company")) {
                extra = person.getCompany();
            } else {
                extra = person.getHeadline();
            }

            if (title == null || title.trim().equals("")) {title = "-";}
            if (subtitle == null || subtitle.trim().equals("")) {subtitle = "-";}
            if (extra == null || extra.trim().equals("")) {extra = "-";}

            // Title is capped at 40 characters, subtitle and extra at 50, by abbreviating words
            // from the end.
            title = reduce(title, 40);
            subtitle = reduce(subtitle, 50);
            extra = reduce(extra, 50);

            // The removed set includes '|', the field separator, so the message keeps exactly
            // seven fields; since this runs after reduce, a field can end up shorter than its cap.
            title = title.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");
            subtitle = subtitle.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");
            extra = extra.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");

            // The checksum is the MD5 of the id followed by a fixed suffix, as 32 lowercase hex
            // digits; BigInteger(1, ...) keeps the digest positive and %032x restores leading
            // zeros that BigInteger drops.
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update((id+"PRINTER_SECRET_PLACEHOLDER").getBytes());
            String md5KeyWithId = String.format("%032x", new BigInteger(1, mdEnc.digest()));

            // Printer message: checksum|type|align|id|title|subtitle|extra
            String message = md5KeyWithId + "|" + printerFormat + "|" + printerPosition + "|"
                    + id + "|" + title + "|" + subtitle + "|" + extra;

            return message;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the last word that still has more than one letter with its first letter, one word
     * per pass, until the text fits. With maxLength 15, "Maria Clara Souza Lima" (22) becomes
     * "Maria Clara Souza L" (19), then "Maria Clara S L" (15) and stops. If every word is already
     * one letter, the text is cut to maxLength.
     */
    private String reduce(String full, int maxLength) {
        List<String> n;
        while (full.length() > maxLength) {
            // Arrays.asList gives a fixed-size list, which still allows the set() call below.
            n = Arrays.asList(full.split(" "));
            boolean shortened = false;
            // Reversing lets the loop reach the last abbreviatable word first; the list is
            // reversed back before joining.
            Collections.reverse(n);
            for (int i = 0; i < n.size(); i++) {
                String reduced = n.get(i);
                if (reduced.length() > 1) {
                    n.set(i, reduced.substring(0, 1));
                    shortened = true;
                    break;
                }
            }
            Collections.reverse(n);
            full = TextUtils.join(" ", n);
            if (!shortened) {
                full = full.substring(0, maxLength);
            }
        }
        return full;
    }

    /**
     * Writes the whole message as one characteristic value over the gatt kept from the connection
     * callback; before discovery has found the characteristic the call is ignored.
     */
    public void print(Person person) {
        if (characteristic != null) {
            String message = buildMessage(person);
            Log.d("PH", message);
            characteristic.setValue(message);
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Each failure path closes the connection, shows a toast and finishes the host activity, so a
     * failed connect or discovery ends the screen.
     */
    private void setupBluetoothGattCallbacks(final Activity activity) {
        bgc = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // A successful connection starts discovery and keeps the gatt that print()
                // writes through.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("BLE", "start discover");
                    gatt.discoverServices();
                    PrinterHelperBLE.this.gatt = gatt;
                } else {
                    Log.d("BLE", "error discover");
                    gatt.disconnect();
                    gatt.close();
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                    activity.finish();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d("BLE", "onServicesDiscovered");
                discoveredServices = true;
                // The dialog is dismissed before the status is checked, so the wait ends on both
                // success and failure.
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // getService can return null when the device lacks the printer service; that
                    // case is handled like a missing characteristic.
                    BluetoothGattService service = gatt.getService(BLE.PRINTER_SERVICE_UUID);
                    characteristic = service == null ? null
                        : service.getCharacteristic(BLE.PRINTER_CHARACTERISTIC_UUID);
                    if (characteristic == null) {
                        Log.d("BLE", "Connection failed!");
                        gatt.close();
                        ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                        activity.finish();
                    }
                } else {
                    Log.d("BLE", "onServicesDiscovered error");
                    gatt.close();
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
                    activity.finish();
                }
            }
        };
    }

    /**
     * Registers before posting so the EventPrinterLoaded reply cannot be missed, and the database
     * copy fills eventPrinter in the meantime.
     */
    private void doLoadEventPrinter() {
        EventBusHelper.register(EventBus.getDefault(), this);
        eventPrinter = EventPrinter.fromBD(progressDialog.getContext(), event.getEventID());
        EventBus.getDefault().post(new EventService.LoadEventPrinter (user, event));
    }

    /**
     * Runs on the main thread, so the dialog is touched on the UI thread. Unregistering first
     * means only the first reply is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded ev) {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        loadedEventPrinter = true;

        // An empty response body replaces even the database copy with the placeholder; a non-empty
        // one is also saved to the database for later connections.
        if (ev.response.body() == null)
            eventPrinter = EventPrinter.placeholder();
        else {
            eventPrinter = ev.response.body();
            eventPrinter.saveToBD(progressDialog.getContext());
        }

        if (progressDialog != null)
            progressDialog.dismiss();
    }

}
