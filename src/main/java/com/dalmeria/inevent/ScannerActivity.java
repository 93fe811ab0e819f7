/*
 * Runs a camera QR scanner, or an NFC tag reader when NFC mode is on, and its behaviour depends on
 * the scan type taken from the launching intent: sponsor lead capture, check-in or check-out at an
 * event or lecture, sign-in, or simply returning the scanned code to the caller. Camera scans flow
 * from the QrCodeScannerHelper listener through handleResult and verification to onQrCodeVerified.
 * NFC tags arrive through onNewIntent and verifyNFC. Both paths end in handlePerson, which picks a
 * handler for the type. Handlers post requests on the default EventBus, and the @Subscribe methods
 * receive the replies on the main thread, show result dialogs and resume the camera. The checkedIn
 * array of person IDs is shared state: it is seeded from stats, updated at once on check-in and
 * check-out, and replaced by server replies.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Enrollment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.PersonActivityLoader;
import com.dalmeria.inevent.helper.PreCacheHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SponsorService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ActionPermission by exposing its PermissionsManager, which holds the camera
 * permission callbacks registered in onResume.
 */
public class ScannerActivity extends ToolbarActivity implements ActionPermission {

    public static final String TAG = "ScannerActivity";
    /**
     * Key under which the camera permission callbacks are registered and checked in onResume. The
     * same key is looked up first, so the callbacks are created only once.
     */
    public static final int QRCODE_REQ_CODE = 0;

    public static class EventConnectPrinter {
    }

    /**
     * One manager for the activity's whole life. onRequestPermissionsResult forwards to it so the
     * registered callbacks fire.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();
    /**
     * Created the first time the lead-qualify Done button is pressed, then reused for later
     * delayed hides.
     */
    private Handler handler;

    /**
     * Indicar a fonte QR code lida por ultimo
     */
    private int lastSource = -1;
    /**
     * Code of the last sponsor lead sent. handleForSponsor drops a scan equal to it, so a badge
     * held in front of the camera does not post the same lead again and again.
     */
    private String lastScannedQrCode;

    /**
     * Indicar a flag para NFC
     */
    private boolean nfcEnabled = false;

    /**
     * Controles do scanner
     */
    private boolean startWithRearCamera = false;
    /**
     * When true, back is ignored in check-in and check-out modes. The lock menu item toggles it,
     * and it is kept across recreation.
     */
    private boolean lock = false;
    /**
     * Rebuilt on every onResume by configureQrCodeScannerHelper. onPause and the dismiss callbacks
     * rely on it already existing by then.
     */
    public QrCodeScannerHelper qrCodeScannerHelper;
    private ZBarScannerView mScannerView;
    /**
     * Shared by every loading path. Each new load replaces the reference, and the reply handlers
     * dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    private PreCacheHelper preCacheHelper;
    private GlobalContents globalContents;
    private Event event;
    private PersonActivityLoader personActivityLoader;
    /**
     * Restored from saved state or from the "eventID" extra, defaulting to 0, and written again in
     * onSaveInstanceState.
     */
    private int eventID;

    /**
     * Tool settings. isAccessLog makes check-in confirm at once without waiting for the server
     * reply, and isNfc decides whether the NFC menu item is visible.
     */
    private Tool tool;
    private Person user;
    /**
     * The code being handled. It comes from the camera in handleResult or from the matched Person
     * in verifyNFC, and is the code sent with a sponsor lead.
     */
    private String scannedQrCode;
    /**
     * Scanner mode, replaced in onCreate from saved state or the intent. A failing cast falls back
     * to GENERIC.
     */
    private QrCodeScannerHelper.TYPE type = QrCodeScannerHelper.TYPE.GENERIC;

    /**
     * JSON array of person IDs known to be present. While it is null, isCheckInAllowed lets every
     * person through.
     */
    private JsonArray checkedIn;
    /**
     * Loaded in onCreate only for the activity check-in and check-out types. Other types leave it
     * null.
     */
    private Lecture lecture;

    private QrCodeScannerHelper.ScannerListener mScannerListener;

    /**
     * NFC Adapter & NfcHelper
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Brings NFC tag intents back to this same activity instance through onNewIntent.
     */
    private PendingIntent mNfcPendingIntent;
    /**
     * NDEF message offered for push while the activity is in the foreground. It is built once in
     * onCreate.
     */
    private NdefMessage mNdefPushMessage;

    @Override
    public void onBackPressed() {
        // Back is disabled entirely in badge-print mode.
        if (type == QrCodeScannerHelper.TYPE.BADGE_PRINT) {
            return;
        }

        // In the four check modes, back returns to AccessControllerActivity with the current type.
        // While the screen lock is on, back does nothing.
        if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY
                || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY
                || type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT
                || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            if (lock) return;
            Intent intent = new Intent(this, AccessControllerActivity.class);
            // SINGLE_TOP reuses an AccessControllerActivity that is already on top instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("scannerType", type);
            startActivity(intent);
            super.onBackPressed();
        } else {

            // Every other mode simply finishes with the slide-out transition.
            super.onBackPressed();
            GlobalContents.slideTransitionFinish(this);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up/Home is handled first and returns true. The other items all fall through to return
        // false.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        if (item.getItemId() == R.id.action_lock_screen) {

            // The menu checkmark is flipped first and then copied into lock, so the item and the
            // field stay in step.
            item.setChecked(!item.isChecked());
            lock = item.isChecked();

        } else if (item.getItemId() == R.id.action_switch && !nfcEnabled) {

            // Camera switching is ignored while NFC mode is on. The chosen facing is recorded so
            // that configureQrCodeScannerHelper reopens the same camera after a pause.
            qrCodeScannerHelper.toggleCamera();
            startWithRearCamera = qrCodeScannerHelper.getCameraType() == Camera.CameraInfo.CAMERA_FACING_BACK;
        } else if (item.getItemId() == R.id.action_nfc) {

            item.setChecked(!item.isChecked());
            nfcEnabled = item.isChecked();

            if (nfcEnabled) {
                // The adapter is fetched again here. A missing or disabled adapter only shows a
                // toast, and NFC mode is still entered.
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) {
                    ToastHelper.make(getString(R.string.please_enable_nfc), ScannerActivity.this);
                }
            }

