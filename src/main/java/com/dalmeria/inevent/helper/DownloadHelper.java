/*
 * Enqueues a DownloadManager request once storage read and write permissions are available.
 * startDownload saves the Activity and request in statics, registers one set of callbacks with a
 * shared PermissionsManager under a fixed request code, and asks it to check the permissions. The
 * granted and already-granted callbacks enqueue the saved request through the Activity's download
 * service, and the denied one shows a toast. Only the most recent request is kept, so a second
 * call before the first is answered replaces it.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadHelper {
    /**
     * Identifies this helper's callbacks in PERMISSIONS_MANAGER and in the permission check.
     */
    private static final int DOWNLOAD_REQUEST_CODE = 1394;
    private static final PermissionsManager PERMISSIONS_MANAGER = new PermissionsManager();
    /**
     * Weak so the static field does not keep a finished Activity alive; each reader checks for
     * null.
     */
    private static WeakReference<Activity> sActivity;
    private static DownloadManager.Request sRequest;

    public static void startDownload(final Activity ctx, DownloadManager.Request request) {
        PermissionCallbacks callbacks = PERMISSIONS_MANAGER.getPermissionCallbacks(DOWNLOAD_REQUEST_CODE);
        // The latest Activity and request are stored for the registered callbacks to read.
        sActivity = new WeakReference<>(ctx);
        sRequest = request;
        String[] permissionsRequired =
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };

        // Callbacks are registered only on the first call. Later calls go through that first
        // registration, which reads the latest Activity and request.
        if (callbacks == null) {
            PERMISSIONS_MANAGER.registerPermissionCallbacks(
                    DOWNLOAD_REQUEST_CODE,
                    new PermissionCallbacks() {
                        @Override
                        public void onPermissionsAlreadyGranted(int requestCode, List<String> grantedPermissions) {
                            enqueuePending();
                        }

                        @Override
                        public void onPermissionsGranted(int requestCode, List<String> grantedPermissions) {
                            enqueuePending();
                        }

                        @Override
                        public void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {
                            Activity activity = sActivity.get();
                            if (activity != null) {
                                toastPermissionDenied(activity);
                            }
                        }
                    });
        }

        // Runs on every call, after the callbacks exist, so a grant can find them.
        checkDownloadPermission(permissionsRequired, ctx);
    }

    private static void enqueuePending() {
        Activity activity = sActivity.get();
        // If the Activity has been collected, the request is dropped without being enqueued.
        if (activity == null) {
            return;
        }
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(sRequest);
    }

    private static void toastPermissionDenied(Activity ctx) {
        ToastHelper.make(R.string.access_storage_permission_denied, ctx);
    }

    private static void checkDownloadPermission(String[] permissionsRequired, Activity ctx) {
        PERMISSIONS_MANAGER.doCheckForPermissions(
                ctx,
                DOWNLOAD_REQUEST_CODE,
                R.string.access_storage_rationale,
                permissionsRequired);
    }
}
