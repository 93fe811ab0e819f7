/*
 * Robolectric tests that drive the staff screens end to end against a test API started once for
 * the whole class, then check each result both on screen and by querying that API with the
 * signed-in user's token. Each test signs in, opens an event and launches a screen, or follows the
 * one just started. It then acts through shared helpers: click finds a view by its text, press
 * answers the latest dialog, and scan feeds the scanner a camera frame with a QR code drawn in it.
 * waitFor holds the test until asynchronous screen or server work shows its effect. All helpers
 * share the Robolectric application and the latest dialog, so a screen must be on top before it is
 * clicked.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.dalmeria.inevent.support.AppTestBase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The staff's tools at the event: the access controller and its scanner (check-in and check-out
 * at the event and at a lecture), check-ins kept offline and sent again, the check-in list,
 * statistics, a sponsor's leads, the kiosk that prints badges, printer settings and NFC cards.
 * Each test works on people of its own (staff.json), so the server's state doesn't tie them.
 */
@Config(qualifiers = "w900dp-h1600dp")
public class StaffToolsTest extends AppTestBase {

    /**
     * Runs once before any test, so the server's state carries over from one test to the next
     * within the class.
     */
    @BeforeClass
    public static void startTestApi() throws IOException {
        startApi("src/test/resources/data/staff.json");
    }

    /** The kiosk keeps its printer for the whole process; each test's kiosk connects its own. */
    @After
    public void forgetKioskPrinter() throws Exception {
        // getDeclaredField and setAccessible let the test write the kiosk's static printer helper
        // whatever the field's access.
        Field helper = KioskActivity.PrinterHelperModel.class.getDeclaredField("printerHelper");
        helper.setAccessible(true);
        // The first null is the target object, which a static field ignores; the second clears the
        // stored helper, so the next openKiosk must connect a printer of its own.
        helper.set(null, null);
    }

    @Test
    public void checkInAndOutAtEventByScanningQrCode() throws Exception {
        // Person 3 behind code P0003 is Carla; Ana's token is what the server checks below use.
        Person ana = staffAt(1);
        Activity controller = accessController(AccessControllerActivity.TYPE.accessControl);
        click(controller, "Check in event");
        Activity scanner = followStarted();
        press(Dialog.BUTTON_NEGATIVE); // no download of the event's people first
        // The scanner asks for the event's people before the first scan, so the negative press
        // must come first or the dialog would still cover the scan.
        scan(scanner, "P0003");
        waitFor("Carla confirmed", () -> dialogTexts().contains("Carla Nunes"));
        // The server must show Carla present at event 1 right after her confirmation dialog, not
        // only on screen.
        assertEquals("1", eventPerson(ana, 1, 3).get("present").getAsString());

        click(controller, "Check out event");
        scan(followStarted(), "P0003");
        // Check-out is confirmed from the server first, because the dialog names Carla in both
        // directions.
        waitFor("Carla checked out", () -> eventPerson(ana, 1, 3).get("present").getAsString().equals("0"));
        assertTrue(dialogTexts().contains("Carla Nunes"));
    }

    @Test
    public void scanningAtTheEventTellsUnknownCodesPeopleNotOnTheListAndThoseAlreadyIn() throws Exception {
        Person ana = staffAt(1);
        // Launches the scanner straight with its type extra, the way the controller's button
        // would, without going through the controller.
        Activity scanner = launch(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_IN_EVENT));
        press(Dialog.BUTTON_NEGATIVE);

