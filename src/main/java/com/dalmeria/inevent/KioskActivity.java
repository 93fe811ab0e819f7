/*
 * Runs a self-service badge station. It shows one fragment per step, such as the mode selector,
 * camera scan, search, registration, feedback form, NFC sync and data confirmation, and hands the
 * chosen person to a shared PrinterHelper for printing. Server and print work goes through
 * EventBus: a method posts a request event and an @Subscribe handler here receives the result, so
 * most flows are split between a posting method and a handler. These paths share the current
 * screen and fragment, the registration and feedback JSON, the list of already-printed person IDs
 * (refreshed from the server on a timer) and the serial-printing iterator. Kiosk toggles are kept
 * in a private SharedPreferences file and read back in onCreate, and the settings screen opens
 * only after a numeric code check.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.PrinterCameraFragment;
import com.dalmeria.inevent.fragment.PrinterConfirmDataFragment;
import com.dalmeria.inevent.fragment.PrinterFormFragment;
import com.dalmeria.inevent.fragment.PrinterModeSelectorFragment;
import com.dalmeria.inevent.fragment.PrinterPersonSearchFragment;
import com.dalmeria.inevent.fragment.PrinterPreferenceFragment;
import com.dalmeria.inevent.fragment.PrinterRegistrationFragment;
import com.dalmeria.inevent.fragment.PrinterSettingsFragment;
import com.dalmeria.inevent.fragment.PrinterSyncNfcFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.PreCacheHelper;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.NetworkStateMonitor;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.NewTextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements NetworkStateMonitor.Listener so that onNetworkStateChange can show or hide the
 * offline banner. The monitor is created in setupListeners and released and nulled in onPause, so
 * each resume builds a new one.
 */
public class KioskActivity extends ToolbarActivity implements NetworkStateMonitor.Listener {

    /**
     * Compared with the row count of the local person table in onCreate. When more than 10000
     * people are already stored, the pre-cache offer is not shown.
     */
    public static final long AUTOMATIC_PRE_CACHE_THRESHOLD = 10000;
    public static final String TAG = "NPActivity";
    /**
     * Milliseconds passed to handler.postDelayed for the idle timeout: 180000 ms is three minutes.
     * The same value also sets how often the printed-labels list is refreshed.
     */
    public static final int TIME_GO_BACK_MAIN_MENU = 180000;

    /**
     * Interval at which doRunPrintedLoop asks the server again for the IDs of people whose labels
     * were printed (three minutes).
     */
    private static final int PRINTED_REFRESH_TIME = TIME_GO_BACK_MAIN_MENU;

    private ViewGroup container;
    /**
     * Banner that onNetworkStateChange shows while the device is offline.
     */
    private TextView offlineMode;

    /**
     * saveSp, loadSp and hasSp all open the same private file, named by this class's fully
     * qualified name, so keys written here are the keys read back in onCreate. apply() writes in
     * the background.
     */
    public void saveSp(String key, Boolean bool) {
        SharedPreferences prefs = getSharedPreferences(KioskActivity.class.getName(), MODE_PRIVATE);
        prefs.edit().putBoolean(key, bool).apply();
    }

    /**
     * Returns false for a key that was never saved, so it cannot tell "never set" from "set to
     * false". onCreate pairs it with hasSp for switchCamera and syncNfc for that reason.
     */
    public boolean loadSp(String key) {
        SharedPreferences prefs = getSharedPreferences(KioskActivity.class.getName(), MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public boolean hasSp(String key) {
        SharedPreferences prefs = getSharedPreferences(KioskActivity.class.getName(), MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * Generic one-method callback. onCallback has package access, so an implementation must be in
     * this package to override it.
     */
    public abstract static class Callback<T> {
        abstract void onCallback(T t);
    }

    /**
     * Each value's toString() is the fragment tag in loadFragment and is saved with the instance
     * state. That lets onResume find the fragment for the restored screen again.
     */
    public enum Screen {
        ModeSelector,
        Camera,
        Registration,
        Form,
        Search,
        Preference,
        ConfirmData,
        Settings,
        RequestCode,
        SyncNfc,
    }

    /**
     * Current screen and its fragment. Back presses and the after-job logic branch on both, so
     * loadFragment updates them together.
     */
    private Screen screen;
    private BackPressedListener fragment;

    private Handler handler;
    /**
     * Created on first use by the result dialogs to dismiss themselves after a few seconds.
     */
    private Handler handlerDialog;
    /**
     * Posted with TIME_GO_BACK_MAIN_MENU as its delay when a screen opens and lockScreen is off.
     * It is removed when the mode selector or settings open. This single instance is the only one
     * ever posted or removed, so one removeCallbacks clears every pending copy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Stops a second code dialog from opening while one is showing. The dialog's dismiss listener
     * clears it.
     */
    private boolean clickShowMenuSettingsLoading = false;

    /**
     * Wrapper whose helper lives in a static field, so the same PrinterHelper, with its printer
     * connection, carries over when the activity is recreated.
     */
    private PrinterHelperModel printerHelperModel;
    private Person person;

    /**
     * Listener instances are built once, in setupListeners, and handed to each fragment every time
     * loadFragment or onResume attaches it.
     */
    private PrinterConfirmDataFragment.OnConfirmedData onConfirmedData;
    private PrinterCameraFragment.OnCameraDetectedListener onCameraDetectedListener;
    private PrinterFormFragment.OnFeedbackStatusChangedListener onFeedbackStatusChangedListener;
    private PrinterRegistrationFragment.OnRegistrationListener onRegistrationListener;
    private PrinterPersonSearchFragment.OnSearchFound onPersonSearchFound;
    private PrinterSyncNfcFragment.NfcListener onNfcListener;
    private PrinterHelper.OnStatusUpdateListener onStatusUpdateListener;
    private PreCacheHelper.OnPreCacheUpdateListener onPreCacheUpdateListener;
    public NetworkStateMonitor networkStateMonitor;

    /**
     * Set when form feedback is submitted and cleared when the enrollment answer arrives or
     * submission fails. It keeps a second tap from enrolling the same person twice.
     */
    private boolean registrationInProcess = false;
    public boolean form = false;
    public boolean lockScreen = false;
    public boolean ignorePreCache = false;
    public boolean syncNfc = false;
    public boolean initCleanRegistration;
    private boolean lockBackButton;
    public Event event;
    public Person user;
    public Person viewHolderPerson;
    public Tool tool;

    /**
     * Person IDs that already have a badge. printBadge reads and appends, onPrintedListLoaded
     * replaces the contents with the server list on a background thread, and a failed print
     * removes an ID. Every access is synchronized on this activity.
     */
    private List<Integer> printedIDs = new ArrayList<>();
    /**
     * Answers from the registration fragment, then the feedback answers from the form. Both are
     * cleared when the mode selector opens and are saved as JSON strings in onSaveInstanceState.
     */
    private JsonObject registrationData;
    private JsonArray feedbackData;
    private PrinterProvider.Printer printer;

    /**
     * Placeholder type mapped to its text. It stays null until onPlaceholdersLoaded fills it, and
     * getTextForKey falls back to the caller's default until then.
     */
    private HashMap<String, String> placeholders = null;

    private Handler printedHandler;
    private Runnable printedRunnable;

    /**
     * serialPrinting marks a batch run. While it is true, onPrintStart skips the per-badge dialog
     * and onPrintEnd moves the iterator forward instead of showing a result. Clearing it makes the
     * next serialPrintingLoopNext call stop the batch.
     */
    private boolean serialPrinting = false;
    private ProgressDialog serialPrintingDialog = null;
    /**
     * Database cursor over the people to print in the current batch. It is closed and nulled
     * whenever a batch starts again or ends.
     */
    private CloseableIterator<Person> serialPrintingIt = null;
    private ProgressDialog progressDialog;
    public ImageView cover;

    private ImageView imgBack;
    private NewTextView imgMenuSettings;
    private TextView txtMenuCloseSettings;

    public boolean switchCamera = false;
    /**
     * delayedHide queues message 0 here, and onWindowFocusChanged drops it when focus is lost.
     */
    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    public boolean multiEvent = false;
    /**
     * -1 selects every stored participant. Any other value is a list ID from the server, whose
     * enrolled members are loaded into listPeopleId before printing.
     */
    private int listID = -1;
    private List<Integer> listPeopleId = new ArrayList<>();
    /**
     * Keep the range the user typed while the members of the chosen list are fetched, so
     * onGetPeopleAtList can resume doSerialPrinting with them.
     */
    private int listStart = 0;
    private int listEnd = 0;
    /**
     * Kept in step with listIDsList by index: the name at position i belongs to the ID at position
     * i.
     */
    private List<String> listNamesList = new ArrayList<>();
    private List<Integer> listIDsList = new ArrayList<>();
    private boolean showMenuSettings;
    /**
     * Set by the FeedbackHelperTotem callback in onCreate once the form loads. It stays null if
     * that load fails or has not finished.
     */
    public List<FeedbackHelperTotem.Data> dataList = null;

    private GlobalContents globalContents;
    private PreCacheHelper preCacheHelper;

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    /**
     * Message offered for NFC push while the activity is resumed. Built only when syncNfc is on.
     */
    private NdefMessage mNdefPushMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);

        // Only the offline banner and the buttons below are looked up here. The fragments go into
        // the view with id container.
        container = findViewById(R.id.container);
        offlineMode = findViewById(R.id.offlineMode);
        // Must run before PreCacheHelper and PrinterHelper are built further down, because both
        // receive listener fields that are still null until this call fills them.
        setupListeners();

        handler = new Handler();
        // The ViewModel is scoped to this activity, but its helper is static, so after a rotation
        // get() returns the helper created earlier.
        printerHelperModel = ViewModelProviders.of(this).get(PrinterHelperModel.class);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        imgMenuSettings = findViewById(R.id.imgMenuSettings);
        imgMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickShowMenuSettings();
            }
        });

