/*
 * Tests what the app does in the background by driving its screens with Robolectric and then
 * checking the result through `api(...)` queries to the server or through the texts, toasts and
 * notifications the app shows. Each test signs a person in through `AppTestBase` helpers, opens
 * event 1 where needed, acts, and then polls with `waitFor` until the expected state shows up.
 * `Tracking` keeps a static instance, so `freshTracking` clears it before every test. The private
 * helpers at the end hold the multi-step flows: the first start past the tutorial, the photo
 * upload (permission request, chooser result, crop result) and asking a question through its
 * dialog.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ProgressRequestBody;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.support.AppTestBase;
import com.dalmeria.inevent.support.KeptJobWork;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yalantis.ucrop.CropActivity;
import com.yalantis.ucrop.UCrop;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does in the background: tracking sent to the API, file upload with its progress
 * notification, the permissions asked for it, the old HttpClientHelper/DefAPI request path, the
 * database upgrade, the refresh throttle (UpdateManager) and crash reports.
 */
public class BackgroundTest extends AppTestBase {

    /**
     * The Robolectric application, used for intents, system services, shadows and the cache
     * directory where the test pictures are written.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Tracking keeps one buffer and token for the process: each test starts with none. */
    @Before
    public void freshTracking() throws Exception {
        // The static field is cleared by reflection, so the next use of `Tracking` starts from an
        // empty buffer. Otherwise records left by an earlier test would appear in this test's
        // batches and break the exact size checks.
        Field tracking = Tracking.class.getDeclaredField("tracking");
        tracking.setAccessible(true);
        tracking.set(null, null);
    }

    @Test
    public void trackingIsSentWhenTheScreenCloses() {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);

