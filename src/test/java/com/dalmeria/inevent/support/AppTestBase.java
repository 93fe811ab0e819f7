package com.dalmeria.inevent.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FcmMessagingService;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.network.DefAPI;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yalantis.ucrop.CropActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;

import org.acra.ACRA;
import org.acra.builder.ReportExecutor;
import org.acra.util.StubCreator;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the API replacement of stubs/, started on loopback with the
 * tests' own data (testdata.json). The app is pointed at it through the region maps that it reads
 * when it starts; the tests trust the server's loopback certificate (see surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static Process api;
    private static String apiData;
    private static String apiPort;

    @BeforeClass
    public static void startTestApi() throws IOException {
        startApi("src/test/resources/testdata.json");
    }

    @AfterClass
    public static void stopApi() {
        api.destroy();
    }

    /**
     * Starts the API replacement with the records of a data file, in a process of its own as a
     * server is, and points the app at it: the region maps that it reads as it starts, and the
     * base url that it gives the crash reporter before that.
     */
    public static void startApi(String dataFile) throws IOException {
        apiData = dataFile;
        apiPort = runApi("0");
        String host = "127.0.0.1:" + apiPort;
        NetworkHelper.baseURL = "https://" + host + "/api/";
        for (String region : new String[]{"na", "eu"}) {
            NetworkHelper.regionHosts.put(region, "https://" + host + "/api/");
            DefAPI.regionHosts.put(region, host);
        }
    }


    private static String runApi(String port) throws IOException {
        // Surefire hands the test class path to the forked JVM under this name.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        api = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                ApiServer.class.getName(), apiData, port).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        return new BufferedReader(new InputStreamReader(api.getInputStream())).readLine();
    }

    /** The device's media store, where the app stores the pictures that it shares. */
    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The app's statics outlive a test in Robolectric: each test starts with a new bus, none signed
     * in, and the server started from its data file again (on its port).
     */
    @After
    public void resetStatics() throws Exception {
        // The test's requests and background work end first: late, they would write into the next
        // test's database or bus.
        settleAppWork();
        api.destroy();
        api.waitFor();
        runApi(apiPort);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (Field f : GlobalContents.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        // ORMLite keeps one open database helper for the process: close it, so that the next test
        // opens its own fresh database (and not the previous test's).
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) ((OrmLiteSqliteOpenHelper) helper.get(null)).close();
        OpenHelperManager.setHelper(null);
        // FileProvider keeps the folders of the first test's files (each test has its own).
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // ACRA starts once a process (a second init does nothing): each test's app starts it anew,
        // with its own files and the API's address, and the exception handler it replaced is back.
        Field reporter = ACRA.class.getDeclaredField("errorReporterSingleton");
        reporter.setAccessible(true);
        if (ACRA.isInitialised()) {
            Field executor = reporter.get(null).getClass().getDeclaredField("reportExecutor");
            executor.setAccessible(true);
            Field previous = ReportExecutor.class.getDeclaredField("defaultExceptionHandler");
            previous.setAccessible(true);
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(executor.get(reporter.get(null))));
        }
        reporter.set(null, StubCreator.createErrorReporterStub());
        // DAOs kept in statics would still read the previous test's database.
        for (Class<?> model : new Class<?>[]{UpdateManager.class, Lecture.class}) {
            for (Field f : model.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Dao.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** No connection: every request of the app goes to a loopback port where nothing listens. */
    public static void offline() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RetrofitUrlManager.getInstance().setGlobalDomain("https://127.0.0.1:" + port + "/");
    }

    /** Waits (up to 5 s each) until the app's requests and the bus's background threads are done. */
    public static void settleAppWork() {
        try {
            for (Field f : NetworkHelper.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object held = Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
                OkHttpClient client = held instanceof OkHttpClient ? (OkHttpClient) held
                        : held instanceof Retrofit ? (OkHttpClient) ((Retrofit) held).callFactory() : null;
                if (client != null) settle(() -> client.dispatcher().runningCallsCount() > 0);
            }
            // The bus's background threads (a pool that all buses share).
            Field executor = EventBus.class.getDeclaredField("executorService");
            executor.setAccessible(true);
            ThreadPoolExecutor background = (ThreadPoolExecutor) executor.get(EventBus.getDefault());
            settle(() -> background.getActiveCount() > 0);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits while the work is busy, 5 s at most. */
    private static void settle(BooleanSupplier busy) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; busy.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /** Asks the API replacement directly, e.g. api("action=event.find&companyID=148"); answers its JSON. */
    public static JsonObject api(String query) {
        try {
            Request request = new Request.Builder().url(NetworkHelper.regionHosts.get("eu") + "?" + query).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return new JsonParser().parse(response.body().string()).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Given state: a user signed in through the API, stored as the app stores it. */
    public static Person signedIn(String username, String password) {
        JsonObject answer = api("action=person.signIn&companyID=148&username=" + username + "&password=" + password);
        Person person = new Person(answer.getAsJsonArray("data").get(0).getAsJsonObject());
        GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication()).setAuthenticatedUser(person);
        return person;
    }

    /** Given state: the event that the user has open, stored as the app stores it (with the user's level there and its tools). */
    public static Event openEvent(Person user, int eventID) {
        JsonObject answer = api("action=event.get&eventID=" + eventID + "&tokenID=" + user.getTokenID());
        Event event = new Event(answer.getAsJsonArray("data").get(0).getAsJsonObject());
        GlobalContents contents = GlobalContents.getGlobalContents(RuntimeEnvironment.getApplication());
        contents.setCurrentEvent(event);
        contents.storeCurrentEventForSession();
        // As EventListFragment opens an event: the user's level there, and the event's tools.
        user.setLevel(Integer.parseInt(event.getLevel().isEmpty() ? "0" : event.getLevel()));
        contents.setAuthenticatedUser(user);
        JsonObject tool = api("action=event.tool.get&eventID=" + eventID + "&tokenID=" + user.getTokenID());
        GlobalContents.setTool(new Tool(tool.getAsJsonArray("data").get(0).getAsJsonObject()), RuntimeEnvironment.getApplication());
        return event;
    }

    /** Lets the main looper and the app's network threads run until the condition holds (10 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                // The main looper's clock moves on too, so that frames and delayed posts run.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Launches an activity as Android would and returns it once created and resumed. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The activity that the app asked Android to start last, launched as Android would. */
    public static Activity followStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the event's row in the event list, then waits for what the app does once the server
     * has answered: the list hands on to the next screen (and finishes), or a dialog asks the
     * user something (an access code, a ticket).
     */
    public static void openEventRow(Activity list, String name) {
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), name) != null) {
                rows.getChildAt(i).performClick();
                waitFor("the event's flow", () -> list.isFinishing() || question() != null);
                return;
            }
        }
        throw new AssertionError(name + " is not on the list");
    }

    /** The dialog on screen that asks the user something (not one that shows progress), or null. */
    public static AlertDialog question() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    /** A photo in the phone's storage, as the gallery hands it over. */
    private static Uri photoInGallery() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The user picks a photo in the chooser the screen opened and frames it in the crop screen;
     * the cropped file goes back to the screen.
     */
    public static void pickAndCropPhoto(Activity screen) throws IOException {
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photoInGallery()));
        Activity crop = followStarted();
        assertTrue(crop instanceof CropActivity);
        waitFor("the crop frame", () -> crop.getWindow().getDecorView().getWidth() > 0);
        find(crop.getWindow().getDecorView(), "OK").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(screen).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    /** The shown view, in the view or under it, whose text is this text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first record of an answer's data. */
    public static JsonObject data(JsonObject answer) {
        return answer.getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** Taps an item of an event's bottom bar; the screen loads its tab a moment later. */
    public static void tap(EventActivity screen, int tabId) {
        Fragment before = screen.currentFragment;
        screen.findViewById(tabId).performClick();
        waitFor("the tab's fragment", () -> screen.currentFragment != before && screen.currentFragment.getView() != null);
    }

    /** Opens an entry of an event's menu tab, as a user taps it. */
    public static Activity openFromMenu(EventActivity screen, String entry) {
        tap(screen, R.id.tab_menu);
        waitFor("the menu's entries", () -> texts(screen).contains(entry));
        ListView menu = screen.findViewById(R.id.menuListView);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((Tab) menu.getItemAtPosition(i)).getTitle().equals(entry)) shadowOf(menu).performItemClick(i);
        }
        return followStarted();
    }

    /** Delivers a push as the host's push service does. */
    public static void push(Intent message) {
        Robolectric.buildService(FcmMessagingService.class, message).create().startCommand(0, 1);
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** Every text that the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Adds the texts that the view and the views under it show, in layout order. */
    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
