/*
 * Has one static entry point. It checks whether any requested permission needs a rationale, and
 * either requests directly or first shows a dialog. OK leads to the system request with the same
 * code. Cancel never reaches the system; it calls the manager with a built all-denied result, so
 * callers handle both outcomes in one place.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

/**
 * Asks the system for permissions; the answer comes back through the activity's
 * onRequestPermissionsResult. Where Android advises a rationale, it is shown first, and declining
 * it reports every permission as denied through the manager.
 */
public class PermissionsRequester {

    public static void requestPermissions(final PermissionsManager permissionsManager,
                                          final Activity activity,
                                          String rationale,
                                          final int requestCode,
                                          final String... permissions) {
        // OR over all permissions: a single permission that needs a rationale shows the dialog for
        // the whole set.
        boolean showRationale = false;
        for (String permission : permissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user chose not to be asked again, so both cases go straight to the system.
        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        // Not cancelable, so the user must press OK or Cancel, and one of the two paths always
        // runs.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One DENIED entry per permission; for example, two permissions give
                        // {DENIED, DENIED}, the same length as the permissions array.
                        int[] grantResults = new int[permissions.length];
                        Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                })
                .show();
    }
}