        // The event's feedback screen records its opening and sends what it recorded on closing.
        ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class).putExtra("eventID", 1)).setup();
        // Pausing, stopping and destroying the activity runs it through its closing lifecycle,
        // which is what makes the recorded opening get sent.
        feedback.pause().stop().destroy();

        // The check reads `tracking.find` on the server, so it asserts on what actually arrived
        // rather than on what the app still holds.
        waitFor("the tracking batch", () -> sentTracking(ana).size() == 1);
        JsonObject batch = sentTracking(ana).get(0);
        assertEquals(ana.getPersonID(), batch.get("personID").getAsInt());
        // The batch's `content` is a JSON string inside the JSON object, so it is parsed a second
        // time to get the array of records.
        JsonArray records = new JsonParser().parse(batch.get("content").getAsString()).getAsJsonArray();
        assertEquals(1, records.size());
        JsonObject record = records.get(0).getAsJsonObject();
        assertEquals("1", record.get("eventID").getAsString());
        assertEquals("action/feedback/event", record.get("target").getAsString());
        // Dates go in seconds.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - record.get("date").getAsLong()) < 60);

        // A record is sent once: the next screen's batch holds only its own.
        feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class).putExtra("eventID", 1)).setup();
        feedback.pause().stop().destroy();
        waitFor("the second batch", () -> sentTracking(ana).size() == 2);
        // The second batch has exactly one record, which shows the first record was dropped from
        // the buffer once it was sent.
        assertEquals(1, new JsonParser().parse(sentTracking(ana).get(1).get("content").getAsString()).getAsJsonArray().size());
    }

    @Test
    public void screenViewsAreTrackedUnderTheSignedInPerson() {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);

        // Each screen is opened and closed straight away, so each one produces a screen view that
        // is sent when it closes.
        Robolectric.buildActivity(ItineraryActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(NetworkingActivity.class).setup().pause().stop().destroy();

        List<String> views = new ArrayList<>();
        // `views` is cleared on every poll, so records counted on an earlier poll are not added
        // twice. The condition needs both the target and the signed-in person's ID as `targetID`.
        waitFor("both screen views", () -> {
            views.clear();
            for (JsonObject batch : sentTracking(ana)) {
                for (JsonElement record : new JsonParser().parse(batch.get("content").getAsString()).getAsJsonArray()) {
                    views.add(record.getAsJsonObject().get("target").getAsString() + " " + record.getAsJsonObject().get("targetID").getAsString());
                }
            }
            return views.contains("screen/itinerary " + ana.getPersonID()) && views.contains("screen/networking " + ana.getPersonID());
        });
    }

    @Test
    public void photoUploadShowsItsProgressAndAddsThePhoto() throws Exception {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);
        // Registered before the gallery opens, so the first progress event (0) is not missed.
        List<Integer> progress = listenToUploadProgress();
        PhotoActivity photos = launch(PhotoActivity.class, null);

        uploadAPicture(photos);

        waitFor("the photo on the server", () -> photosOnServer(ana).size() == 1);
        String url = photosOnServer(ana).get(0).getAsJsonObject().get("url").getAsString();
        assertTrue(url.endsWith(".jpg"));
        // The upload's notification went from 0 to 100 and now says the file is uploaded.
        assertEquals(Integer.valueOf(0), progress.get(0));
        // The last event seen must be 100, so the upload reported completion as its final
        // progress.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        Notification done = uploadNotification();
        assertEquals("File uploaded", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A progress maximum of 0 means the finished notification no longer carries a progress
        // bar.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The gallery, refreshed, shows it.
        RecyclerView grid = photos.findViewById(R.id.gridview);
        // The grid is polled because the gallery reloads its content only after the upload
        // finishes.
        waitFor("the photo in the gallery", () -> grid.getAdapter().getItemCount() == 1);
        assertTrue(texts(photos).contains("Content updated"));
    }

    @Test
    public void photoUploadWithoutConnectionIsNotifiedAsFailed() throws Exception {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);
        PhotoActivity photos = launch(PhotoActivity.class, null);
        // Going offline after launch lets the gallery open normally, so only the upload meets the
        // missing connection.
        offline();

        uploadAPicture(photos);

        waitFor("the failure notification", () -> uploadNotification() != null
                && "Upload failed".equals(String.valueOf(uploadNotification().extras.getCharSequence(Notification.EXTRA_TITLE))));
        // Checked after the failure notification appears, so the upload has ended and the server
        // still holds no photo.
        assertEquals(0, photosOnServer(ana).size());
    }

    @Test
    public void photoUploadRefusedByTheServerIsNotifiedAsFailed() throws Exception {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);
        PhotoActivity photos = launch(PhotoActivity.class, null);
        // The session ends on the server while the gallery is open.
        ana.setTokenID("expired-token");

        uploadAPicture(photos);

        waitFor("the failure notification", () -> uploadNotification() != null
                && "Upload failed".equals(String.valueOf(uploadNotification().extras.getCharSequence(Notification.EXTRA_TITLE))));
        // A refusal from the server also shows the screen's network-error text, not only the
        // failure notification.
        waitFor("the error message", () -> texts(photos).contains(photos.getString(R.string.snackbar_text_network_error)));
    }

    @Test
    public void photoUploadNeedsTheCameraAndStoragePermissions() {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);
        PhotoActivity photos = launch(PhotoActivity.class, null);

        // Denied: nothing is picked, and the screen says why.
        shadowOf(photos).clickMenuItem(R.id.action_file_upload);
        // The permissions asked for by the menu action; the assertion only requires that `CAMERA`
        // is among them.
        ShadowActivity.PermissionsRequest asked = shadowOf(photos).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.CAMERA));
        // One `PERMISSION_DENIED` per requested permission is passed back as the result, as if the
        // user refused every one.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        photos.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        waitFor("the denial", () -> texts(photos).contains("All permissions denied"));
        // `startedForResult` consumes the queued started intents, so a chooser started here would
        // have been found.
        assertNull(startedForResult(photos, Intent.ACTION_CHOOSER));

        // Where Android advises it, the reason is shown first; declining it counts as denied.
        for (String permission : asked.requestedPermissions) {
            // Set for every requested permission, so the next click takes the path that shows the
            // rationale dialog first.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        shadowOf(photos).clickMenuItem(R.id.action_file_upload);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The app needs your camera and storage to take or pick a picture.",
                shadowOf(rationale).getMessage().toString());
        // The negative button declines the rationale, and no chooser may follow it.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(startedForResult(photos, Intent.ACTION_CHOOSER));
    }

    @Test
    public void oldRequestPathDeliversResultsSignsOutOn401AndReportsNoConnection() throws Exception {
        Person ana = signedIn("ana.souza", "inevent123");
        openEvent(ana, 1);
        // The lecture is built from the first item the server returns for activity 1, and it is
        // set as current before `QuestionerActivity` is launched.
        Lecture lecture = new Lecture(api("action=activity.get&activityID=1&tokenID=" + ana.getTokenID())
                .getAsJsonArray("data").get(0).getAsJsonObject());
        GlobalContents.getGlobalContents(app).setCurrentLecture(lecture);
        QuestionerActivity questions = launch(QuestionerActivity.class, null);

        ask(questions, "Will the slides be shared?");
        waitFor("the answer", () -> "Your question was sent".equals(ShadowToast.getTextOfLatestToast()));
        // The server's own question list confirms the question was stored, not just that the toast
        // appeared.
        assertTrue(api("action=question.find&activityID=1&tokenID=" + ana.getTokenID()).toString()
                .contains("Will the slides be shared?"));

        // No connection: the delegate hears of it.
        ShadowToast.reset();
        offline();
        ask(questions, "Is there coffee?");
        waitFor("the network error", () -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
        ContentHelper.loadApiRegion(app);

        // A session the server no longer knows: signed out and back to the start.
        ana.setTokenID("expired-token");
        // The user is stored again carrying the token the server does not know, so the next
        // request is refused with 401.
        GlobalContents.getGlobalContents(app).setAuthenticatedUser(ana);
        ask(questions, "Anyone there?");
        // Signing out clears the authenticated user, and the next started activity must then be
        // `MainActivity`.
        waitFor("the sign-out", () -> GlobalContents.getGlobalContents(app).getAuthenticatedUser() == null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void aDatabaseOlderThanTheMigrationsIsRebuilt() throws Exception {
        // The database of an install at version 170: no cname on events yet, and a check-in made
        // offline that still waits to be sent.
        DatabaseHelper installed = new DatabaseHelper(app);
        SQLiteDatabase db = installed.getWritableDatabase();
        // Dropping `cname` gives the table the shape of the older install described above.
        db.execSQL("ALTER TABLE event DROP COLUMN cname");
        // One pending check-in with `sended` 0: after the rebuild, the count of pending requests
        // must be 0.
        db.execSQL("INSERT INTO pendingrequest (jsonEvent, module, sended) VALUES ('{\"code\":\"2\"}', 'CheckIn', 0)");
        // Version 170 makes the next open treat the file as an install older than the migrations.
        db.setVersion(170);
        // Closed here, so the app opens the file itself and runs its upgrade on it.
        installed.close();

        signedIn("ana.souza", "inevent123");
        Activity list = enterTheApp().get();
        waitFor("the events", () -> texts(list).contains("Dalmeria Tech Summit 2030"));

        DatabaseHelper rebuilt = ContentHelper.getDbHelper(list);
        // No pending request is left, so the old database was rebuilt rather than migrated with
        // its rows.
        assertEquals(0, rebuilt.getPendingRequestDao().countOf());
        // The events the list received are stored, in the table as it is now.
        waitFor("the stored event", () -> rebuilt.getEventDao().queryForId(1) != null);
    }

    @Test
    public void aMigrationThatFailsRebuildsTheDatabase() {
        // An install at version 180 whose events already have cname: the step to 181 adds it
        // again and fails.
        DatabaseHelper installed = new DatabaseHelper(app);
        // Only the version is lowered; the schema stays current, so the step to 181 meets a
        // `cname` that already exists.
        installed.getWritableDatabase().setVersion(180);
        installed.close();

        DatabaseHelper reopened = new DatabaseHelper(app);
        // The reopened database reports the current version, so the failed step ended in a rebuild
        // rather than staying at 180.
        assertEquals(DatabaseHelper.DATABASE_VERSION, reopened.getWritableDatabase().getVersion());
        reopened.close();
    }

    @Test
    public void eventListIsRefreshedAtMostEveryTenMinutes() {
        Person ana = signedIn("ana.souza", "inevent123");
        ActivityController<MainActivity> list = enterTheApp();
        waitFor("the events", () -> texts(list.get()).contains("Dalmeria Tech Summit 2030"));

        // Back on the list a moment later: it shows what it stored, without asking again.
        api("action=event.edit&eventID=1&key=name&value=Summit%20Renamed&tokenID=" + ana.getTokenID());
        // The list goes through its lifecycle back to resumed, as when a user returns to it
        // moments later.
        list.pause().stop().restart().start().resume();
        waitFor("the stored events", () -> texts(list.get()).contains("Dalmeria Tech Summit 2030"));
        // `waitFor` is used as a 1.5-second pause: the condition turns true only once the deadline
        // has passed.
        long end = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > end);
        // The renamed event must not appear, because the list showed its stored data and did not
        // request again within the throttle interval.
        assertFalse(texts(list.get()).contains("Summit Renamed"));
    }

    @Test
    public void aCrashReportReachesTheApi() throws Exception {
        // The app has started: ACRA's start-up work, which clears reports of older versions, is done.
        waitFor("ACRA's start", () -> PreferenceManager.getDefaultSharedPreferences(app).contains("acra.lastVersionNr"));
        // The report of an exception, made by ACRA as an uncaught one's is (the app goes on here).
        KeptJobWork.jobs.clear();
        KeptJobWork.items.clear();
        // The exception is made here, so its trace holds this test method, which is checked at the
        // end.
        ACRA.getErrorReporter().handleException(new IllegalStateException("The badge printer went away"));
        // `KeptJobWork` records the job and its work items; both are cleared first so index 0 is
        // this report's.
        waitFor("the sender's job", () -> !KeptJobWork.items.isEmpty());

        // Android starts the job's service, ACRA's own, and hands it the work.
        assertEquals(SenderService.class.getName(), KeptJobWork.jobs.get(0).getService().getClassName());
        // The service is created by Robolectric, as Android would create it for the scheduled job.
        SenderService sender = Robolectric.buildService(SenderService.class).create().get();
        // `onHandleWork` is not public, so it is called by reflection with the queued intent; this
        // runs the sending synchronously before the server is queried.
        Method work = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(sender, KeptJobWork.items.get(0).getIntent());

        // The report is read back from the server's `error.find`, with its stack trace as the
        // report sent it.
        JsonObject report = api("action=error.find").getAsJsonArray("data").get(0).getAsJsonObject();
        String trace = report.get("STACK_TRACE").getAsString();
        assertTrue(trace.startsWith("java.lang.IllegalStateException: The badge printer went away"));
        assertTrue(trace.contains("at " + BackgroundTest.class.getName() + ".aCrashReportReachesTheApi"));
    }

    /* -------------------- helpers of this area -------------------- */

    /** The app started for the first time: past the tutorial, on the event list. */
    private ActivityController<MainActivity> enterTheApp() {
        // `followStarted` returns the tutorial the first start hands on to; its Enter action then
        // starts `MainActivity` again.
        launch(MainActivity.class, null);
        Activity tutorial = followStarted();
        shadowOf(tutorial).clickMenuItem(R.id.action_enter);
        // A new controller is built from the intent the tutorial started, so callers can drive the
        // list's lifecycle themselves.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** What the activity started for a result that is of this action or class, if any. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String what) {
        // Started intents are consumed in order, and ones that do not match are discarded, so a
        // later call never sees them.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (what.equals(started.intent.getAction())
                    || (started.intent.getComponent() != null && what.equals(started.intent.getComponent().getClassName()))) {
                return started;
            }
        }
        // `null` when nothing matching was started, including when nothing was started at all.
        return null;
    }

    private List<JsonObject> sentTracking(Person user) {
        List<JsonObject> batches = new ArrayList<>();
        // The batches the server stored for the token's person, each still holding its records as
        // a JSON string.
        for (JsonElement e : api("action=tracking.find&tokenID=" + user.getTokenID()).getAsJsonArray("data")) {
            batches.add(e.getAsJsonObject());
        }
        return batches;
    }

    private JsonArray photosOnServer(Person user) {
        return api("action=photo.find&eventID=1&tokenID=" + user.getTokenID()).getAsJsonArray("data");
    }

    /** Upload from the gallery: permissions granted, a picture picked and cropped. */
    private void uploadAPicture(PhotoActivity photos) throws Exception {
        shadowOf(photos).clickMenuItem(R.id.action_file_upload);
        ShadowActivity.PermissionsRequest asked = shadowOf(photos).getLastRequestedPermission();
        // The permissions are granted on the shadow application first. The result array of zeros
        // matches `PERMISSION_GRANTED`, which is 0.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        photos.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        ShadowActivity.IntentForResult chooser = startedForResult(photos, Intent.ACTION_CHOOSER);
        File picture = new File(app.getCacheDir(), "stage.png");
        // A 600×400 blue PNG in the cache directory is the picture returned through the chooser.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's result is the file URI, which makes the gallery start the crop screen.
        shadowOf(photos).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen's answer (its stand-in can't write through a ContentResolver stream on
        // this JVM): the framed picture, written where the app asked.
        ShadowActivity.IntentForResult crop = startedForResult(photos, CropActivity.class.getName());
        // The cropped picture, the 400×400 top-left square as a JPEG, is written to the output
        // path the app put in the crop request.
        try (FileOutputStream out = new FileOutputStream(UCrop.getOutput(crop.intent).getPath())) {
            Bitmap.createBitmap(bitmap, 0, 0, 400, 400).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop request's extras are returned as the result, so the app finds the same output
        // path in it.
        shadowOf(photos).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtras(crop.intent));
    }

    private Notification uploadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the upload's ID, so it is `null` until the upload has
        // posted one.
        return shadowOf(manager).getNotification(com.dalmeria.inevent.service.FileService.UPLOAD_NOTIFICATION_ID);
    }

    /** The progress the upload reports to its notification. */
    public static class UploadProgress {
        /**
         * A synchronized list, since EventBus delivers by default on the thread that posts, which
         * need not be the test's thread.
         */
        public final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());

        @Subscribe
        public void onProgress(ProgressRequestBody.UploadProgressEvent e) {
            seen.add(e.progress);
        }
    }

    private static List<Integer> listenToUploadProgress() {
        UploadProgress progress = new UploadProgress();
        EventBus.getDefault().register(progress);
        return progress.seen;
    }

    private static void ask(QuestionerActivity questions, String question) {
        // The add action opens a dialog; its question field is filled and the positive button
        // sends it.
        shadowOf(questions).clickMenuItem(R.id.action_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editQuestion)).setText(question);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