            refreshNfcLayout();

        } else if (item.getItemId() == R.id.manualCheckIn) {


            // Manual check-in opens PresenceActivity with a title and target that match the scan
            // type, then finishes this scanner. For the activity types, onCreate has already
            // loaded lecture, so its name is available.
            Intent intent = new Intent(ScannerActivity.this, PresenceActivity.class);
            if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY)
                    intent.putExtra("presenceTitle", String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));
                else
                    intent.putExtra("presenceTitle", String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));
                intent.putExtra("presenceFor", PresenceFor.LECTURE);
            } else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
                if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT)
                    intent.putExtra("presenceTitle", getString(R.string.title_check_in_at_event));
                else
                    intent.putExtra("presenceTitle", getString(R.string.title_check_out_at_event));
                intent.putExtra("presenceFor", PresenceFor.EVENT);
            }

            startActivity(intent);
            finish();
            GlobalContents.slideTransitionBegin(this);
        }

        return false;
    }

    /**
     * Swaps between the camera preview and the NFC panel according to nfcEnabled. The camera is
     * stopped whenever the NFC panel is shown and started again when it is hidden.
     */
    private void refreshNfcLayout() {

        if (nfcEnabled) {
            mScannerView.stopCamera();
            findViewById(R.id.layout_nfc).setVisibility(View.VISIBLE);
        } else {
            mScannerView.startCamera();
            findViewById(R.id.layout_nfc).setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);
        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);

        Log.d(TAG, "onCreate");

        // The adapter is null on devices without NFC. onResume and onPause check for that before
        // using it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 a PendingIntent must declare its mutability. It is made mutable so the
        // system can add the tag extras to the intent it delivers.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingIntentFlags);
        mNdefPushMessage = new NdefMessage(new NdefRecord[] {
                NfcHelper.newTextRecord("Message from NFC Reader :-)", Locale.ENGLISH, true)
        });

        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);

        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // The rear camera is chosen for every type except badge printing, which leaves it false.
        // The saved state read below overrides this.
        if (getIntent().getSerializableExtra("type") != QrCodeScannerHelper.TYPE.BADGE_PRINT) {
            startWithRearCamera = true;
        }

        // Saved state wins over the intent extras, so a recreated activity keeps its lock, NFC
        // mode and camera choice.
        if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
            lock = savedInstanceState.getBoolean("lock", false);
            nfcEnabled = savedInstanceState.getBoolean("nfcEnabled", false);
            startWithRearCamera = savedInstanceState.getBoolean("startWithRearCamera", false);
        } else {
            eventID = getIntent().getIntExtra("eventID", 0);
        }

        // Registering here lets replies to the stats requests posted later in onCreate reach the
        // subscribers. onResume registers again, and onPause unregisters.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Before API 16 fullscreen uses the window flag. From API 16 the system UI flags are used,
        // which also hide the navigation bar.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Lecture ID taken from saved state or from the "lectureID" extra. A value of -1 means
        // none.
        int activityID = -1;
        if (savedInstanceState != null) {
            activityID = savedInstanceState.getInt("lectureID", -1);
            try {
                type = (QrCodeScannerHelper.TYPE) savedInstanceState.getSerializable("type");
            } catch (Exception e) {type = QrCodeScannerHelper.TYPE.GENERIC;}
        } else {
            // Reading getIntent().getExtras() here requires that the activity was started with
            // extras.
            activityID = getIntent().getExtras().getInt("lectureID", -1);
            try {
                type = (QrCodeScannerHelper.TYPE) getIntent().getExtras().getSerializable("type");
            } catch (Exception e) {type = QrCodeScannerHelper.TYPE.GENERIC;}
        }

        getSupportActionBar().setTitle(R.string.scanner);

        // Check se os dados pré-cacheados precisam ser atualizados
        if (type != QrCodeScannerHelper.TYPE.GENERIC && type != QrCodeScannerHelper.TYPE.SPONSOR && type != QrCodeScannerHelper.TYPE.LOGIN) {
            // People are pre-cached for every type except GENERIC, SPONSOR and LOGIN. The listener
            // reports either the cached count or a failure in a snackbar on the coordinator
            // layout.
            preCacheHelper = new PreCacheHelper(this, new PreCacheHelper.OnPreCacheUpdateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int count) {
                    SnackbarHelper.success(coordinatorLayout, String.format(getString(R.string.snackbar_text_pre_cache_finished), count));

                }

                @Override
                public void onFailure() {
                    SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_pre_cache_failed);
                }

                @Override
                public void onCancel() {

                }
            }, event, user);

            // Each lecture keeps its own update timer. For example, a check-in for activity 42
            // uses the key "networking/people-pre-cache/42", while event modes share the key
            // without a suffix.
            String timerName = "networking/people-pre-cache" + ((type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) ? "/" + activityID : "");
            // The confirmation is offered only when UpdateManager says this key is due with a
            // 30-minute interval. Answering No skips the refresh until the next time it is due.
            if (UpdateManager.shouldUpdate(timerName, this, 30 * 60000)) { // 30min * 60s * 1000ms = 1800s = 1800000ms
                new AlertDialog.Builder(this)
                        .setTitle(R.string.pre_cache)
                        .setMessage(R.string.pre_cache_confirm)
                        .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Activity modes also post a person lookup for the current lecture
                                // with the values shown. It is skipped when no current lecture or
                                // user is stored.
                                preCacheHelper.doPreCacheData();
                                if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                                    GlobalContents globalContents = GlobalContents.getGlobalContents(ScannerActivity.this);
                                    Lecture lecture = globalContents.getCurrentLecture();
                                    Person user = globalContents.getAuthenticatedUser();
                                    if (lecture == null || user == null) return;
                                    EventBus.getDefault().post(new LectureService.LoadActivityPersonFindEvent(
                                            user.getTokenID(), lecture.getActivityID(), "all", "", "", 5000, 0
                                    ));

                                }
                            }
                        })
                        .setNegativeButton(R.string.buttonNo, null)
                        .create().show();
            }
        }

        // Badge-print mode hides Up, in line with onBackPressed blocking back.
        if (type != QrCodeScannerHelper.TYPE.BADGE_PRINT) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY
                || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {

            // Activity modes need a real lecture. A missing ID, a missing row and a database error
            // all show the same toast and finish. The return stops the rest of onCreate from
            // running.
            if (activityID == -1) {
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            try {
                lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(activityID);
                if (lecture == null) {
                    ToastHelper.make(R.string.toastActivityInexistent, this);
                    finish();
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                ToastHelper.make(R.string.toastActivityInexistent, this);
                finish();
                return;
            }

            // The stats reply arrives in onCheckInOutStatsLoaded and seeds checkedIn before the
            // first scan.
            EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(
                    user.getTokenID(),
                    event.getEventID(),
                    activityID
            ));

        }

        // Event modes set the title and request event-wide stats. The activity modes put the
        // lecture name into the title instead.
        if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT) {

            getSupportActionBar().setTitle(R.string.title_check_in_at_event);
            EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(
                    user.getTokenID(),
                    event.getEventID()
            ));

        } else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {

            getSupportActionBar().setTitle(R.string.title_check_out_at_event);
            EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(
                    user.getTokenID(),
                    event.getEventID()
            ));

        } else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY) {

            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));

        } else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {

            getSupportActionBar().setTitle(String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));

        } else if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            getSupportActionBar().setTitle(R.string.SignIn);
        }

        // Result 112 is set up front, so a plain finish still reports it. onQrCodeVerified
        // replaces it with a result that carries the code, and a permission denial replaces it
        // with 1112.
        setResult(112);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("startWithRearCamera", startWithRearCamera);
        savedInstanceState.putBoolean("lock", lock);
        savedInstanceState.putBoolean("nfcEnabled", nfcEnabled);
        savedInstanceState.putSerializable("type", type);
        savedInstanceState.putInt("eventID", eventID);

        // lectureID is saved only when a lecture was loaded. Otherwise onCreate reads the -1
        // default.
        if (lecture != null) savedInstanceState.putInt("lectureID", lecture.getActivityID());

    }


    @Override
    public void onResume() {
        super.onResume();

        // Settings are read again on every resume, so changes made elsewhere take effect here.
        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);

        // The helper must exist before the permission callbacks run, because those callbacks start
        // its camera.
        configureQrCodeScannerHelper();

        if (mNfcAdapter != null) {
            // Foreground dispatch sends every tag to mNfcPendingIntent while this activity is
            // resumed. The null filters and tech lists mean all tags match.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }

        PermissionsManager permissionsManager = getPermissionManager();
        // Callbacks are created once under QRCODE_REQ_CODE and reused on later resumes.
        PermissionCallbacks permissionCallback = permissionsManager.getPermissionCallbacks(QRCODE_REQ_CODE);
        final String[] required = new String[] {Manifest.permission.CAMERA};

        if (permissionCallback == null) {
            permissionCallback = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d(TAG, "onPermissionsAlreadyGranted");

                    // Permission granted now or granted earlier leads to the same start: the NFC
                    // panel in NFC mode, otherwise the camera.
                    if (nfcEnabled) {
                        refreshNfcLayout();
                    } else {
                        qrCodeScannerHelper.startCamera();
                    }
                }
                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d(TAG, "onPermissionsGranted");

                    if (nfcEnabled) {
                        refreshNfcLayout();
                    } else {
                        qrCodeScannerHelper.startCamera();
                    }
                }
                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // Without the camera permission the scanner ends with result 1112.
                    setResult(1112);
                    finish();
                }
            };
            permissionsManager.registerPermissionCallbacks(QRCODE_REQ_CODE, permissionCallback);
        }

        // The camera permission is checked again on every resume, so a permission revoked while
        // paused is noticed.
        permissionsManager.doCheckForPermissions(
                this,
                QRCODE_REQ_CODE,
                R.string.access_storage_take_picture_rationale,
                required
        );

        // The lead-qualify panel is hidden each time the activity comes back.
        View view = findViewById(R.id.layoutLeadQualify);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        EventBusHelper.register(EventBus.getDefault(), this);

        // A new loader is registered on each resume and unregistered in onPause.
        personActivityLoader = new PersonActivityLoader(this);
        personActivityLoader.registerBus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is released and the activity unregisters from the default bus, so replies
        // that arrive while paused are not delivered here.
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);

        }

        if (personActivityLoader != null) {
            personActivityLoader.unregisterBus();
        }
    }


    private void resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent");

        String action = intent.getAction();
        // Only the three NFC discovery actions are handled. Any other intent passed to onNewIntent
        // is ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The tag ID string from NfcHelper.getId is the key used to find the person.
            verifyNFC(NfcHelper.getId(tag));
        }
    }

    /**
     * Receives NFC tags dispatched to the running activity
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the latest tag intent.
        setIntent(intent);
        resolveIntent(intent);
    }

    /**
     * A code split on underscores keeps only its first piece when there is more than one. For
     * example, "ABC_123" becomes "ABC", while "ABC" stays unchanged. The verification result comes
     * back through mScannerListener.
     */
    public void handleResult(String qrCode) {
        String[] codePieces = qrCode.split("_");
        boolean fromOldApp = codePieces.length > 1;

        scannedQrCode = fromOldApp ? codePieces[0] : qrCode;

        qrCodeScannerHelper.verifyQrCode(type, scannedQrCode);
    }

    private void onQrCodeVerified(Person person) {

        // Lead and check modes go on to handlePerson. Every other type returns the person's code
        // in the "code" extra with result 112 and closes. A null person gives a null code.
        switch (type) {
            case SPONSOR:
            case CHECK_IN_ACTIVITY:
            case CHECK_OUT_ACTIVITY:
            case CHECK_IN_EVENT:
            case CHECK_OUT_EVENT:
                handlePerson(person);
                break;

            default:
                String result = (person != null) ? person.getQrCode() : null;
                Intent intent = new Intent();
                intent.putExtra("code", result);
                setResult(112, intent);
                finish();
                break;
        }

    }

    /**
     * Looks the tag up in the local person table first, then on the server, so that known tags
     * work offline.
     */
    private void verifyNFC(String nfcUid) {

        Dao<Person, Integer> persons = null;
        Person person = null;

        try {

            // Without the person DAO the scanner cannot match tags, so it shows a toast and
            // finishes.
            persons = ContentHelper.getDbHelper(this).getPersonDao();

        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_nfc, this);
            finish();
            return;
        }

        try {

            // The first person whose nfc column matches is used. A query error is ignored and
            // treated as no match.
            List<Person> results = persons.queryForEq("nfc", nfcUid);
            if (results != null && results.size() > 0) person = results.get(0);

        } catch (SQLException e) {
        }

        // In non-sponsor modes, an unknown tag triggers a server lookup by nfc. The reply is
        // handled in onLoadPerson or onLoadPersonError.
        if (person == null && type != QrCodeScannerHelper.TYPE.SPONSOR) {
            loadPersonWithNfc(nfcUid);
            return;
        }

        // In sponsor mode, an unknown tag becomes a placeholder Person with ID 0, so the lead flow
        // still runs and shows the offline panel.
        if (person == null) {
            person = new Person();
            person.setPersonID(0);
        }

        scannedQrCode = person.getQrCode();
        handlePerson(person);

    }

    /**
     * Builds the dialog subtitle from guests and ticket name. For example, one guest gives a
     * newline, the presence_extra label, a colon, a newline and "- " plus the guest's name. Three
     * guests give the presence_extras label with 3 and one "- name" line per guest. An exception
     * such as a null guest list or a null ticket name just leaves that part out.
     */
    private String confirmationMessage(Person person) {
        StringBuilder message = new StringBuilder();
        List<Person> guests = person.getGuests();
        try {

            if (guests.size() == 1) {

                message.append("\n");
                message.append(getString(R.string.presence_extra));
                message.append(":\n");
                message.append("- ");
                message.append(guests.get(0).getName());

            } else if (guests.size() > 1) {

                message.append("\n");
                message.append(String.format(getString(R.string.presence_extras), guests.size()));
                message.append(":\n");

                for (Person p : guests) {
                    message.append("- ");
                    message.append(p.getName());
                    message.append("\n");
                }
            }
        } catch (Exception e) {
        }

        try {

            if (person.getTicketName() != null && !person.getTicketName().trim().isEmpty()) {

                message.append("\n");
                message.append(getString(R.string.scanTicketTitle));
                message.append(":\n");
                message.append(person.getTicketName());

            }
        } catch (Exception e) {
        }

        return message.toString();
    }

    private void handlePerson(final Person person) {
        // Get the layout, access the View objects, populate them. Last thing is displaying it.
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);
        // The confirmation dialog is prepared here, but only the type handlers below decide
        // whether and when it is shown.
        TextView title = (TextView) view.findViewById(R.id.confirmationTitle);
        TextView subtitle = (TextView) view.findViewById(R.id.confirmationExtra);
        if (person != null) {

            title.setText(person.getName());
            // Sponsor dialogs show only the name, with no guest or ticket lines.
            if (type != QrCodeScannerHelper.TYPE.SPONSOR) {
                String confirmationMessage = confirmationMessage(person);
                String confirmationMessageFinal = confirmationMessage.toString().trim();
                if (confirmationMessageFinal.isEmpty()) {
                    subtitle.setVisibility(View.GONE);
                } else {
                    subtitle.setText(confirmationMessageFinal);
                    subtitle.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // With no person, the layout's default title stays and the subtitle is hidden.
            subtitle.setVisibility(View.GONE);
        }

        // The dialog cannot be cancelled, so it closes only through OK or setAutoDismissForDialog.
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing for now
                    }
                })
                .create();

        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            handleForSponsor(person, scannedQrCode, alert);
        } else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT) {
            // Check-in is refused locally when checkedIn already holds the ID. Access-log mode
            // skips that check and records every pass.
            if (isCheckInAllowed(person) || tool.isAccessLog()) {
                handleForCheckInEvent(person, alert);
            } else {
                displayAlreadyPresentDialog();
            }
        } else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            // Check-out has no local presence check. The server decides.
            handleForCheckOutEvent(person, alert);
        } else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY) {
            if (isCheckInAllowed(person) || tool.isAccessLog()) {
                handleForCheckInActivity(person, alert);
            } else {
                displayAlreadyPresentDialog();
            }
        } else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
            handleForCheckOutActivity(person, alert);
        }
    }

    private void setAutoDismissForDialog(final AlertDialog alertDialog) {
        // No person is passed, so the shorter 2500 ms delay always applies.
        setAutoDismissForDialog(alertDialog, null);
    }

    /**
     * Closes the dialog after a delay and resumes the camera when it closes, whether by timeout or
     * by OK.
     */
    private void setAutoDismissForDialog(final AlertDialog alertDialog, final Person person) {

        if (alertDialog != null) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
            });
        }

        // The delay is longer when there is more to read. A person with one guest gets 7500 ms. No
        // guests and an empty ticket name give 2500 ms. A null guest list, or no guests with a
        // null ticket name, throws inside the try and keeps 2500 ms.
        int duration = 2500;
        if (person != null) {
            try {
                if (person.getGuests().size() > 0 || !person.getTicketName().isEmpty()) {
                    duration = 7500;
                }
            } catch (Exception e) {
            }
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The checks avoid dismissing a dialog that is already closed or that belongs to a
                // finishing activity.
                if (alertDialog != null && alertDialog.isShowing() && !ScannerActivity.this.isFinishing()) {
                    alertDialog.dismiss();
                }
                // The camera is resumed here even when OK has already closed the dialog.
                if (!nfcEnabled) {
                    qrCodeScannerHelper.resumeCamera();
                }

            }
        }, duration); // duration: Delay in milliseconds.
    }

    /**
     * Replaces any progress dialog that is showing, so only one is on screen. The check-in reply
     * handlers dismiss it.
     */
    private void displayLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.show();
    }

    private void handleForSponsor(Person person, String qrCode, AlertDialog alert) {
        // A repeat of the previous sponsor code only resumes scanning. A different code, or the
        // same code after another one, is accepted.
        if (qrCode != null && qrCode.equals(lastScannedQrCode)) {
            if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
            return;
        }
        lastScannedQrCode = qrCode;

        // The lead is posted at once with rating 0 and empty notes. The qualify panel's Done
        // button can post it again with a rating and notes.
        EventBus.getDefault().post(new SponsorService.AddLeadEvent(
                user.getTokenID(), event.getEventID(), qrCode,
                String.valueOf(Person.FAVORITE_SOURCE.scanner), 0, ""));

        updateLeadQualify(person, qrCode);
        setAutoDismissForDialog(alert);
        alert.show();
    }

    private void handleForCheckInEvent(Person person, AlertDialog alert) {
        // The timestamp is in whole seconds. For example, 12345678 ms becomes "12345".
        EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(
                user.getTokenID(), event.getEventID(), person.getPersonID(),
                String.valueOf(new Date().getTime() / 1000)));

        // Without access log, the ID is added to checkedIn at once, so a second scan before the
        // reply is refused by isCheckInAllowed. The confirmation then comes from
        // onCheckInCheckOut, and the loader waits for it.
        if (!tool.isAccessLog()) {
            if (checkedIn == null) {
                checkedIn = new JsonArray();
            }
            checkedIn.add(new JsonPrimitive(person.getPersonID()));
            displayLoadingDialog();
        } else {
            // Access-log mode confirms at once, because onCheckInCheckOut returns early for it.
            setAutoDismissForDialog(alert, person);
            alert.show();
        }
    }

    private void handleForCheckOutEvent(Person person, AlertDialog alert) {
        EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(
                user.getTokenID(), event.getEventID(), person.getPersonID(),
                String.valueOf(new Date().getTime() / 1000)));

        if (checkedIn == null) {
            checkedIn = new JsonArray();
        }
        // The numeric form of the ID is removed so the person can be checked in again.
        checkedIn.remove(new JsonPrimitive(person.getPersonID()));

        // Check-out always confirms at once. onCheckInCheckOut has no check-out branch that would
        // show a dialog.
        setAutoDismissForDialog(alert, person);
        alert.show();
    }

    /**
     * Confirmation dialog held while a remote enrollment lookup is pending. onGotPersonActivity
     * shows it in access-log mode.
     */
    private AlertDialog tempAlertDialog = null;

    private void handleForCheckInActivity(Person person, AlertDialog alertDialog) {

        try {

            // Enrollment is checked in the local database first, so enrolled people can be checked
            // in without an extra request.
            List<Person> enrolled = Enrollment.loadEnrolledPersonFromBD(this, lecture.getActivityID(), PresenceFor.LECTURE, person);

            // When the person is not enrolled locally, the server is asked through
            // ActivityPersonGet. The reply in onGotPersonActivity posts the check-in or shows the
            // not-enrolled dialog.
            if (enrolled == null || enrolled.isEmpty() || enrolled.get(0) == null) {

                if (user == null || lecture == null || person == null) return;
                progressDialog = new ProgressDialog(ScannerActivity.this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.show();
                EventBus.getDefault().post(new LectureService.ActivityPersonGet(user, lecture, person));
                tempAlertDialog = alertDialog;
                displayLoadingDialog();
                return;
            }

            // A locally enrolled person is checked in directly.
            EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(
                    user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(),
                    String.valueOf(new Date().getTime() / 1000)));

            // The result dialog follows the same rule as event check-in: wait for the reply unless
            // access log is on.
            if (!tool.isAccessLog()) {
                displayLoadingDialog();
            } else {
                setAutoDismissForDialog(alertDialog, person);
                alertDialog.show();
            }

        } catch (SQLException e) {
            // A database error is only logged. No dialog is shown and the camera is not resumed
            // here.
            e.printStackTrace();
        }

    }

    /**
     * Uses the same local-then-remote enrollment check as check-in, but shows the confirmation
     * dialog right away on every path, including after a database error.
     */
    private void handleForCheckOutActivity(Person person, AlertDialog alert) {
        try {

            List<Person> enrolled = Enrollment.loadEnrolledPersonFromBD(this, lecture.getActivityID(), PresenceFor.LECTURE, person);
            if (enrolled == null || enrolled.isEmpty() || enrolled.get(0) == null) {

                if (user != null && lecture != null && person != null) {

                    progressDialog = new ProgressDialog(ScannerActivity.this);
                    progressDialog.setMessage(getString(R.string.progress_please_wait));
                    progressDialog.show();
                    EventBus.getDefault().post(new LectureService.ActivityPersonGet(user, lecture, person));
                }
            } else {
                EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(
                        user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(),
                        String.valueOf(new Date().getTime() / 1000)));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        setAutoDismissForDialog(alert, person);
        alert.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPersonActivity(LectureService.GotPersonActivity event) {
        // The loader is closed before the reply is examined, whatever the outcome.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Only HTTP 200 counts as a reply. A 200 with an empty body means the person is not
        // enrolled in the lecture, and any other status means a network error.
        if (event != null && event.response != null && event.response.code() == 200) {

            Person p = event.response.body();
            if (p != null) {

                if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
                    // ScannerActivity.this.event is needed because the parameter named event
                    // shadows the field.
                    EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(
                            user.getTokenID(), ScannerActivity.this.event.getEventID(), lecture.getActivityID(), p.getPersonID(),
                            String.valueOf(new Date().getTime() / 1000)));
                } else {
                    EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(
                            user.getTokenID(), ScannerActivity.this.event.getEventID(), lecture.getActivityID(), p.getPersonID(),
                            String.valueOf(new Date().getTime() / 1000)));
                }

                // In access-log mode onCheckInCheckOut returns early, so the held dialog is the
                // only confirmation. Otherwise the check-in reply shows the result.
                if (tool.isAccessLog() && tempAlertDialog != null) {
                    setAutoDismissForDialog(tempAlertDialog, p);
                    tempAlertDialog.show();
                }

            } else {
                displayNotEnrolledDialog();
            }

        } else {
            ToastHelper.make(getString(R.string.toastNetworkError), ScannerActivity.this);
        }
    }

    /**
     * Network failure of the enrollment lookup: a toast, and the loader is closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonActivityGetError(LectureService.PersonActivityGetError event) {
        ToastHelper.make(getString(R.string.toastNetworkError), this);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Fills and shows the lead-qualify panel for one lead, capturing qrCode for the Done handler.
     */
    private void updateLeadQualify(Person person, final String qrCode) {

        final View layoutLeadQualify = findViewById(R.id.layoutLeadQualify);

        Button leadQualifyDoneButton = (Button) findViewById(R.id.btnDone);
        TextView txtRateHeader = (TextView) findViewById(R.id.txtRateHeader);
        TextView txtHeadline = (TextView) findViewById(R.id.txtHeadline);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        final EditText edtNotes = (EditText) findViewById(R.id.edtNotes);

        // The listener is replaced on every lead, so Done always posts for the latest code, with
        // the current rating progress and notes.
        leadQualifyDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GlobalContents.dismissKeyboard(ScannerActivity.this);

                EventBus.getDefault().post(new SponsorService.AddLeadEvent(
                        user.getTokenID(),
                        event.getEventID(),
                        qrCode,
                        String.valueOf(Person.FAVORITE_SOURCE.scanner),
                        ratingBar.getProgress(),
                        edtNotes.getText().toString())
                );

                SnackbarHelper.success(view, R.string.dialog_scanner_collector_success);

                if (handler == null)
                    handler = new Handler();

                // The handler's first run sets ui and passes itself to runOnUiThread. The second
                // run hides the panel on the UI thread, about 150 ms after Done.
                handler.postDelayed(new Runnable() {

                    boolean ui = false;

                    public void run() {
                        if (!ui) {
                            ui = true;
                            runOnUiThread(this);
                        } else {
                            layoutLeadQualify.setVisibility(View.GONE);
                        }
                    }
                }, 150);

            }
        });


        // Notes and rating are reset so values from the previous lead do not carry over.
        edtNotes.setText("");

        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            }
        });

        // With no person or no name, the panel shows the offline title and message instead of a
        // name and headline.
        if (person == null) {
            person = new Person();
        }

        if (person.getName() != null && !person.getName().equals("")) {
            txtRateHeader.setText(person.getName());
            txtHeadline.setText(person.getHeadline());
        } else {
            txtRateHeader.setText(R.string.lead_qualifier_offline_title);
            txtHeadline.setText(R.string.lead_qualifier_offline_message);
        }

        layoutLeadQualify.setVisibility(View.VISIBLE);
    }

    /**
     * Both the string and the number form are checked, because JsonPrimitive equality does not
     * match "7" against 7 and the ids array may hold either form. A null checkedIn allows
     * everyone.
     */
    private boolean isCheckInAllowed(Person person) {
        return checkedIn == null || (!checkedIn.contains(new JsonPrimitive(String.valueOf(person.getPersonID())))
                && !checkedIn.contains(new JsonPrimitive(person.getPersonID())));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualifyLeadEventError(SponsorService.QualifyLeadEventError event) {
        // Only shows a toast. The panel has already been hidden by the Done handler.
        ToastHelper.make(getString(R.string.error_on_qualify_lead), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInCheckOut(CheckInOutService.CheckInOutSuccessEvent event) {

        // Access-log mode has already shown its confirmation, so the reply is ignored.
        if (tool.isAccessLog()) return;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The server's ids list replaces the local checkedIn, including any ID added locally
        // before the reply.
        if (event.jsonResponse != null) {
            checkedIn = event.jsonResponse.self.get("ids").getAsJsonArray();
        }

        // With no HTTP response, the scan is reported as a network error and scanning continues.
        if (event.response == null) {
            SnackbarHelper.error(mScannerView, getString(R.string.toastNetworkError));
            if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
            return;
        }

        // Only the two check-in types show a result. Check-out replies only close the loader and
        // refresh checkedIn.
        switch (type) {
            case CHECK_IN_EVENT:
                // At event check-in, 200 confirms, 406 shows the not-present dialog, and any other
                // status is a network error.
                if (event.response.code() == 200) {
                    displayConfirmedDialog(event.personID);
                } else if (event.response.code() == 406) {
                    displayNotPresentDialog();
                } else {
                    SnackbarHelper.error(mScannerView, getString(R.string.toastNetworkError));
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
                break;

            case CHECK_IN_ACTIVITY:
                // At activity check-in, 403 means not enrolled, 406 means already present, and 200
                // confirms.
                if (event.response.code() == 403) {
                    displayNotEnrolledDialog();
                } else if (event.response.code() == 406) {
                    displayAlreadyPresentDialog();
                } else if (event.response.code() == 200) {
                    displayConfirmedDialog(event.personID);
                } else {
                    SnackbarHelper.error(mScannerView, getString(R.string.toastNetworkError));
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckInOutStatsLoaded(CheckInOutService.CheckInOutStatsEvent event) {
        // Seeds checkedIn from the stats posted in onCreate. A malformed reply is ignored and
        // keeps the current list.
        if (event.jsonResponse != null) {
            try {
                checkedIn = event.jsonResponse.self.get("ids").getAsJsonArray();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Looks a person up on the server by ID. The progress dialog cannot be dismissed by tapping
     * outside it. The reply arrives in onLoadPerson or onLoadPersonError.
     */
    private void loadPerson(int id) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, id));
    }

    /**
     * Same lookup keyed by the NFC tag ID, used when verifyNFC finds no local match.
     */
    private void loadPersonWithNfc(String nfcUid) {
        progressDialog = new ProgressDialog(ScannerActivity.this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "nfc", nfcUid));
    }

    /**
     * Same lookup keyed by the scanned code, used when the scanner helper asks for the API by
     * code.
     */
    private void loadPersonWithQrCode(String qrCode) {
        progressDialog = new ProgressDialog(ScannerActivity.this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "qrCode", qrCode));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent event) {

        // LOGIN mode receives the same event type for its token check, which onTokenVerified
        // handles instead.
        if (type == QrCodeScannerHelper.TYPE.LOGIN) return;

        if (progressDialog != null) progressDialog.dismiss();
        // An empty body means no person matches the code or tag.
        if (event.response.body() == null) displayInvalidQRCodeDialog();
        else {
            final Person person = event.response.body();
            // The person is saved locally so the next scan can be resolved without a request.
            person.saveToBD(ScannerActivity.this);
            onQrCodeVerified(person);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent event) {
        if (progressDialog != null) progressDialog.dismiss();

        // In sponsor mode a failed lookup still records the lead: a null person leads to the
        // offline qualify panel. Other modes show the invalid-code dialog and a network snackbar.
        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
        } else {
            displayInvalidQRCodeDialog();
            if (type != QrCodeScannerHelper.TYPE.SPONSOR) {
                SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
            }
        }
    }

    private void displayInvalidQRCodeDialog() {
        View infoView = LayoutInflater.from(ScannerActivity.this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        // In NFC mode the text says the person was not found, since no QR code was scanned.
        if (nfcEnabled) {
            ((TextView) infoView.findViewById(R.id.text)).setText(getResources().getText(R.string.person_not_found));
        }

        // This dialog is not auto-dismissed. The camera resumes only when the user closes it.
        AlertDialog alert = new AlertDialog.Builder(ScannerActivity.this)
                .setView(infoView)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
            }
        });
        alert.show();
    }

    private void displayNotEnrolledDialog() {
        // In sponsor mode this and the other status dialogs are replaced by an offline lead
        // through onQrCodeVerified(null).
        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
        } else {
            View infoView = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_not_enrolled, null, false);
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing for now
                        }
                    })
                    .create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
            });
            // Shown first, then closed after the default 2500 ms, which also resumes the camera.
            alert.show();
            setAutoDismissForDialog(alert);
        }
    }

    /**
     * Shown when event check-in gets a 406 reply.
     */
    private void displayNotPresentDialog() {
        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
        } else {
            View infoView = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_not_present, null, false);
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing for now
                        }
                    })
                    .create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
            });
            alert.show();
            setAutoDismissForDialog(alert);
        }
    }

    /**
     * Shown when the local checkedIn list or a 406 reply at activity check-in says the person is
     * already present.
     */
    private void displayAlreadyPresentDialog() {
        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
        } else {
            View infoView = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_already_present, null, false);
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing for now
                        }
                    })
                    .create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
            });
            alert.show();
            setAutoDismissForDialog(alert);
        }
    }

    /**
     * Confirmation after a server reply, filled from the locally stored person when the ID is
     * known.
     */
    private void displayConfirmedDialog(Integer personID) {
        if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
            onQrCodeVerified(null);
        } else {
            View infoView = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);

            // With a null ID, or a person missing from the database, the layout's default texts
            // stay.
            if(personID != null) {
                Person person = Person.getPersonById(personID, this);
                if (person != null) {
                    TextView title = (TextView) infoView.findViewById(R.id.confirmationTitle);
                    TextView subtitle = (TextView) infoView.findViewById(R.id.confirmationExtra);
                    title.setText(person.getName());
                    if (type != QrCodeScannerHelper.TYPE.SPONSOR) {
                        String confirmationMessage = confirmationMessage(person);
                        String confirmationMessageFinal = confirmationMessage.trim();
                        if (confirmationMessageFinal.isEmpty()) {
                            subtitle.setVisibility(View.GONE);
                        } else {
                            subtitle.setText(confirmationMessageFinal.toString().trim());
                            subtitle.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing for now
                        }
                    })
                    .create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!nfcEnabled) qrCodeScannerHelper.resumeCamera();
                }
            });
            alert.show();
            setAutoDismissForDialog(alert);
        }
    }


    /**
     * Signs in from a scanned code by loading the person and the event at the same time. The join
     * is handled by the subscriber methods below.
     */
    private void processSignInWithQrCode(String qrCode, String tokenID, String eventID) {

        int personID;
        int authEventID;

        // Any missing value is reported as a network error, and the scanner closes.
        if (qrCode == null || tokenID == null || eventID == null) {
            ToastHelper.make(R.string.toastNetworkError, ScannerActivity.this);
            finish();
            return;
        }

        try {

            // Both values must be decimal integers. For example, "12a" throws, which is reported
            // the same way as a missing value.
            personID = Integer.valueOf(qrCode);
            authEventID = Integer.valueOf(eventID);

        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, ScannerActivity.this);
            finish();
            return;

        }

        // Minimal Person and Event objects that carry only the IDs and the token needed for the
        // two requests.
        Person user = new Person();
        user.setPersonID(personID);
        user.setTokenID(tokenID);

        Event event = new Event();
        event.setEventID(authEventID);

        // The two requests run in parallel. Sign-in succeeds only after both have replied
        // successfully.
        EventBus.getDefault().post(new PersonService.RefreshPersonEvent(user, ScannerActivity.this));
        EventBus.getDefault().post(new EventService.LoadEvent(user, event));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Join state for the two sign-in requests. signInFailed makes any failure act once, and
     * signInSuccess records that the first success has arrived.
     */
    private boolean signInFailed = false;
    private boolean signInSuccess = false;
    private Event signInEvent = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenVerified(PersonService.PersonEvent event) {

        // Shares the PersonEvent type with onLoadPerson, and acts only in LOGIN mode.
        if (type != QrCodeScannerHelper.TYPE.LOGIN) return;

        if (event.response.body() == null) {
            if (!signInFailed) {
                signInFailed = true;
                signInWithQrCodeFailed();
            }

        } else {

            // The first success of the two only sets the flag. The second success, from either
            // request, completes sign-in. For example, the token reply first and the event reply
            // second finishes in onEventVerified.
            if (!signInSuccess) {
                signInSuccess = true;

            } else {
                signInWithQrCodeSuccess();
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventVerified(EventService.EventLoaded event) {

        if (type != QrCodeScannerHelper.TYPE.LOGIN) return;

        if (event.response.body() == null) {
            if (!signInFailed) {
                signInFailed = true;
                signInWithQrCodeFailed();
            }
        } else {

            // The event is stored before the join check, so signInWithQrCodeSuccess can always
            // read signInEvent.
            signInEvent = event.response.body();
            signInEvent.saveToBD(this);


            if (!signInSuccess) {
                signInSuccess = true;
            } else {
                signInWithQrCodeSuccess();
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenFailed(PersonService.PersonErrorEvent event) {
        // Any request error fails sign-in once, even if the other request later succeeds.
        if (type != QrCodeScannerHelper.TYPE.LOGIN) return;
        if (!signInFailed) {
            signInFailed = true;
            signInWithQrCodeFailed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventFailed(EventService.EventErrorEvent event) {
        if (type != QrCodeScannerHelper.TYPE.LOGIN) return;
        if (!signInFailed) {
            signInFailed = true;
            signInWithQrCodeFailed();
        }
    }

    private void signInWithQrCodeSuccess() {
        if (type != QrCodeScannerHelper.TYPE.LOGIN) return;
        // Opens enrollment for the signed-in event, passing its ID and filled flag, and closes the
        // scanner.
        progressDialog.dismiss();
        Log.d("SIGNIN", "SUCCESS!!");
        Intent intent = new Intent(this, EventEnrollmentActivity.class);
        intent.putExtra("eventID", signInEvent.getEventID());
        intent.putExtra("filled", signInEvent.isFilled());

        startActivity(intent);
        finish();

    }

    private void signInWithQrCodeFailed() {
        if (type != QrCodeScannerHelper.TYPE.LOGIN) return;
        // Sends the user back to SignInActivity with an invalid-code toast.
        progressDialog.dismiss();
        Log.d("SIGNIN", "FAILED!!");
        startActivity(new Intent(this, SignInActivity.class));
        finish();
        ToastHelper.make(R.string.invalid_qr_code, this);

    }

    /**
     * Connects the scanner helper's callbacks to this activity's flow and creates a new helper
     * with the current camera choice.
     */
    private void configureQrCodeScannerHelper() {

        mScannerListener = new QrCodeScannerHelper.ScannerListener() {

            @Override
            public void onScannedQrCode(String result) {
                handleResult(result);
            }

            @Override
            public void onQrCodeVerificationSuccess(Person person) {
                onQrCodeVerified(person);
            }

            // The two overloads let verification ask the server by person ID or by the raw code.
            @Override
            public void onQrCodeVerificationNeedsApi(Integer personID) {
                loadPerson(personID);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(String qrCode) {
                loadPersonWithQrCode(qrCode);
            }

            @Override
            public void onQrCodeVerificationFailed() {
                displayInvalidQRCodeDialog();
            }
        };

        // A new helper is created on each resume, so startWithRearCamera decides which camera
        // opens after a pause.
        qrCodeScannerHelper = new QrCodeScannerHelper(mScannerView, mScannerListener, startWithRearCamera);
    }


    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so the manager can call the callbacks registered under
        // QRCODE_REQ_CODE.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_camera, menu);

        // The menu can be built before onResume sets tool, so it is loaded here if needed.
        if (tool == null) {
            tool = GlobalContents.getTool(this);
        }

        // The NFC toggle is visible only when the tool allows NFC. The checked states are restored
        // so that recreation shows the saved lock and NFC mode.
        menu.findItem(R.id.action_nfc).setVisible(tool.isNfc());

        if (nfcEnabled)
            menu.findItem(R.id.action_nfc).setChecked(nfcEnabled);
        if (lock)
            menu.findItem(R.id.action_lock_screen).setChecked(lock);

        // Manual check-in is offered only in the four check modes, the same modes that
        // onOptionsItemSelected handles for it.
        if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY
                || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY
                || type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT
                || type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
            menu.findItem(R.id.manualCheckIn).setVisible(true);
        } else {
            menu.findItem(R.id.manualCheckIn).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }
}
