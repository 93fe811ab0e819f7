/*
 * Drives a ZBar camera view limited to QR codes and checks scanned codes against people stored in
 * the local ORMLite database. Each scan reaches the listener raw through onScannedQrCode. The
 * caller then passes the text to verifyQrCode, which reports one of three outcomes to the same
 * listener: failed, found locally, or needing a server lookup. The camera-facing choice is kept in
 * mCameraType and applied on every start or restart.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrCodeScannerHelper implements ZBarScannerView.ResultHandler {
    public static final int REAR_CAMERA = 0;
    public static final int FRONTAL_CAMERA = 1;
    /**
     * Names the flow a scan belongs to; parseId maps a numeric id back to its constant and returns
     * GENERIC for any id with no match, including null.
     */
    public enum TYPE {
        SECTION_HEADER           (-1),
        SPONSOR                  (1),
        BADGE_PRINT              (2),
        CHECK_IN_ACTIVITY        (3),
        CHECK_OUT_ACTIVITY       (4),
        CHECK_IN_EVENT           (5),
        CHECK_OUT_EVENT          (6),
        GENERIC                  (7),
        ACCESS_CONTROL           (8),
        LOGIN                    (9),
        LOGOUT                   (10),
        SEARCH_EVENTS            (11),
        OFFLINE_SYNC             (12),
        NFC_SYNC                 (13),
        BADGE_PRINT_SETTINGS     (14),
        SELF_SERVICE_CHECK_IN    (15);

        private Integer id;

        TYPE(Integer id) { this.id = id; }
        public Integer getId() { return id; }

        public static TYPE parseId(Integer id) {
            for(TYPE t : TYPE.values()) {
                if(t.id.equals(id)) return t;
            }
            return GENERIC;
        }
    }

    private ZBarScannerView mScannerView;
    private ScannerListener mScannerListener;
    /**
     * Defaults to the front camera; the three-argument constructor with flipCamera true selects
     * the rear one.
     */
    private int mCameraType = FRONTAL_CAMERA;
    private Dao<Person, Integer> personDao;

    private boolean skipPreCache = false;

    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener) {
        mScannerListener = scannerListener;
        mScannerView = scannerView;
        mScannerView.setResultHandler(this);
        mScannerView.setFormats(Arrays.asList(BarcodeFormat.QRCODE));

        // If the DAO cannot be opened, personDao stays null, both lookups in verifyQrCode end in
        // their catch blocks, and codes go to the API path.
        try {
            personDao = ContentHelper.getDbHelper(mScannerView.getContext()).getPersonDao();
        } catch (SQLException ignored) {}
    }
    public QrCodeScannerHelper(ZBarScannerView scannerView, ScannerListener scannerListener,
            boolean flipCamera) {
        this(scannerView, scannerListener);
        if(flipCamera)
            mCameraType = REAR_CAMERA;
    }

    public void startCamera(){
        mScannerView.startCamera (mCameraType);
    }

    public void stopCamera(){
        try {
            mScannerView.stopCamera();
        } catch (RuntimeException ignored) {}
    }

    public void resumeCamera(){
        // Passes this helper again as the result handler so the preview resumes delivering scans
        // to handleResult.
        mScannerView.resumeCameraPreview (this);
    }

    public void toggleCamera(){
        if (mCameraType == FRONTAL_CAMERA)
            mCameraType = REAR_CAMERA;
        else
            mCameraType = FRONTAL_CAMERA;

        // The camera is stopped, then restarted 250 ms later on a Handler bound to the calling
        // thread's Looper; the restart reads mCameraType when it runs.
        if (mScannerView != null) {
            mScannerView.stopCamera();
            // create a very small delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(mCameraType);
                }
            }, 250);
        }
    }

    /**
     * Any value other than FRONTAL_CAMERA selects the rear camera. The camera restarts after 1000
     * ms only when reloadCamera is true; otherwise the choice applies at the next startCamera.
     */
    public void setCameraType(int cameraType, boolean reloadCamera) {
        if (cameraType == FRONTAL_CAMERA)
            mCameraType = FRONTAL_CAMERA;
        else
            mCameraType = REAR_CAMERA;

        if (mScannerView != null && reloadCamera) {
            mScannerView.stopCamera();
            // create a very small delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.startCamera(mCameraType);
                }
            }, 1000);
        }

    }

    public int getCameraType() {
        return mCameraType;
    }

    @Override
    public void handleResult(Result result) {
        mScannerListener.onScannedQrCode(result.getContents());
    }

    /**
     * Returns false only for an empty code or "0", after reporting failure; otherwise returns true
     * and the outcome goes to the listener. A numeric code is first tried as a Person id, then any
     * code is matched against the qrCode and ebQrCode columns, first match winning. Lookup errors,
     * such as parseInt on a non-numeric code, just leave person null.
     */
    public boolean verifyQrCode(TYPE type, String qrCode) {
        if(qrCode.equals("") || qrCode.equals("0")) {
            mScannerListener.onQrCodeVerificationFailed();
            return false;
        }

        Person person = null;
        try {
            int qrCodeId = Integer.parseInt(qrCode);
            person = personDao.queryForId(qrCodeId);
        } catch (Exception ignored) {}

        if(person == null) {
            try {
                QueryBuilder<Person, Integer> queryBuilder = personDao.queryBuilder();
                Where<Person, Integer> where = queryBuilder.where();
                where.eq("qrCode", qrCode).or().eq("ebQrCode", qrCode);
                queryBuilder.setWhere(where);
                person = queryBuilder.queryForFirst();
            } catch (Exception ignored) {}
        }

        // With skipPreCache set, even a person found locally goes to the API path with the
        // original string.
        if(person == null || skipPreCache) {
            mScannerListener.onQrCodeVerificationNeedsApi(qrCode);
        } else {
            mScannerListener.onQrCodeVerificationSuccess(person);
        }

        return true;
    }

    public boolean isSkipPreCache() {
        return skipPreCache;
    }

    public void setSkipPreCache(boolean skipPreCache) {
        this.skipPreCache = skipPreCache;
    }

    /**
     * Callbacks for raw scans and the three verification outcomes; verifyQrCode calls the String
     * form of onQrCodeVerificationNeedsApi.
     */
    public interface ScannerListener {
        void onScannedQrCode(String content);
        void onQrCodeVerificationSuccess(Person person);
        void onQrCodeVerificationFailed();
        void onQrCodeVerificationNeedsApi(Integer qrCode);
        void onQrCodeVerificationNeedsApi(String qrCode);
    }
}