        scan(scanner, "X9999");
        waitFor("unknown code", () -> dialogTexts().contains("Invalid QR code"));
        // Dismisses each result dialog before the next scan, so the next wait can't match the
        // dialog still showing from the previous code.
        press(Dialog.BUTTON_POSITIVE);
        // Elisa registered, but her registration still waits for approval.
        scan(scanner, "P0005");
        waitFor("not on the list", () -> dialogTexts().contains("Not on this event's list"));
        press(Dialog.BUTTON_POSITIVE);
        scan(scanner, "P0002");
        waitFor("Bruno already in", () -> dialogTexts().contains("Already checked in"));
        // The refused scan must leave Elisa, person 5, absent on the server.
        assertEquals("0", eventPerson(ana, 1, 5).get("present").getAsString());
    }

    @Test
    public void checkInAtLectureByScanningQrCode() throws Exception {
        Person ana = staffAt(1);
        Activity controller = accessController(AccessControllerActivity.TYPE.accessControl);
        click(controller, "Check in activity");
        // The lecture list loads asynchronously after the button, so the test waits for the title
        // before clicking it.
        waitFor("schedule", () -> find(controller, "Building offline-first apps") != null);
        click(controller, "Building offline-first apps");
        Activity scanner = followStarted();
        press(Dialog.BUTTON_NEGATIVE);

        scan(scanner, "P0002");
        waitFor("Bruno confirmed", () -> dialogTexts().contains("Bruno Lima"));
        // Activity 2 is the chosen lecture; person 2 is Bruno, from code P0002.
        assertEquals("1", activityPerson(ana, 2, 2).get("present").getAsString());
        press(Dialog.BUTTON_POSITIVE);
        scan(scanner, "P0002");
        waitFor("Bruno already in", () -> dialogTexts().contains("Already checked in"));
        press(Dialog.BUTTON_POSITIVE);
        scan(scanner, "P0003");
        // A second scan of Bruno gives the duplicate message, while Carla is refused because she
        // isn't enrolled in this lecture.
        waitFor("Carla not enrolled", () -> dialogTexts().contains(app().getString(R.string.notEnroledLecture)));
    }

    @Test
    public void checkInAtLectureFromItsPresenceList() {
        Person ana = staffAt(1);
        Activity controller = accessController(AccessControllerActivity.TYPE.accessControl);
        click(controller, "Check in activity");
        waitFor("schedule", () -> find(controller, "Opening keynote") != null);
        click(controller, "Opening keynote");
        Activity scanner = followStarted();
        press(Dialog.BUTTON_NEGATIVE);
        // The scanner's menu item opens the lecture's presence list for check-in without a code.
        shadowOf(scanner).clickMenuItem(R.id.manualCheckIn);
        Activity presence = followStarted();
        waitFor("the lecture's people", () -> find(presence, "Ana Souza") != null);

        click(presence, "Ana Souza");
        // Clicking a row asks for confirmation; the positive button sends Ana's own check-in to
        // activity 1.
        press(Dialog.BUTTON_POSITIVE);
        waitFor("Ana checked in", () -> activityPerson(ana, 1, 1).get("present").getAsString().equals("1"));
        waitFor("shown", () -> texts(presence).contains(app().getString(R.string.checked_in)));
    }

    @Test
    public void checkInMadeOfflineIsKeptAndSentAgain() throws Exception {
        Person ana = staffAt(1);
        Activity controller = accessController(AccessControllerActivity.TYPE.accessControl);
        click(controller, "Check in event");
        Activity scanner = followStarted();
        // Here the people are downloaded while still online, so the scanner can accept a code once
        // offline.
        press(Dialog.BUTTON_POSITIVE); // the event's people are downloaded while online
        // The download shows a dialog that closes when it ends; scanning before that would race
        // the download.
        waitFor("people downloaded", () -> !ShadowDialog.getLatestDialog().isShowing());

        offline();
        try {
            // With no server reachable, the check-in has to land as one pending request in the
            // local database.
            scan(scanner, "P0006");
            waitFor("kept", () -> ContentHelper.getDbHelper(app()).getPendingRequestDao().countOf() == 1);
        } finally {
            // Runs in finally so the network setting is refreshed even when the wait above throws.
            NetworkHelper.refreshRetrofitUrl();
        }
        // Still absent on the server, which proves the offline check-in was only kept locally.
        assertEquals("0", eventPerson(ana, 1, 6).get("present").getAsString());

        scanner.finish();
        click(controller, "Pending requests");
        Activity pending = followStarted();
        // The pending list names the stored request by its kind.
        waitFor("listed", () -> texts(pending).contains("CheckInAtEventEvent"));
        shadowOf(pending).clickMenuItem(R.id.sync);
        // Robolectric doesn't run started services, so the test takes the intent the sync item
        // started and runs the service by hand (flags 0, start id 1).
        Robolectric.buildService(SyncCheckInService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        waitFor("sent again", () -> eventPerson(ana, 1, 6).get("present").getAsString().equals("1"));
    }

    @Test
    public void checkInListChecksInNearbyAttendees() {
        Person ana = staffAt(1);
        // Location and both Bluetooth permissions are granted so the list may discover devices.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity list = launch(CheckInActivity.class, null);
        // Iris's phone is named after her personID (BTCheckInHelper). She has no headline.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("5C:F3:70:8B:12:07");
        shadowOf(phone).setName("7");
        // Sends the discovery broadcast the system would send when it finds the phone.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        waitFor("Iris listed", () -> find(list, "Iris Campos") != null);

        // The row's bullet checks Iris in; the confirmation text shows at once, before the server
        // answers.
        list.findViewById(R.id.bullet).performClick();
        assertTrue(texts(list).contains(app().getString(R.string.text_status_check_in_confirmed)));
        waitFor("Iris checked in", () -> eventPerson(ana, 1, 7).get("present").getAsString().equals("1"));
        // A checked-in attendee is removed from the nearby list.
        waitFor("off the list", () -> find(list, "Iris Campos") == null);
    }

    @Test
    public void accessControllerOffersTheToolsOfTheEvent() {
        Person ana = staffAt(1);
        Activity both = accessController(AccessControllerActivity.TYPE.both);
        assertTrue(texts(both).containsAll(Arrays.asList("Check in event", "Check in activity", "Badge print", "Event statistics")));
        // Event 1 doesn't offer NFC linking; event 2, opened below, does.
        assertFalse(texts(both).contains("Link NFC cards"));
        // The check-in type of controller leaves out event check-in.
        assertFalse(texts(accessController(AccessControllerActivity.TYPE.checkIn)).contains("Check in event"));
        openEvent(ana, 2);
        assertTrue(texts(accessController(AccessControllerActivity.TYPE.accessControl)).contains("Link NFC cards"));

        // Signs out from the first controller; the global contents must then hold no user.
        click(both, "Sign out");
        assertNull(GlobalContents.getGlobalContents(app()).getAuthenticatedUser());
    }

    @Test
    public void eventStatisticsCountWhoIsPresent() {
        // Event 2's statistics; Ana isn't kept, as nothing here reads the server.
        staffAt(2);
        click(accessController(AccessControllerActivity.TYPE.accessControl), "Event statistics");
        Activity statistics = followStarted();
        waitFor("statistics", () -> texts(statistics).contains("Present"));
        List<String> texts = texts(statistics);
        // The screen lists each label with its number as the next text, so indexOf plus one reads
        // the value: 2 enrolled, 1 present.
        assertEquals("2", texts.get(texts.indexOf("Enrolled") + 1));
        assertEquals("1", texts.get(texts.indexOf("Present") + 1));
        // Per-lecture counts follow the same label-then-number order: 1 at Partner briefing, 0 at
        // Roadmap Q&A.
        assertEquals("1", texts.get(texts.indexOf("Partner briefing") + 1));
        assertEquals("0", texts.get(texts.indexOf("Roadmap Q&A") + 1));
    }

    @Test
    public void sponsorScansLeadAndRatesIt() throws Exception {
        // Bruno signs in as the sponsor; the lead belongs to him, hence ownerID 2 below.
        Person bruno = signedIn("bruno.lima", "bruno123");
        openEvent(bruno, 1);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // As the data collector tab of the event's menu opens it.
        Activity scanner = launch(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR));

        // Scanning Carla as a sponsor opens the rating panel with her name instead of a check-in
        // dialog.
        scan(scanner, "P0003");
        waitFor("lead", () -> scanner.findViewById(R.id.layoutLeadQualify).isShown());
        assertEquals("Carla Nunes", ((TextView) scanner.findViewById(R.id.txtRateHeader)).getText().toString());
        ((RatingBar) scanner.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) scanner.findViewById(R.id.edtNotes)).setText("Wants a demo");
        scanner.findViewById(R.id.btnDone).performClick();

        // Bruno's favorites at event 1 filtered to Carla, person 3.
        String leads = "action=person.favorite.find&eventID=1&personID=3&tokenID=" + bruno.getTokenID();
        // The rating is saved asynchronously, so the test waits for grade 4 before reading the
        // record.
        waitFor("rated", () -> api(leads).toString().contains("\"grade\":\"4\""));
        JsonArray found = api(leads).getAsJsonArray("data");
        // Exactly one lead for Carla, owned by Bruno and with the typed note.
        assertEquals(1, found.size());
        assertEquals("2", found.get(0).getAsJsonObject().get("ownerID").getAsString());
        assertEquals("Wants a demo", found.get(0).getAsJsonObject().get("note").getAsString());
        // The panel closes only after the save.
        waitFor("panel closed", () -> !scanner.findViewById(R.id.layoutLeadQualify).isShown());
    }

    @Test
    public void printerSettingsChooseTheBadgePrinter() {
        staffAt(1);
        // The paired printer must exist before the settings screen lists the bonded devices.
        bluetoothPrinter();
        Activity controller = accessController(AccessControllerActivity.TYPE.checkIn);
        click(controller, "Printer settings");
        Activity settings = followStarted();
        click(settings, "Brother QL-820NWB");
        click(settings, app().getString(R.string.buttonSave));
        // Saving closes the settings screen.
        assertTrue(settings.isFinishing());

        click(controller, "Badge print");
        // Badge print then shows the saved device's name and its connection line in a dialog.
        assertTrue(dialogTexts().contains(app().getString(R.string.textDevice) + "Brother QL-820NWB"));
        assertTrue(dialogTexts().contains("Bluetooth: Brother printer"));
    }

    @Test
    public void kioskFindsPersonAndPrintsTheirBadge() {
        Person ana = staffAt(1);
        Activity kiosk = openKiosk();
        // Search by part of her login; the result row appears asynchronously.
        search(kiosk, "iris.campos");
        waitFor("found", () -> find(kiosk, "Iris Campos") != null);
        click(kiosk, "Iris Campos");
        // Choosing the row fills the kiosk's form with her data.
        waitFor("her data", () -> ((EditText) kiosk.findViewById(R.id.edtName)).getText().toString().equals("Iris Campos"));

        kiosk.findViewById(R.id.txtBtnPrint).performClick();
        waitFor("printed", () -> dialogTexts().contains("Welcome, Iris Campos!"));
        // Iris is person 7; the server's print log must list her after the welcome dialog.
        waitFor("logged", () -> printed(ana).contains("7"));
    }

    @Test
    public void kioskSearchTellsUnknownPeopleAndBadgesAlreadyPrinted() {
        staffAt(1);
        Activity kiosk = openKiosk();
        search(kiosk, "nobody@nowhere.example");
        // The unknown address gives a not-found dialog, dismissed before the next search.
        waitFor("not found", () -> dialogTexts().contains(app().getString(R.string.person_not_found)));
        press(Dialog.BUTTON_POSITIVE);

        // Bruno's badge was printed before.
        search(kiosk, "bruno.lima");
        waitFor("found", () -> find(kiosk, "Bruno Lima") != null);
        click(kiosk, "Bruno Lima");
        kiosk.findViewById(R.id.txtBtnPrint).performClick();
        // The print button refuses a badge the server already logged as printed.
        waitFor("refused", () -> dialogTexts().contains(app().getString(R.string.text_badge_already_printed)));
    }

    @Test
    public void kioskRegistersNewPersonAndPrintsTheirBadge() {
        Person ana = staffAt(1);
        Activity kiosk = openKiosk();
        register(kiosk, "Rosa Rosario Lima", "rosa.lima@pixel.example");

        // Waits for any welcome line first, since the full name is asserted only after the server
        // record is read.
        waitFor("printed", () -> dialogTexts().toString().contains("Welcome, "));
        JsonObject rosa = api("action=event.person.find&eventID=1&query=rosa.lima@pixel.example&tokenID=" + ana.getTokenID())
                .getAsJsonArray("data").get(0).getAsJsonObject();
        // Guards the name split: the first name ("Rosa") isn't cut out of the rest ("Rosario Lima").
        assertEquals("Rosa Rosario Lima", rosa.get("name").getAsString());
        assertTrue(dialogTexts().contains("Welcome, Rosa Rosario Lima!"));
        // Role comes from the form's fourth field; a kiosk registration is stored as approved
        // ("1").
        assertEquals("Photographer", rosa.get("role").getAsString());
        assertEquals("1", rosa.get("approved").getAsString());
        // The new person's ID, read from the server, must appear in event 1's print log.
        waitFor("logged", () -> printed(ana).contains(rosa.get("personID").getAsString()));
    }

    @Test
    public void kioskRefusesRegistrationWithKnownEmail() {
        Person ana = staffAt(1);
        Activity kiosk = openKiosk();
        register(kiosk, "Carla N.", "carla.nunes@ventura.example");

        // An address already at the event is refused with the not-acceptable message.
        waitFor("refused", () -> dialogTexts().contains(app().getString(R.string.not_acceptable_message)));
        // Still exactly one person with Carla's address, so the refused form created no duplicate.
        assertEquals(1, api("action=event.person.find&eventID=1&query=carla.nunes@ventura.example&tokenID=" + ana.getTokenID())
                .getAsJsonArray("data").size());
    }

    @Test
    public void nfcCardIsLinkedToPerson() {
        Person ana = staffAt(2);
        click(accessController(AccessControllerActivity.TYPE.accessControl), "Link NFC cards");
        // Cast so the test can hand the screen an NFC intent through onNewIntent.
        NfcSyncActivity nfc = (NfcSyncActivity) followStarted();
        waitFor("people", () -> find(nfc, "Carla Nunes") != null);
        click(nfc, "Carla Nunes");
        // After the click the screen shows her name while it waits for a card.
        waitFor("asks for her card", () -> texts(nfc).contains("Carla Nunes"));

        // Android hands the running screen the card held near the device.
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x3F, 0x11}, new int[0], new Bundle[0], 0)));
        // The card ID bytes 0x04, 0xA2, 0x3F, 0x11 are looked up as the upper-case hex string
        // 04A23F11.
        String byCard = "action=event.person.get&eventID=2&nfc=04A23F11&tokenID=" + ana.getTokenID();
        // A lookup by card has data only once the link is saved.
        waitFor("linked", () -> api(byCard).has("data"));
        assertEquals("Carla Nunes", api(byCard).getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        waitFor("told", () -> texts(nfc).contains(app().getString(R.string.nfc_sync_success)));
    }

    /* -------------------- helpers -------------------- */

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Ana, the event's admin, with the event open on a device with a rear camera she may use. */
    private static Person staffAt(int eventID) {
        // Each call signs Ana in again and opens the given event.
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, eventID);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at index 0 lets Camera.open() in scan find one, as it opens the
        // first back-facing camera.
        ShadowCamera.addCameraInfo(0, rear);
        return ana;
    }

    /** The access controller, as the event's menu opens it. */
    private static Activity accessController(AccessControllerActivity.TYPE type) {
        // The type extra picks which set of tools the controller shows.
        return launch(AccessControllerActivity.class, new Intent().putExtra("type", type));
    }

    private static JsonObject eventPerson(Person user, int eventID, int personID) {
        // Returns the first record in data; an empty result throws instead of returning null.
        return api("action=event.person.get&eventID=" + eventID + "&personID=" + personID + "&tokenID=" + user.getTokenID())
                .getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private static JsonObject activityPerson(Person user, int activityID, int personID) {
        return api("action=activity.person.get&activityID=" + activityID + "&personID=" + personID + "&tokenID=" + user.getTokenID())
                .getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** The people whose badges the server has printed at event 1. */
    private static List<String> printed(Person user) {
        List<String> ids = new ArrayList<>();
        // The log is the list inside the first data record; its IDs are read as strings, so
        // callers compare with "7" and not 7.
        for (JsonElement id : api("action=event.person.print.find&eventID=1&tokenID=" + user.getTokenID())
                .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("list")) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    /** A Brother label printer paired with the device over Bluetooth. */
    private static void bluetoothPrinter() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:80:77:31:01:07");
        shadowOf(printer).setName("Brother QL-820NWB");
        // A bonded set is what the settings screen and kiosk see as paired devices.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
    }

    /**
     * The kiosk as staff open it: Badge print, with the printer chosen in the printer settings
     * (stored as PrinterSettingsActivity stores it), and no download of the event's people first.
     */
    private static Activity openKiosk() {
        bluetoothPrinter();
        // Preferences file named after the settings class, mode 0 (private); commit writes them at
        // once, before the kiosk is opened.
        app().getSharedPreferences(PrinterSettingsActivity.class.getName(), 0).edit()
                .putString("connection", "bluetooth").putString("type", "brother")
                .putString("name", "Brother QL-820NWB").putString("address", "00:80:77:31:01:07").commit();
        // The kiosk also needs storage permission.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(accessController(AccessControllerActivity.TYPE.checkIn), "Badge print");
        // Accepts the printer dialog that Badge print shows.
        press(Dialog.BUTTON_POSITIVE);
        Activity kiosk = followStarted();
        press(Dialog.BUTTON_NEGATIVE);
        // The printer connection shows a dialog that closes once connected.
        waitFor("printer connected", () -> !ShadowDialog.getLatestDialog().isShowing());
        return kiosk;
    }

    /** Looks a person up on the kiosk, from its start screen or its search screen. */
    private static void search(Activity kiosk, String text) {
        // The start screen shows the search button; the search screen doesn't, so the click is
        // skipped there.
        if (find(kiosk, app().getString(R.string.printer_mode_search)) != null) click(kiosk, app().getString(R.string.printer_mode_search));
        ((EditText) kiosk.findViewById(R.id.searchView)).setText(text);
        kiosk.findViewById(R.id.txtBtnSearch).performClick();
        waitFor("searched", () -> true);
    }

    /** Fills the kiosk's registration, one field at a time, each followed by its Next button. */
    private static void register(Activity kiosk, String name, String email) {
        click(kiosk, app().getString(R.string.printer_mode_form));
        // Each pair is a field and its Next button, in the order the kiosk shows them; values
        // below match by index.
        int[][] steps = {{R.id.edtName, R.id.txtNextName}, {R.id.edtEmail, R.id.txtNextEmail},
                {R.id.edtPassword, R.id.txtPasswordNext}, {R.id.edtRole, R.id.txtNextRole}, {R.id.edtCompany, R.id.txtNextEmpresa}};
        String[] values = {name, email, "secret123", "Photographer", "Pixel Print"};
        for (int i = 0; i < steps.length; i++) {
            // Copied into locals so the lambda in waitFor can capture them.
            int field = steps[i][0], next = steps[i][1];
            // Each field shows only after the previous Next, hence the wait before typing.
            waitFor("field", () -> kiosk.findViewById(field).isShown());
            ((EditText) kiosk.findViewById(field)).setText(values[i]);
            kiosk.findViewById(next).performClick();
        }
        waitFor("sent", () -> true);
    }

    /** Shows the scanner's camera a QR code: one preview frame (NV21) with the code drawn in it. */
    private static void scan(Activity scanner, String code) throws Exception {
        int size = 240;
        // A 240 by 240 matrix of the code; true marks a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds a full luminance plane plus half as many chroma bytes: 240 × 240 × 3 / 2 =
        // 86400.
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            // Only the luminance plane is written: 0 for dark modules, 255 for light, and the
            // chroma bytes stay 0.
            for (int x = 0; x < size; x++) frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The view reads the frame's width and height from the camera's preview size, so it must
        // match the 240 used above.
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        ((ZBarScannerView) scanner.findViewById(R.id.zBarScannerView)).onPreviewFrame(frame, camera);
        // Released so that the next scan can open the camera again.
        camera.release();
        waitFor("scanned", () -> true);
    }

    /** Clicks the view showing this text, or the clickable row that holds it. */
    private static void click(Activity activity, String text) {
        View view = find(activity, text);
        // The error lists every text on screen, to show what the activity held instead.
        if (view == null) throw new AssertionError("no view shows " + text + " in " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        waitFor("clicked", () -> true);
    }

    private static View find(Activity activity, String text) {
        // Searches the whole window from its decor view.
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Presses a button of the dialog on top. */
    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Scanners and screens use both the framework and the support AlertDialog, so both are
        // handled; any other dialog type fails the cast.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        waitFor("pressed", () -> true);
    }

    /** The texts of the dialog on top, if one shows. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // A closed or absent dialog gives an empty list, so a contains check stays false until a
        // dialog shows.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }
}
