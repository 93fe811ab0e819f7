/*
 * Scans badge QR codes with a ZBar camera view so a person can be found for badge printing. Each
 * scan goes to handleResult, which strips an optional "_" suffix into mSource and hands the code
 * to QrCodeScannerHelper for verification. The helper reports through mScannerListener: either a
 * Person directly, or a request for a server lookup by id or QR code. Those lookups are posted on
 * the EventBus, and the answer comes back to onLoadPerson or onLoadPersonError on the main thread.
 * Found people go to OnCameraDetectedListener. onResume registers on the bus, rebuilds the helper
 * and starts the camera once permission is granted; onPause stops the camera and unregisters.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import eightbitlab.com.blurview.BlurView;

import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterCameraFragment extends KioskActivity.PrinterFragment implements ActionPermission {
    /**
     * Request code that keys both the callbacks stored in mPermissionsManager and the permission
     * check started in onResume.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Values for mSource, taken from the number after "_" in the scanned text.
     */
    public static final int SOURCE_NONE = -1;
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_ALREADY_PRINTED = 1;

    public static final String TAG = "$PCamera";

    private FrameLayout root;

    public ZBarScannerView mScannerView;

    public QrCodeScannerHelper qrCodeScannerHelper;

    private PermissionsManager mPermissionsManager = new PermissionsManager();

    private OnCameraDetectedListener onCameraDetectedListener = null;

    private ImageView imgSmartphone;

    private int mSource = SOURCE_NONE;

    private Dao<Person, Integer> personDao;

    private QrCodeScannerHelper.ScannerListener mScannerListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a menu in the action toolbar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must run before configureQrCodeScannerHelper, because the helper is built
        // around mScannerView.
        mScannerView = (ZBarScannerView) view.findViewById(R.id.zBarScannerView);
        root = (FrameLayout) view.findViewById(R.id.root);

        GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();

        KioskActivity activity = (KioskActivity) getActivity();

        // Blurs the activity's coordinatorLayout behind the container panel, at radius 5 with a
        // fixed transformation matrix.
        BlurView ct = (BlurView) view.findViewById(R.id.container);
        ct.setupWith(activity.coordinatorLayout)
          .blurAlgorithm(new SupportRenderScriptBlur(getActivity()))
          .blurRadius(5f)
          .setHasFixedTransformationMatrix(true);

        // Builds a helper as soon as the view exists; onResume replaces it with a new one.
        configureQrCodeScannerHelper();

    }


    /**
     * For "ABC_1", params is ["ABC","1"], so the code is "ABC" and mSource is 1. For "ABC", params
     * has one element, code stays null, parseInt throws, and mSource becomes SOURCE_SHOULD_PRINT.
     * "ABC_x" gives the same result. For "ABC_1_2", only the first two parts are used.
     */
    public void handleResult(String rawResult) {
        String[] params = rawResult.split("_");

        boolean hasSource = params.length > 1;

        if (hasSource) {
            rawResult = params[0];
        }

        String code = null;

        if (params.length > 1) {
            code = params[1];
        }

        try {
            mSource = Integer.parseInt(code);
        } catch (Exception e) {
            mSource = SOURCE_SHOULD_PRINT;
        }


        // The result arrives later through mScannerListener, not as a return value.
        qrCodeScannerHelper.verifyQrCode(QrCodeScannerHelper.TYPE.BADGE_PRINT, rawResult);
    }

    /**
     * The progress dialog shown here is dismissed in onLoadPerson or onLoadPersonError.
     */
    private void loadPerson(int id) {
        activity.createProgressDialog(getString(R.string.progress_please_wait));

        // Retrieves the person from server
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, id));
    }

    private void loadPersonWithQrCode(String qrCode) {
        activity.createProgressDialog(getString(R.string.progress_please_wait));

        // Retrieves the person from server
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, null, "qrCode", qrCode));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent event) {
        activity.dismissProgressDialog();

        // An empty response body is handled the same way as an unknown code.
        if(event.response.body() == null) {
            displayInvalidQRCodeDialog();
            return;
        }

        Person person = event.response.body();
        // Stores the person locally before notifying the listener.
        person.saveToBD(getActivity());

        doSendDetectedCallback(person);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent event) {
        activity.dismissProgressDialog();
        // Closing the dialog resumes the camera.
        displayInvalidQRCodeDialog();
    }

    /**
     * With switchCamera true the back camera is chosen, otherwise the front one; nothing happens
     * until activity is set.
     */
    public void refreshCameraSwitch() {
        if(activity == null)
            return;

        if(activity.switchCamera)
            qrCodeScannerHelper.setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK, false);
        else
            qrCodeScannerHelper.setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT, false);
    }

    private void doSendDetectedCallback(Person person) {
        if (onCameraDetectedListener != null) {
            onCameraDetectedListener.onDetected(person);
        }
    }

    /**
     * Scanning resumes only when this dialog is dismissed; the positive button has no listener of
     * its own, so pressing it just closes the dialog and triggers that dismissal.
     */
    private void displayInvalidQRCodeDialog() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
        TextView text = (TextView) layout.findViewById(R.id.text);

        text.setText(R.string.qr_code_not_found);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                qrCodeScannerHelper.resumeCamera();
            }
        });

        dialog.show();
    }

    // ------------------------------------------
    // Camera
    // ------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // Registers before any lookup can be posted, so that replies are not lost.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Rebuilds the helper on every resume so the camera choice follows the current
        // switchCamera flag.
        configureQrCodeScannerHelper();


        // Start camera preview
        PermissionsManager mPermissionsManager = getPermissionManager();
        // Callbacks are registered only once per manager; later resumes reuse the first set.
        if (mPermissionsManager.getPermissionCallbacks(REQUEST_CAMERA_PERMISSION) == null) {
            mPermissionsManager.registerPermissionCallbacks(REQUEST_CAMERA_PERMISSION, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    qrCodeScannerHelper.startCamera();
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    qrCodeScannerHelper.startCamera();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // Without permission the host activity finishes with result code 1112.
                    getActivity().setResult(1112);
                    getActivity().finish();
                }
            });
        }

        // Asks for both camera and external-storage write access, with a rationale string; the
        // outcome goes to the callbacks registered under REQUEST_CAMERA_PERMISSION.
        mPermissionsManager.doCheckForPermissions(getActivity(), REQUEST_CAMERA_PERMISSION,
                R.string.access_storage_take_picture_rationale,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Each call creates a new listener and a new helper, replacing the previous ones; onPause
     * stops whichever helper is current.
     */
    private void configureQrCodeScannerHelper() {

        mScannerListener = new QrCodeScannerHelper.ScannerListener() {

            @Override
            public void onScannedQrCode(String rawResult) {
                handleResult(rawResult);
            }

            @Override
            public void onQrCodeVerificationSuccess(Person person) {
                KioskActivity activity = (KioskActivity) getActivity();

                activity.renewTiming();
                doSendDetectedCallback(person);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(Integer personID) {
                KioskActivity activity = (KioskActivity) getActivity();

                activity.renewTiming();
                loadPerson(personID);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(String qrCode) {
                KioskActivity activity = (KioskActivity) getActivity();

                activity.renewTiming();
                loadPersonWithQrCode(qrCode);
            }

            @Override
            public void onQrCodeVerificationFailed() {
                displayInvalidQRCodeDialog();
            }
        };

        // The initial camera follows switchCamera, and falls back to false while activity is
        // unset.
        qrCodeScannerHelper = new QrCodeScannerHelper(mScannerView, mScannerListener, activity != null && activity.switchCamera);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the camera before unregistering from the bus.
        qrCodeScannerHelper.stopCamera();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    // ------------------------------------------
    // Listeners
    // ------------------------------------------
    @Override
    public boolean onBackPressed() {
        // activity is filled in lazily here because back may arrive before it is set.
        if(activity == null)
            activity = (KioskActivity) getActivity();

        // While the screen is locked, back is consumed and the fragment stays.
        if(activity.lockScreen)
            return true;


        // Goes to the mode selector, passing Camera as the screen being left.
        activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Camera);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like back; the switch-camera item toggles between
        // cameras.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_switch_camera) {
            menuSwitchCameras();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void menuSwitchCameras() {
        qrCodeScannerHelper.toggleCamera();
    }

    public OnCameraDetectedListener getOnCameraDetectedListener() {
        return onCameraDetectedListener;
    }

    public void setOnCameraDetectedListener(OnCameraDetectedListener onCameraDetectedListener) {
        this.onCameraDetectedListener = onCameraDetectedListener;
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return mPermissionsManager;
    }

    /**
     * Receives each person found by a scan, whether resolved locally or fetched from the server.
     */
    public interface OnCameraDetectedListener {
        void onDetected(Person person);
    }
}