        txtMenuCloseSettings = findViewById(R.id.txtMenuCloseSettings);
        txtMenuCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickShowMenuSettings();
            }
        });

        // Registered before any request is posted so the result handlers can receive the answers.
        // onPause unregisters and onResume registers again.
        EventBusHelper.register(EventBus.getDefault(), this);

        // The signed-in user and the current event come from app-wide state, not from the intent.
        this.globalContents = GlobalContents.getGlobalContents(this);
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();

        /* Save/Restore fields */
        if (savedInstanceState == null) {
            // Fresh start: the printer and multi-event flag come from the launch intent,
            // defaulting to null and false, and the mode selector becomes the first screen.
            if (getIntent().getExtras() != null) {
                printer = getIntent().getExtras().getParcelable("printer");
                multiEvent = getIntent().getExtras().getBoolean("multiEvent", false);
            } else {
                printer = null;
                multiEvent = false;
            }
            loadFragment(Screen.ModeSelector, null);
        } else {
            // Restoring after recreation. onSaveInstanceState always writes these booleans, so
            // their true defaults apply only to a bundle without them. lockScreen is read again
            // from preferences further down in this method.
            printer = savedInstanceState.getParcelable("printer");
            screen = (Screen) savedInstanceState.getSerializable("screen");
            form = savedInstanceState.getBoolean("form", true);
            lockScreen = savedInstanceState.getBoolean("lockScreen", true);
            multiEvent = savedInstanceState.getBoolean("multiEvent", true);
            lockBackButton = savedInstanceState.getBoolean("lockBackButton", false);

            try {
                // When no JSON was saved the defaults "{}" and "[]" are parsed, so after a restore
                // these fields hold empty JSON rather than null. A parse error is ignored and
                // leaves them unchanged.
                String source = savedInstanceState.getString("registrationData", "{}");
                String sourceFeedback = savedInstanceState.getString("feedbackData", "[]");
                JsonParser jsonParser = new JsonParser();
                registrationData = jsonParser.parse(source).getAsJsonObject();
                feedbackData = jsonParser.parse(sourceFeedback).getAsJsonArray();
            } catch (Exception ignored) {
            }
        }

        // Receives the pre-cache listener from setupListeners, which reports the download's
        // success, failure or cancel.
        preCacheHelper = new PreCacheHelper(this, onPreCacheUpdateListener, event, user);

        // UpdateManager is consulted under this key with 1800000L before the pre-cache question is
        // asked, so the offer is not shown every time the activity starts.
        if (UpdateManager.shouldUpdate("networking/people-pre-cache", this, 1800000L)) {
            /*
             * Offer to download all participants' data without scanning the QR Code,
             * unless running on multi-event mode or the local cache is already large.
             */

            boolean eventPreCache = !multiEvent;
            // Counts the cached people. An error while counting leaves the offer enabled, unless
            // multi-event mode already turned it off.
            try {
                if (ContentHelper.getDbHelper(this).getPersonDao().countOf() > AUTOMATIC_PRE_CACHE_THRESHOLD) {
                    eventPreCache = false;
                }
            } catch (Exception e) {
            }

            if (eventPreCache) {
                menuPreCacheData();
            }
        }

        // The map is never restored, so each new instance asks for the texts again. The answer is
        // handled in onPlaceholdersLoaded.
        if (placeholders == null) {
            loadPlaceholders();
        }

        // Starts loading the printed list at once and then on every PRINTED_REFRESH_TIME.
        doRunPrintedLoop();

        // Saved kiosk toggles. They override the lockScreen value restored from the bundle above.
        lockScreen = loadSp("lockScreen");
        switchCamera = loadSp("switchCamera");
        ignorePreCache = loadSp("skipPreCache");
        syncNfc = loadSp("syncNfc");

        // First launch only: the camera switch defaults to on for phones and off for tablets
        // (R.bool.isTablet) and is saved, so later launches use the stored value.
        if (!hasSp("switchCamera")) {
            switchCamera = !getResources().getBoolean(R.bool.isTablet);
            saveSp("switchCamera", switchCamera);
        }

        tool = GlobalContents.getTool(this);

        // NFC sync needs an NFC-capable tool, and a saved choice can only turn it off. For
        // example, a saved true with tool.isNfc() false gives false, while no saved value gives
        // whatever the tool reports.
        if (hasSp("syncNfc")) {
            syncNfc = tool.isNfc() && syncNfc;
        } else {
            syncNfc = tool.isNfc();
        }

        // True when badges should be printed. It becomes false only for an NFC tool whose event
        // printer says not to print after an NFC sync.
        boolean nfc = true;

        if (tool.isNfc() && !EventPrinter.fromBD(this, event.getEventID()).isNfcShouldPrint()) {
            nfc = false;
        }

        // In debug mode, or when nothing will be printed, a placeholder printer gives
        // PrinterHelper something to wrap. No connection is tried: doConnectPrinter returns at
        // once in debug mode, and the connect call below runs only when nfc is true.
        if (AccessControllerFragment.DEBUG_MODE || !nfc) {
            if (AccessControllerFragment.DEBUG_MODE) {
                ToastHelper.make("DEBUG MODE ENABLED!", this);
            }
            // Placeholder printer when in debug mode or when badges are not printed
            printer = new PrinterProvider.Printer("aa:bb:cc:dd:ee", "debug");
        } else if (printer == null) {
            // Printing is needed but no printer was passed in. The activity closes, and the return
            // keeps the rest of onCreate from using a helper that was never created.
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_device_too_old);
            finish();
            return;
        }

        // First creation builds the shared helper and connects it. When a helper already exists,
        // as after a rotation, it is re-pointed at this instance's listener and current event and
        // reloads its event printer.
        if (printerHelperModel.get() == null) {
            printerHelperModel.set(new PrinterHelper(printer, this, onStatusUpdateListener, AccessControllerFragment.DEBUG_MODE));

            if (nfc) {
                doConnectPrinter();
            }
        } else {
            printerHelperModel.get().setOnStatusUpdate(onStatusUpdateListener);
            printerHelperModel.get().setEvent(event);
            printerHelperModel.get().doLoadEventPrinter(this);
        }

        cover = findViewById(R.id.cover);
        // Shows the event printer's background at once. onEventPrinterLoaded loads it once more
        // through Picasso when the printer settings arrive.
        String coverUrl = printerHelperModel.get().getEventPrinter().getPrinterBackground(event, this);
        globalContents.getImageLoader(coverUrl, cover);

        // Asks for the tool settings again and refreshes placeholders. toolLoaded then resets
        // syncNfc from the new tool.
        refreshTool();

        (new FeedbackHelperTotem(new FeedbackHelperTotem.FeedbackListener() {
            @Override
            public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> data) {
                dataList = data;
            }

            @Override
            public void feedbackLoadError() {

            }

            @Override
            public void onFeedbackBack() {

            }

            @Override
            public void onFeedbackNext(FeedbackHelperTotem.TYPE type) {

            }

            @Override
            public void onFeedbackSubmit(JsonArray jsonArray) {

            }

            @Override
            public void feedbackViewsNoFeedback() {

            }

            @Override
            public void feedbackViewsSuccess() {

            }
        })).loadFeedback(FeedbackHelperTotem.SELECTION.form, user, event.getEventID());

        if (printerHelperModel.get() != null) {
            // Applies the saved front/back printing choice, which is false when it was never
            // saved.
            printerHelperModel.get().setFrontBack(loadSp("frontBack"));
        }

        // NFC setup happens only when sync is on. resolveIntent first hands the launch intent to
        // the NFC sync fragment, but only if that fragment is already current.
        if (syncNfc) {
            resolveIntent(getIntent());

            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) {
                ToastHelper.make("Please enable NFC!", this);
            }

            // Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
            int flag = 0;

            // From API 31 a PendingIntent must declare whether it is mutable. FLAG_MUTABLE lets
            // the system add the scanned tag's extras to it.
            if (Build.VERSION.SDK_INT >= 31) {
                flag = PendingIntent.FLAG_MUTABLE;
            }

            // SINGLE_TOP sends tag intents to this running instance through onNewIntent instead of
            // starting a new activity.
            mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);

            // Create a NDEF Message to immediatelly push a message to an NFC device.
            mNdefPushMessage = new NdefMessage(new NdefRecord[]{
                    NfcHelper.newTextRecord("Message from NFC Reader :-)", Locale.ENGLISH, true)});
        }
    }

    public void hideKeyboard() {
        try {
            // Uses the coordinator layout's window token. Any exception, for example when the
            // window is gone, is ignored.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(coordinatorLayout.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the visible fragment. The fragment is reused by its tag when the manager still has it
     * and is otherwise created. Its listener is always set again, since a fragment restored by the
     * system comes back without one. Then every fragment is detached and the target is added or
     * attached, so only the target is shown. lastScreen tells the new screen where the user came
     * from.
     */
    public void loadFragment(Screen screen, Screen lastScreen) {
        Fragment fragment = null;
        FragmentManager fm = getSupportFragmentManager();

        String tag = screen.toString();

        switch (screen) {
            case ModeSelector:
                // The mode selector is the home screen, so any pending idle timeout is cancelled.
                handler.removeCallbacks(runnable);
                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterModeSelectorFragment();
                    PrinterModeSelectorFragment modeSelectorFragment = (PrinterModeSelectorFragment) fragment;
                    // updateForm runs here only for a new instance. A reused one is refreshed from
                    // onEventPrinterLoaded when the printer settings arrive.
                    modeSelectorFragment.updateForm();
                }

                hideKeyboard();
                imgBack.setVisibility(View.GONE);
                break;
            case Registration:
                // The timeout is scheduled only when the kiosk is not locked to a single screen.
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }

                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterRegistrationFragment();
                }

                ((PrinterRegistrationFragment) fragment).setOnRegistrationListener(onRegistrationListener);

                // Asks again for placeholders if the first request left the map empty, because
                // registration needs their texts.
                if (placeholders == null) {
                    loadPlaceholders();
                }

                imgBack.setVisibility(View.VISIBLE);
                break;
            case Camera:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }

                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterCameraFragment();
                }

                PrinterCameraFragment cameraFragment = (PrinterCameraFragment) fragment;
                cameraFragment.setOnCameraDetectedListener(onCameraDetectedListener);

                hideKeyboard();
                imgBack.setVisibility(View.VISIBLE);
                break;
            case Form:
                renewTiming();

                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterFormFragment();
                    // Arguments are set only on a new instance. A reused fragment keeps the bundle
                    // it was created with.
                    fragment.setArguments(setupFormBundle());
                }

                PrinterFormFragment formFragment = (PrinterFormFragment) fragment;
                formFragment.setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
                // Clears answers left from the previous person, because the form fragment is
                // reused between registrations.
                formFragment.reset();

                imgBack.setVisibility(View.VISIBLE);
                break;
            case Search:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }

                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterPersonSearchFragment();
                    fragment.setArguments(setupFormBundle());
                }

                PrinterPersonSearchFragment personSearchFragment = (PrinterPersonSearchFragment) fragment;
                personSearchFragment.setOnSearchFound(onPersonSearchFound);
                imgBack.setVisibility(View.VISIBLE);
                break;
            case SyncNfc:
                renewTiming();

                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterSyncNfcFragment();
                }

                PrinterSyncNfcFragment nfcFragment = (PrinterSyncNfcFragment) fragment;
                // The sync fragment reports success or failure through onNfcListener, which
                // decides whether to confirm and print.
                nfcFragment.setNfcListener(onNfcListener);
                break;
            case Preference:
                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterPreferenceFragment();
                }
                break;
            case ConfirmData:
                renewTiming();

                fragment = fm.findFragmentByTag(tag);

                if (fragment == null) {
                    fragment = new PrinterConfirmDataFragment();
                }

                PrinterConfirmDataFragment confirmDataFragment = (PrinterConfirmDataFragment) fragment;
                confirmDataFragment.setOnConfirmedData(onConfirmedData);
                // ConfirmData gets lastScreen so it knows which screen the person came from.
                confirmDataFragment.setLastScreen(lastScreen);
                break;
        }

        FragmentTransaction ft = fm.beginTransaction();

        // Every fragment is detached, including the target if it is attached now, so reattaching
        // it below shows it alone in the container.
        List<Fragment> fragments = fm.getFragments();

        if (fragments != null) {
            for (Fragment f : fragments) {
                ft.detach(f);
            }
        }

        // New fragments are added under their screen tag so the next call finds and reattaches
        // them instead of making another.
        if (fm.findFragmentByTag(tag) == null) {
            ft.add(R.id.container, fragment, tag);
        } else {
            ft.attach(fragment);
        }

        // Allowing state loss lets a switch triggered by a late callback go through after
        // onSaveInstanceState, though such a switch may not survive recreation.
        ft.commitAllowingStateLoss();
        // Every fragment built in the switch implements BackPressedListener, which onBackPressed
        // and doOperateAfterJob rely on.
        this.fragment = (BackPressedListener) fragment;
        this.screen = screen;

        // Going home discards a half-finished registration. Opening registration again discards
        // feedback answers from the last person.
        if (this.screen == Screen.ModeSelector) {
            registrationData = null;
            feedbackData = null;
        } else if (this.screen == Screen.Registration) {
            feedbackData = null;
        }

        // Coming from the mode selector into registration wipes the reused fragment's fields so
        // the next person starts blank.
        if (lastScreen == Screen.ModeSelector && screen == Screen.Registration) {
            ((PrinterRegistrationFragment) fragment).setClearViews();
        }

        invalidateOptionsMenu();
    }

    /**
     * Shows a "connecting" dialog on the UI thread, because this is also called from the
     * background connect handler. It then posts EventConnectPrinter, which connectPrinter handles
     * off the main thread.
     */
    private void doConnectPrinter() {
        if (AccessControllerFragment.DEBUG_MODE) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                createProgressDialog(getString(R.string.progress_connecting_to_printer));
            }
        });

        EventBus.getDefault().post(new KioskActivity.EventConnectPrinter());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter(KioskActivity.EventConnectPrinter event) throws InterruptedException {
        Log.d(TAG, "connectPrinter ASYNC");

        if (!printerHelperModel.get().connect()) {
            Thread.sleep(5000);
            doConnectPrinter();
        } else {
            printerHelperModel.get().setOnStatusUpdate(onStatusUpdateListener);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Returns false only when there is no registration data. Otherwise it posts the enrollment
     * request; the answer arrives in onPersonRegistered or onPersonRegistrationError.
     */
    private boolean doRegisterPerson() {
        if (registrationData == null) {
            return false;
        }

        createProgressDialog(getString(R.string.progress_please_wait));

        String name = registrationData.get("name").getAsString();
        // The first space-separated word is the first name and the rest, trimmed, is the last
        // name. "Ana Maria Souza" gives "Ana" and "Maria Souza"; a one-word name gives an empty
        // last name.
        String fname = name.split(" ")[0];
        String lname = name.substring(fname.length()).trim();
        String username = registrationData.get("username").getAsString();
        String email = registrationData.get("email").getAsString();
        String password = registrationData.get("password").getAsString();
        String role = registrationData.get("role").getAsString();
        String company = registrationData.get("company").getAsString();

        // Remove password if block enabled!
        if (tool.isBlockPassword()) {
            // With password blocking on, null is sent in place of the typed password.
            password = null;
        }

        // The feedback answers go along as a JSON array string.
        EventBus.getDefault().post(new EventService.EnrollFormPersonEvent(event, fname, lname, username, email, password, role, company, feedbackData.toString()));

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRegistered(EventService.PersonEnrolledEvent event) {
        dismissProgressDialog();
        // Cleared before any branch so a later form submission is accepted, whatever the outcome.
        registrationInProcess = false;

        if (event.response.body() != null) {
            Person person = event.response.body();

            this.person = person;
            viewHolderPerson = person;

            if (syncNfc) {
                loadFragment(Screen.SyncNfc, Screen.Form);
            } else {
                loadPersonAndPrint(person.getPersonID());
            }
        } else if (event.response.code() == 404) {
            ToastHelper.make(getString(R.string.toten_invite_not_found), this);
            doOperateAfterJob();
        } else if (event.response.code() == 406) {
            emailAlreadyExistsDialog(registrationData.get("email").getAsString());
        } else {
            try {
                // Reads a server message shaped like {"error":{"message":"..."}}. An empty body,
                // or any error while reading or parsing it, falls through to the generic message
                // below.
                String data = event.response.errorBody().string();

                if (!data.isEmpty()) {
                    JsonParser parser = new JsonParser();
                    JsonObject obj = parser.parse(data).getAsJsonObject();

                    ToastHelper.make(obj.get("error").getAsJsonObject().get("message").getAsString(), this);
                    doOperateAfterJob();
                    return;
                }
            } catch (Exception e1) {
            }

            ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);

            doOperateAfterJob();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRegistrationError(EventService.EventErrorEvent event) {
        dismissProgressDialog();

        if (fragment != null && fragment instanceof PrinterRegistrationFragment) {
            ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
            doOperateAfterJob();
        }
    }

    private void loadPersonAndPrint(int personID) {
        createProgressDialog(getString(R.string.progress_please_wait));
        // Tagged with TAG so onLoadPerson and onLoadPersonError ignore answers to loads posted by
        // other screens.
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID, TAG));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent event) {
        // Events carrying another sender's tag are skipped. Untagged events are still handled.
        if (event.tag != null && !event.tag.equals(TAG)) {
            return;
        }

        dismissProgressDialog();

        if (event.response.body() == null) {
            ToastHelper.make(getString(R.string.toastSomethingWentWrong), KioskActivity.this);
            doOperateAfterJob();
            return;
        }

        Person person = event.response.body();
        // The fetched person is stored locally before printing.
        person.saveToBD(KioskActivity.this);

        printBadge(person);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent event) {
        if (event.tag != null && !event.tag.equals(TAG)) {
            return;
        }

        ToastHelper.make(getString(R.string.toastSomethingWentWrong), KioskActivity.this);

        doOperateAfterJob();
    }

    /**
     * Synchronized because printedIDs is also changed by onPrintedListLoaded on a background
     * thread and by onPrintEnd. A person already in the list gets the "already printed" dialog
     * instead of a print. The ID is added before the print is posted, so a second scan during
     * printing is refused; a failed print takes it out again.
     */
    private synchronized void printBadge(final Person person) {
        int id = person.getPersonID();

        if (printedIDs.indexOf(id) != -1) {
            displayBadgeAlreadyPrintedDialog();
            return;
        }

        printedIDs.add(id);

        // Handled by print() on a background thread.
        EventBus.getDefault().post(new KioskActivity.EventPrintPerson(person));
    }

    private void displayBadgeAlreadyPrintedDialog() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
        TextView message = inflate.findViewById(R.id.text);
        message.setText(R.string.text_badge_already_printed);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(inflate)
                .setPositiveButton(R.string.buttonOk, null)
                .create();

        // Whether closed by OK or by the timer below, the dismiss listener continues the flow once
        // through doOperateAfterJob.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        final Dialog finalDialog = alertDialog;

        // Closes the dialog after 4000 ms if it is still showing.
        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalDialog.isShowing()) {
                    finalDialog.dismiss();
                }
            }
        }, 4000);
    }

    /**
     * Shows the welcome dialog with the person's name over a blurred screen. Done or a 4000 ms
     * timer closes it, and the dismiss continues the flow.
     */
    private void badgePrinted(Person person) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);
        TextView welcome = inflate.findViewById(R.id.welcome);
        TextView btnDone = inflate.findViewById(R.id.txtBtnDone);
        BlurView blurScreen = inflate.findViewById(R.id.ctnPrinting);

        String text = String.format(getString(R.string.dialog_scanner_welcome), person.getName());
        welcome.setText(text);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(inflate)
                .setCancelable(false)
                .create();

        blurScreen.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);
        // A transparent window background lets the blur view in the layout show through.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final android.support.v7.app.AlertDialog finalAlertDialog = alertDialog;

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlertDialog.dismiss();
            }
        });

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalAlertDialog.dismiss();
            }
        }, 4000);
    }

    /**
     * Same dialog pattern as badgePrinted but from the error layout, with the same 4000 ms
     * auto-close and the same dismiss handling.
     */
    private void badgePrintedError(Person person) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print_error, null, false);
        TextView welcome = inflate.findViewById(R.id.welcome);
        TextView btnDone = inflate.findViewById(R.id.txtBtnDone);
        BlurView blurScreen = inflate.findViewById(R.id.ctnPrinting);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(inflate)
                .setCancelable(false)
                .create();

        blurScreen.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final android.support.v7.app.AlertDialog finalAlertDialog = alertDialog;

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlertDialog.dismiss();
            }
        });

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalAlertDialog.dismiss();
            }
        }, 4000);
    }

    /**
     * Shown when enrollment answers 406. Done or the 4500 ms timer closes it, and the dismiss
     * continues the flow.
     */
    private void emailAlreadyExistsDialog(String email) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_register_not_acceptable, null, false);
        TextView message = inflate.findViewById(R.id.message);
        TextView btnDone = inflate.findViewById(R.id.txtBtnDone);
        BlurView blurScreen = inflate.findViewById(R.id.ctnNotAcceptable);

        message.setText(R.string.not_acceptable_message);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(inflate)
                .setCancelable(false)
                .create();

        blurScreen.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5)
                .setHasFixedTransformationMatrix(true);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final android.support.v7.app.AlertDialog finalAlertDialog = alertDialog;

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlertDialog.dismiss();
            }
        });

        if (handlerDialog == null) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalAlertDialog.dismiss();
            }
        }, 4500);
    }

    /**
     * Runs after each finished, failed or refused job and decides what the kiosk shows next. In
     * multi-event mode it clears the current event and closes the activity. Otherwise, when the
     * kiosk is not locked, every handled screen returns to the menu. When it is locked, the
     * current flow is reset instead: registration is cleared, the form returns to a blank
     * registration, the camera resumes scanning and search reopens the keyboard. Other screens
     * stay as they are.
     */
    private void doOperateAfterJob() {
        if (screen != null && multiEvent) {
            globalContents.setCurrentEvent(null);
            finish();
            return;
        }

        if (screen == Screen.Registration) {
            if (fragment instanceof PrinterRegistrationFragment) {
                ((PrinterRegistrationFragment) fragment).setClearViews();
            }

            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            }
        } else if (screen == Screen.Form) {
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            } else {
                loadFragment(Screen.Registration, screen);

                if (fragment instanceof PrinterRegistrationFragment) {
                    ((PrinterRegistrationFragment) fragment).setClearViews();
                }
            }
        } else if (screen == Screen.Camera) {
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            }

            if (lockScreen && fragment instanceof PrinterCameraFragment) {
                ((PrinterCameraFragment) fragment).qrCodeScannerHelper.resumeCamera();
            }
        } else if (screen == Screen.Search) {
            if (fragment instanceof PrinterPersonSearchFragment) {
                ((PrinterPersonSearchFragment) fragment).clearViews();
            }

            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            } else {
                // Shows the keyboard again 250 ms later on the main thread, so the cleared search
                // field on a locked kiosk is ready for the next name.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(KioskActivity.this);
                    }
                }, 250);
            }
        }
    }

    /**
     * ASYNC so that printing runs off the main thread. The outcome is reported through
     * onStatusUpdateListener.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print(final KioskActivity.EventPrintPerson event) {
        printerHelperModel.get().printPerson(event.person, this);
    }

    /**
     * The handler and runnable are created once. The runnable posts LoadPrintedLabels and then
     * schedules itself again after PRINTED_REFRESH_TIME. Removing before posting makes a second
     * call restart the loop instead of running two. onDestroy stops it.
     */
    private void doRunPrintedLoop() {
        if (printedHandler == null) {
            printedHandler = new Handler();
        }

        if (printedRunnable == null) {
            printedRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventService.LoadPrintedLabels(user, event));
                    printedHandler.postDelayed(printedRunnable, PRINTED_REFRESH_TIME);
                }
            };
        }

        printedHandler.removeCallbacks(printedRunnable);
        printedHandler.post(printedRunnable);
    }

    private void refreshTool() {
        // Reads the current event from app-wide state rather than from the event field.
        Event event = GlobalContents.getGlobalContents(this).getCurrentEvent();

        EventBus.getDefault().post(new CompanyService.LoadToolEvent(this, event.getEventID()));
        com.dalmeria.inevent.content.Placeholder.refreshPlaceholder(user.getTokenID(), event.getEventID(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolLoaded(CompanyService.ToolLoadedEvent event) {
        tool = GlobalContents.getTool(this);
        syncNfc = tool.isNfc();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolError(CompanyService.CompanyErrorEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(EventService.PlaceholdersLoadedEvent event) {
        if (event.context == null) {
            return;
        }

        if (event.response.body() != null) {
            Placeholder placeholder = new Placeholder(event.response.body());
            GlobalContents.setPlaceholder(placeholder, event.context);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void onPrintedListLoaded(EventService.EventPrintedLabelsLoaded event) {
        if (event.response.body() != null) {
            if (printedIDs == null) {
                printedIDs = new ArrayList<>();
            }

            printedIDs.clear();

            JsonArray arr = event.response.body().self.get("list").getAsJsonArray();

            if (arr.size() == 0) {
                return;
            }

            for (int i = 0; i < arr.size(); i++) {
                printedIDs.add(arr.get(i).getAsInt());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("screen", screen);
        outState.putBoolean("form", form);
        outState.putBoolean("lockScreen", lockScreen);
        outState.putBoolean("lockBackButton", lockBackButton);
        outState.putBoolean("multiEvent", multiEvent);

        if (printer != null) {
            outState.putParcelable("printer", printer);
        }

        if (registrationData != null) {
            outState.putSerializable("registrationData", registrationData.toString());
        }

        if (feedbackData != null) {
            outState.putSerializable("feedbackData", feedbackData.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Queues message 0 300 ms after focus returns. Losing focus drops it.
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }

    private void delayedHide(int delayMillis) {
        // Removing first keeps a single pending message, however often focus changes.
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupListeners();

        printerHelperModel = ViewModelProviders.of(this).get(KioskActivity.PrinterHelperModel.class);

        if (printerHelperModel.get() != null) {
            printerHelperModel.get().setOnStatusUpdate(onStatusUpdateListener);
        }

        EventBusHelper.register(EventBus.getDefault(), this);

        // After recreation the fragment field is empty, so the fragment is found again by the
        // restored screen's tag.
        if (fragment == null && screen != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(screen.toString());

            if (fragment instanceof BackPressedListener) {
                this.fragment = (BackPressedListener) fragment;
            }
        }

        if (fragment != null) {
            // Listeners on restored fragments are set again, because the system recreates
            // fragments without them.
            if (fragment instanceof PrinterRegistrationFragment) {
                ((PrinterRegistrationFragment) fragment).setOnRegistrationListener(onRegistrationListener);
            } else if (fragment instanceof PrinterFormFragment) {
                ((PrinterFormFragment) fragment).setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
            }
        }

        // Foreground dispatch sends scanned tags to this activity, and Android requires it to be
        // enabled only while the activity is in the foreground.
        if (syncNfc && mNfcAdapter != null) {
            // Enable NFC push and discovery
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }
    }

    @Override
    protected void onPause() {
        // Unregisters from EventBus, so result events that arrive while paused are missed.
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);

        if (networkStateMonitor != null) {
            networkStateMonitor.unregister();
            networkStateMonitor = null;
        }

        // Turns off the NFC dispatch and push enabled in onResume, as Android requires before the
        // activity leaves the foreground.
        if (syncNfc && mNfcAdapter != null) {
            // Remove NFC push and discovery
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the printed-list refresh loop so it does not keep posting after the activity is
        // gone.
        if (printedHandler != null && printedRunnable != null) {
            printedHandler.removeCallbacks(printedRunnable);
        }
        super.onDestroy();
    }

    /**
     * Builds each listener only when its field is null. Repeated calls from onCreate and onResume
     * therefore keep the instances that fragments and helpers already hold.
     */
    private void setupListeners() {
        if (onFeedbackStatusChangedListener == null) {
            onFeedbackStatusChangedListener = new PrinterFormFragment.OnFeedbackStatusChangedListener() {
                @Override
                public void onFeedbackLoad() {
                    Log.d(TAG, "Loaded");
                }

                @Override
                public void onFeedbackSubmit(JsonArray data) {
                    // Ignores repeat submissions while an enrollment is still waiting for its
                    // answer.
                    if (registrationInProcess) {
                        return;
                    }

                    registrationInProcess = true;

                    feedbackData = data;

                    // Fails only when there is no registration data. The flag is released and the
                    // flow continues as after any other failure.
                    if (!doRegisterPerson()) {
                        registrationInProcess = false;
                        ToastHelper.make(R.string.toastSomethingWentWrong, KioskActivity.this);
                        doOperateAfterJob();
                    }
                }
            };
        }

        if (onRegistrationListener == null) {
            onRegistrationListener = new PrinterRegistrationFragment.OnRegistrationListener() {
                @Override
                public void onRegistered(JsonObject data) {
                    // The registration answers are kept until the form is submitted. Opening Form
                    // does not clear them, as loadFragment clears data only for the mode selector
                    // and registration.
                    registrationData = data;
                    loadFragment(Screen.Form, Screen.Registration);
                }
            };
        }

        if (onCameraDetectedListener == null) {
            onCameraDetectedListener = new PrinterCameraFragment.OnCameraDetectedListener() {
                @Override
                public void onDetected(Person person) {
                    // The scanned person is kept in viewHolderPerson before the next screen opens.
                    // NFC sync comes before confirmation when it is on.
                    viewHolderPerson = person;

                    if (syncNfc) {
                        loadFragment(Screen.SyncNfc, Screen.Camera);
                    } else {
                        loadFragment(Screen.ConfirmData, Screen.Camera);
                    }
                }
            };
        }

        if (onConfirmedData == null) {
            onConfirmedData = new PrinterConfirmDataFragment.OnConfirmedData() {
                @Override
                public void onConfirmed(Person person) {
                    // A confirmed person goes through printBadge, so the duplicate check applies
                    // here too.
                    printBadge(person);
                }
            };
        }

        if (onPersonSearchFound == null) {
            onPersonSearchFound = new PrinterPersonSearchFragment.OnSearchFound() {
                @Override
                public void onSearchFound(Person person) {
                    viewHolderPerson = person;

                    if (syncNfc) {
                        loadFragment(Screen.SyncNfc, Screen.Search);
                    } else {
                        loadFragment(Screen.ConfirmData, Screen.Search);
                    }
                }
            };
        }

        if (onNfcListener == null) {
            onNfcListener = new PrinterSyncNfcFragment.NfcListener() {
                @Override
                public void onSyncSuccess(Person person) {
                    // After a tag is written, the person is confirmed and printed only if the
                    // event printer asks for printing. Otherwise the kiosk returns to the menu and
                    // shows the welcome dialog.
                    if (printerHelperModel.get().getEventPrinter().isNfcShouldPrint()) {
                        loadFragment(Screen.ConfirmData, Screen.Search);
                    } else {
                        loadFragment(Screen.ModeSelector, Screen.SyncNfc);
                        badgePrinted(person);
                    }
                }

                @Override
                public void onSyncError(Person person) {
                    ToastHelper.make(R.string.toastSomethingWentWrong, KioskActivity.this);
                    doOperateAfterJob();
                }
            };
        }

        if (onStatusUpdateListener == null) {
            onStatusUpdateListener = new PrinterHelper.OnStatusUpdateListener() {
                // alertDialog holds the "printing" dialog from onPrintStart until onPrintEnd
                // closes it. coverLoaded makes the cover load only once for this listener.
                private android.support.v7.app.AlertDialog alertDialog;
                private boolean coverLoaded = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected");

                    if (printerHelperModel.get() != null) {
                        printerHelperModel.get().setOnStatusUpdate(null);
                    }

                    doConnectPrinter();
                }

                @Override
                public void onPrintStart() {
                    Log.d(TAG, "onPrintStart");

                    hideKeyboard();

                    // During a batch no per-badge dialog is shown; the serial progress dialog is
                    // used instead.
                    if (serialPrinting) {
                        return;
                    }

                    // The dialog is built on the UI thread because printing starts from the
                    // background print() handler.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View inflate = LayoutInflater.from(KioskActivity.this).inflate(R.layout.dialog_scanner_print, null, false);
                            inflate.findViewById(R.id.icon).setVisibility(View.GONE);
                            inflate.findViewById(R.id.txtCheckIn).setVisibility(View.GONE);
                            inflate.findViewById(R.id.txtBtnDone).setVisibility(View.GONE);

                            TextView welcome = inflate.findViewById(R.id.welcome);
                            welcome.setText(R.string.printer_dialog_printing_details);

                            BlurView blurScreen = inflate.findViewById(R.id.ctnPrinting);

                            alertDialog = new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                                    .setView(inflate)
                                    .setCancelable(false)
                                    .create();

                            blurScreen.setupWith(coordinatorLayout)
                                    .blurAlgorithm(new SupportRenderScriptBlur(KioskActivity.this))
                                    .blurRadius(5)
                                    .setHasFixedTransformationMatrix(true);
                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alertDialog.show();
                        }
                    });
                }

                @Override
                public void onPrintEnd(boolean success, final Person person) {
                    Log.d(TAG, "onPrintEnd");

                    if (serialPrinting) {
                        // In a batch every end, whether success or failure, moves on to the next
                        // person, with no result dialog and no print log.
                        serialPrintingLoopNext();
                    } else {
                        try {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        } catch (Exception ignored) {
                        }

                        // Without a person there is nothing to log or show, so handling stops
                        // after the dialog is closed.
                        if (person == null) {
                            return;
                        }

                        if (success) {
                            // Logs the print with the time in whole seconds: getTime()/1000 turns
                            // 5999 ms into "5".
                            EventBus.getDefault().post(
                                    new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(),
                                            person.getPersonID(),
                                            String.valueOf(new Date().getTime() / 1000)));

                            badgePrinted(person);
                        } else {
                            synchronized (KioskActivity.this) {
                                // A failed print takes the ID out again, so the same person can
                                // try once more. The lock is the same one used by printBadge and
                                // onPrintedListLoaded.
                                printedIDs.remove(Integer.valueOf(person.getPersonID()));
                            }
                            badgePrintedError(person);
                        }
                    }
                }

                @Override
                public void onEventPrinterLoaded(EventPrinter eventPrinter) {
                    Log.d(TAG, "onEventPrinterLoaded");

                    if (eventPrinter != null) {
                        // Takes the form flag from the event printer and refreshes the mode
                        // selector on the UI thread when it is the current screen.
                        form = eventPrinter.isForm();

                        if (fragment instanceof PrinterModeSelectorFragment) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PrinterModeSelectorFragment modeSelectorFragment = (PrinterModeSelectorFragment) fragment;
                                    modeSelectorFragment.updateForm();
                                }
                            });
                        }
                    }

                    if (!coverLoaded) {
                        String coverUrl = printerHelperModel.get().getEventPrinter().getPrinterBackground(event, KioskActivity.this);
                        // Loads the printer background once per listener through Picasso, as a
                        // later version of the image set in onCreate.
                        Picasso.with(KioskActivity.this).load(coverUrl).into(cover);
                        coverLoaded = true;
                    }
                }
            };
        }

        if (onPreCacheUpdateListener == null) {
            onPreCacheUpdateListener = new PreCacheHelper.OnPreCacheUpdateListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onCancel() {
                    // Cancelling the download also stops a batch that was waiting for it.
                    serialPrinting = false;
                }

                @Override
                public void onSuccess(int total) {
                    SnackbarHelper.success(coordinatorLayout, String.format(getString(R.string.snackbar_text_pre_cache_finished), total));

                    // When the download was started for a batch, the range dialog opens only after
                    // it finishes.
                    if (serialPrinting) {
                        menuSerialPrintingSelectors();
                    }
                }

                @Override
                public void onFailure() {
                    SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_pre_cache_failed);
                    serialPrinting = false;
                }
            };
        }

        if (networkStateMonitor == null) {
            networkStateMonitor = new NetworkStateMonitor(this);
        }
    }

    /**
     * Arguments for the form and search fragments: the event ID plus the totenForm and fullscreen
     * flags.
     */
    private Bundle setupFormBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("eventID", event.getEventID());
        bundle.putBoolean("totenForm", true);
        bundle.putBoolean("fullscreen", true);

        return bundle;
    }

    /**
     * Reuses a single progress dialog. A showing one is closed before the message changes, and an
     * exception from show(), such as when the window is gone, is ignored.
     */
    public void createProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog.setMessage(message);

        try {
            progressDialog.show();
        } catch (Exception ignore) {
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a one-off label from the four typed fields, renders it through LabelBuilder into a
     * folder and prints that folder straight away. When no folder is produced, nothing is printed.
     * The duplicate check and print events are not involved.
     */
    private void showCustomPrintDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_build_custom_label, null);
        final EditText editTitle = view.findViewById(R.id.edit_title);
        final EditText editSubtitle = view.findViewById(R.id.edit_subtitle);
        final EditText editExtra = view.findViewById(R.id.edit_extra);
        final EditText editQrCode = view.findViewById(R.id.edit_qrcode);

        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.printer_dialog_custom_label_title)
                .setView(view)
                .setPositiveButton(R.string.buttonPrint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LabelBuilder labelBuilder = printerHelperModel.get().getLabelBuilder();
                        LabelBuilder.ViewData viewData = new LabelBuilder.ViewData();
                        viewData.title = editTitle.getText().toString();
                        viewData.subtitle = editSubtitle.getText().toString();
                        viewData.extra = editExtra.getText().toString();
                        viewData.qrcode = editQrCode.getText().toString();

                        View labelView = labelBuilder.buildView(KioskActivity.this, viewData);
                        File folder = labelBuilder.buildFromView(KioskActivity.this, labelView);

                        if (folder != null) {
                            printerHelperModel.get().print(folder);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();
    }

    /**
     * Asks before downloading every participant. Yes starts the download, and its outcome arrives
     * through onPreCacheUpdateListener.
     */
    private void menuPreCacheData() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.pre_cache)
                .setMessage(R.string.pre_cache_confirm)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preCacheHelper.doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.buttonNo, null)
                .create()
                .show();
    }

    /**
     * Toggles the settings screen. When it is open, the settings transaction is popped from the
     * back stack, the icons switch back, the camera switch is refreshed and the idle timeout is
     * scheduled again unless on the menu or locked. When it is closed, a code dialog opens,
     * guarded against a second one.
     */
    public void clickShowMenuSettings() {
        FragmentManager fm = getSupportFragmentManager();

        if (showMenuSettings) {
            if (!(fragment instanceof PrinterModeSelectorFragment) && !lockScreen) {
                handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
            }

            fm.popBackStack();
            txtMenuCloseSettings.setVisibility(View.GONE);
            imgMenuSettings.setVisibility(View.VISIBLE);
            showMenuSettings = false;

            if (fragment != null && fragment instanceof PrinterCameraFragment) {
                ((PrinterCameraFragment) fragment).refreshCameraSwitch();
            }
        } else {
            if (clickShowMenuSettingsLoading) {
                return;
            }
            clickShowMenuSettingsLoading = true;

            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_menu_password, null);
            final EditText inputCompanyID = view.findViewById(R.id.inputCompanyID);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(view);
            dialog.setCancelable(false);

            dialog.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No dialog is passed because a dialog button closes the dialog by itself.
                    checkCode(inputCompanyID.getText().toString(), null);
                }
            });

            dialog.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the code dialog leaves settings closed.
                    showMenuSettings = false;
                }
            });

            final AlertDialog alertDialog = dialog.create();

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    clickShowMenuSettingsLoading = false;
                }
            });

            alertDialog.show();

            inputCompanyID.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                    // Only the key-down of Enter is handled, so one press is checked once. Empty
                    // input is ignored, but the key is still consumed.
                    if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (inputCompanyID.getText().toString().trim().length() > 0) {
                            checkCode(inputCompanyID.getText().toString(), alertDialog);
                        }

                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Opens settings only for a code that parses to Constants.COMPANY_ID, so "0042" and "42" match
     * the same number. The settings fragment starts with the current toggles, and its listener
     * writes each change to the field and, except for the back-button lock, to preferences. It
     * replaces the container content and goes on the back stack, so popBackStack in
     * clickShowMenuSettings brings the previous screen back.
     */
    private void checkCode(String code, AlertDialog alertDialog) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard so it closes after the code is typed.
        imm.toggleSoftInput(0, 0);

        // Non-numeric or empty input is treated as a wrong code
        boolean validCode;
        try {
            validCode = Integer.parseInt(code) == Constants.COMPANY_ID;
        } catch (NumberFormatException e) {
            validCode = false;
        }

        if (validCode) {
            // The idle timeout is cancelled so it cannot fire while settings are open.
            handler.removeCallbacks(runnable);

            showMenuSettings = true;

            final PrinterSettingsFragment fragment = PrinterSettingsFragment.newInstance(
                    switchCamera,
                    printerHelperModel.get().isFrontBack(),
                    ignorePreCache,
                    syncNfc,
                    lockScreen,
                    lockBackButton
            );

            fragment.setListener(new PrinterSettingsFragment.SelectedOptionListener() {
                @Override
                public void fixScreen(boolean isFixedScreen) {
                    lockScreen = isFixedScreen;
                    saveSp("lockScreen", lockScreen);
                }

                @Override
                public void switchCamera(boolean isSwitchCamera) {
                    switchCamera = isSwitchCamera;
                    saveSp("switchCamera", switchCamera);
                }

                @Override
                public void frontBack(boolean isFrontBack) {
                    if (printerHelperModel.get() != null) {
                        printerHelperModel.get().setFrontBack(isFrontBack);
                    }

                    saveSp("frontBack", isFrontBack);
                }

                @Override
                public void skipPreCache(boolean isSkipPreCache) {
                    ignorePreCache = isSkipPreCache;
                    saveSp("skipPreCache", ignorePreCache);
                }

                @Override
                public void syncNfc(boolean isSyncNfc) {
                    syncNfc = isSyncNfc;
                    saveSp("syncNfc", syncNfc);
                }

                @Override
                public void backButton(boolean isLockBackButton) {
                    // Not saved to preferences. It survives only through onSaveInstanceState.
                    lockBackButton = isLockBackButton;
                }

                @Override
                public void customPrint() {
                    showCustomPrintDialog();
                }

                @Override
                public void saveData() {
                    menuPreCacheData();
                }

                @Override
                public void serialPrinting() {
                    menuSerialPrinting();
                }
            });

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment, "settings");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();

            txtMenuCloseSettings.setVisibility(View.VISIBLE);
            imgMenuSettings.setVisibility(View.GONE);
        } else {
            showMenuSettings = false;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    private void menuSerialPrinting() {
        // Loads the event lists; onLoadLists then shows the first dialog
        EventBus.getDefault().post(new EventService.LoadLists(user.getTokenID(), event));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLists(EventService.ListsEvent event) {
        listNamesList.clear();
        listIDsList.clear();
        if (event.response.body() != null) {
            for (JsonResponse jj : event.response.body()) {
                if (jj.self.get("name").getAsString() != null && !jj.self.get("name").getAsString().isEmpty()) {
                    listNamesList.add(jj.self.get("name").getAsString());
                    listIDsList.add(jj.self.get("listID").getAsInt());
                }
            }
        }

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(KioskActivity.this)
                .setTitle(R.string.dialog_serial_printing_title)
                .setMessage(R.string.dialog_serial_printing_message)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        serialPrinting = true;
                        preCacheHelper.doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.dialog_serial_printing_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        menuSerialPrintingSelectors();
                    }
                });

        alert.create().show();

    }

    /**
     * Adds "All participants" with ID -1 at position 0 so names and IDs stay aligned. Lists A (7)
     * and B (9) become ["All participants","A","B"] and [-1,7,9], so picking "B" sets listID to 9.
     * listPeopleId is reset so the chosen list's members are fetched again.
     */
    private void menuSerialPrintingSelectors() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_serial_printing, null, false);
        listNamesList.add(0, "All participants");
        listIDsList.add(0, -1);
        final Spinner spinnerList = view.findViewById(R.id.listSelector);
        final EditText editStart = view.findViewById(R.id.edit_start);
        final EditText editEnd = view.findViewById(R.id.edit_end);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listNamesList);
        listPeopleId = new ArrayList<>();
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinnerList.setAdapter(adapter);
        spinnerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The ID is found by the name's first position, so two lists with the same name
                // both map to the first list's ID.
                listID = listIDsList.get(listNamesList.indexOf(adapter.getItem(i)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.dialog_serial_printing_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Non-numeric start or end is ignored and nothing is printed.
                            int start = Integer.parseInt(editStart.getText().toString());
                            int end = Integer.parseInt(editEnd.getText().toString());

                            doSerialPrinting(start, end);
                        } catch (NumberFormatException e) {

                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        serialPrinting = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog by back ends the batch just as the cancel button
                        // does.
                        serialPrinting = false;
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Replaces any earlier progress dialog with a horizontal one that counts printed people. Its
     * cancel button clears serialPrinting, so the next loop step stops the batch.
     */
    private void initSerialPrintingDialog() {
        if (serialPrintingDialog != null) {
            serialPrintingDialog.dismiss();
        }

        serialPrintingDialog = new ProgressDialog(this);
        serialPrintingDialog.setTitle(getString(R.string.dialog_serial_printing_title));
        serialPrintingDialog.setMessage("");
        serialPrintingDialog.setIndeterminate(false);
        serialPrintingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        serialPrintingDialog.setProgress(0);
        serialPrintingDialog.setCanceledOnTouchOutside(false);
        serialPrintingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                serialPrinting = false;
            }
        });
        serialPrintingDialog.show();
        serialPrintingDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
    }

    /**
     * For a chosen list whose members are not loaded yet, the range is stored and the members are
     * requested; onGetPeopleAtList calls back here. Otherwise the 1-based inclusive range becomes
     * offset and limit: start 5 and end 8 give offset 4 and limit 4, and start 1 and end 10 give
     * offset 0 and limit 10. People are ordered by name. A query error leaves no iterator, so the
     * batch ends at once.
     */
    private void doSerialPrinting(int start, int end) {
        if (listID != -1 && listPeopleId.size() == 0) {
            listStart = start;
            listEnd = end;
            EventBus.getDefault().post(new PersonService.GetPeopleAtList(user, listID));

            return;
        }

        start--;
        serialPrinting = true;
        initSerialPrintingDialog();
        serialPrintingDialog.setMax(end - start);
        serialPrintingDialog.setProgress(0);

        // Any cursor left from an earlier batch is closed before a new one opens.
        if (serialPrintingIt != null) {
            serialPrintingIt.closeQuietly();
            serialPrintingIt = null;
        }

        try {
            Dao<Person, Integer> personDao = ContentHelper.getDbHelper(this)
                    .getPersonDao();

            if (listID == -1) {
                serialPrintingIt = personDao.queryBuilder().limit(end - start).offset(start)
                        .orderBy("name", true)
                        .iterator();
            } else {
                serialPrintingIt = personDao.queryBuilder().limit(end - start).offset(start)
                        .orderBy("name", true)
                        .where().in("personID", listPeopleId)
                        .iterator();
            }
        } catch (SQLException e) {
        }

        if (serialPrintingIt != null) {
            // Only the first person is sent here. Each later one is sent by onPrintEnd through
            // serialPrintingLoopNext.
            serialPrintingLoopNext();
        } else {
            if (serialPrintingDialog != null) {
                serialPrintingDialog.dismiss();
            }

            serialPrinting = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPeopleAtList(PersonService.PeopleAtListEvent event) {
        if (event.response.body() != null) {
            for (JsonResponse jj : event.response.body()) {
                if (jj.self.get("enrolled").getAsInt() == 0) {
                    continue;
                }

                listPeopleId.add(jj.self.get("personID").getAsInt());
            }

            if (listPeopleId.size() == 0) {
                ToastHelper.make(R.string.toastListEmpty, KioskActivity.this);
            } else {
                doSerialPrinting(listStart, listEnd);
            }
        } else {
            ToastHelper.make(R.string.toastNetworkError, KioskActivity.this);
        }
    }

    /**
     * Stops the batch when it was cancelled, has no cursor or has no more people, closing the
     * cursor and the dialog. Otherwise it sends the next person to print with a 2000 delay and
     * moves the bar up by one. With a range of 10 the bar reaches 10, and the following call finds
     * no next person and stops.
     */
    private void serialPrintingLoopNext() {
        if (!serialPrinting || serialPrintingIt == null || !serialPrintingIt.hasNext()) {
            serialPrinting = false;

            if (serialPrintingIt != null) {
                serialPrintingIt.closeQuietly();
                serialPrintingIt = null;
            }

            if (serialPrintingDialog != null) {
                serialPrintingDialog.dismiss();
            }

            return;
        }

        Person person = serialPrintingIt.next();
        EventBusHelper.postDelayed(EventBus.getDefault(), new KioskActivity.EventPrintPerson(person), 2000);
        serialPrintingDialog.setMessage(String.format(getString(R.string.dialog_serial_print_preparing), person.getName()));
        serialPrintingDialog.setProgress(serialPrintingDialog.getProgress() + 1);
    }

    @Override
    public void onBackPressed() {
        // While settings are open, back only closes them.
        if (showMenuSettings) {
            clickShowMenuSettings();
            return;
        }


        boolean isSelectMode = false;

        if (fragment != null && fragment instanceof PrinterModeSelectorFragment) {
            isSelectMode = true;
        }

        // When the fragment returns true, back is absorbed on every screen but the menu, and on
        // the menu too when the back button is locked. Otherwise, or when the fragment returns
        // false, the default back runs, and in multi-event mode the current event is cleared and
        // the activity closes.
        if (fragment != null && fragment.onBackPressed()) {
            if (lockBackButton || !isSelectMode) {
                return;
            }

            super.onBackPressed();

            if (multiEvent) {
                globalContents.setCurrentEvent(null);
                finish();
            }
            return;
        }


        super.onBackPressed();

        if (multiEvent) {
            globalContents.setCurrentEvent(null);
            finish();
        }
    }

    private void loadPlaceholders() {
        // Passes the application context, not the activity, with the request.
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(this.getApplicationContext(), user.getTokenID(), event.getEventID()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaceholdersLoaded(EventService.PlaceholdersLoadedEvent event) {
        if (event.response.body() != null) {
            List<JsonResponse> items = event.response.body();

            placeholders = new HashMap<>();

            for (JsonResponse item : items) {
                JsonObject obj = item.self.getAsJsonObject();
                placeholders.put(obj.get("type").getAsString(), obj.get("value").getAsString());
            }
        }
    }

    @Override
    public void onNetworkStateChange(boolean isOnline) {
        if (offlineMode != null) {
            if (!isOnline) {
                offlineMode.setVisibility(View.VISIBLE);
            } else {
                offlineMode.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the loaded text for the key, or defValue when the map is not loaded or lacks the
     * key.
     */
    public String getTextForKey(String key, String defValue) {
        if (placeholders != null && placeholders.containsKey(key)) {
            return placeholders.get(key);
        }

        return defValue;
    }

    public void renewTiming() {
    }

    /**
     * May return null until onCreate has built the shared helper.
     */
    public PrinterHelper getPrinterHelper() {
        return printerHelperModel.get();
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        resolveIntent(intent);
    }

    private void resolveIntent(Intent intent) {
        // A tag is passed on only while the NFC sync fragment is current. Otherwise it is not
        // used.
        if (fragment instanceof PrinterSyncNfcFragment) {
            setIntent(intent);

            PrinterSyncNfcFragment nfcFragment = (PrinterSyncNfcFragment) fragment;
            nfcFragment.resolveIntent(intent);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Carries the person to print() on a background thread. printBadge and the serial loop post
     * it.
     */
    public static class EventPrintPerson {
        public Person person;

        public EventPrintPerson(Person person) {
            this.person = person;
        }
    }

    /**
     * Empty marker event. Its type alone sends it to connectPrinter.
     */
    public static class EventConnectPrinter {
    }

    /**
     * The helper is a static field, so every instance of this model shares it, and it outlives
     * both the activity and the ViewModel. set() replaces it for all of them.
     */
    public static class PrinterHelperModel extends ViewModel {
        private static PrinterHelper printerHelper;

        public PrinterHelper get() {
            return printerHelper;
        }

        public void set(PrinterHelper printerHelper) {
            PrinterHelperModel.printerHelper = printerHelper;
        }
    }

    /**
     * Base class for fragments shown here. The activity reference is taken again in onCreate,
     * onCreateView and onViewCreated so it points to the current instance after recreation. The
     * cast throws ClassCastException if the fragment is attached to any other activity.
     */
    public abstract static class PrinterFragment extends Fragment implements BackPressedListener {
        protected KioskActivity activity;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (KioskActivity) getActivity();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            activity = (KioskActivity) getActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            activity = (KioskActivity) getActivity();
            super.onViewCreated(view, savedInstanceState);
        }

    }
}
