/*
 * Keeps PermissionCallbacks per request code and routes runtime-permission checks and results to
 * them. A caller first registers callbacks with registerPermissionCallbacks, then calls
 * doCheckForPermissions. That method either reports the permissions as already granted or hands
 * the request to PermissionsRequester. The Activity's permission result must then be forwarded to
 * onRequestPermissionsResult, which looks up the same request code and reports a grant or a
 * denial.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission management helper.
 */
public class PermissionsManager {

    /**
     * Callbacks keyed by request code, at most one per code, since registering again replaces the
     * previous entry.
     */
    private final SparseArray<PermissionCallbacks> registredPermissions = new SparseArray<>();

    /**
     * Check if the calling context has all of the given permissions.
     * @param context the calling context.
     * @param perms   one ore more permissions, such as {@link
     *                android.Manifest.permission#CAMERA}.
     * @return true if all permissions are already granted, false if at least one
     * permission is not yet granted.
     * @see android.Manifest.permission
     */
    public boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        // An empty perms array never enters the loop and counts as all granted; the first missing
        // permission ends the check.
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }
        return true;
    }

    public void doCheckForPermissions(
            Activity activity,
            int requestCodePermission,
            int rationaleResourceID,
            String ... permissions){

        // The callbacks must already be registered under this request code; otherwise the call is
        // only logged and no permission is requested.
        PermissionCallbacks registredCallback = registredPermissions.get(requestCodePermission);

        if(registredCallback == null) {
            Log.e(getClass().getName(), "Permission callbacks not registred for request code " + requestCodePermission);
            return;
        }

        if(hasPermissions(activity, permissions)) {
            registredCallback.onPermissionsAlreadyGranted(requestCodePermission, Arrays.asList(permissions));
        } else {
            PermissionsRequester.requestPermissions(
                    this,
                    activity,
                    activity.getString(rationaleResourceID),
                    requestCodePermission,
                    permissions);
        }
    }

    public void registerPermissionCallbacks(
            int requestCodePermission,
            PermissionCallbacks permissionCallbacks) {

        // A duplicate code makes the check throw, and the catch then removes the old callbacks and
        // appends the new ones, so the latest registration wins.
        try {
            checkIfPermissionAlreadyRegistred(requestCodePermission);
            registredPermissions.append(requestCodePermission, permissionCallbacks);
        } catch (Exception e) {
            registredPermissions.remove(requestCodePermission);
            registredPermissions.append(requestCodePermission, permissionCallbacks);
        }
    }

    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults){

        PermissionCallbacks callbacks = registredPermissions.get(requestCode);

        if (callbacks != null) {

            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();

            // Results are paired by index, so grantResults is expected to be at least as long as
            // permissions.
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(perm);
                } else {
                    denied.add(perm);
                }
            }

            // Granted is reported only when every returned permission was granted. A mix such as
            // CAMERA granted and RECORD_AUDIO denied calls onPermissionsDenied with just
            // [RECORD_AUDIO]. An empty result array calls denied with an empty list.
            if(!granted.isEmpty() && denied.isEmpty()){
                callbacks.onPermissionsGranted(requestCode, granted);
            } else {
                callbacks.onPermissionsDenied(requestCode, denied);
            }
        } else {
            Log.e(getClass().getName(), "Permission callbacks not registred for request code " + requestCode);
        }
    }

    public void removePermissionCallbacks(int permissionCallbacksRequestCode) {
        registredPermissions.remove(permissionCallbacksRequestCode);
    }

    public void removeAllPermissionsCallbacks() {
        registredPermissions.clear();
    }

    public PermissionCallbacks getPermissionCallbacks(int permissionCallbacksRequestCode) {
        return registredPermissions.get(permissionCallbacksRequestCode);
    }

    private void checkIfPermissionAlreadyRegistred(int requestCode) {
        PermissionCallbacks pm = registredPermissions.get(requestCode);

        if(pm != null) {
            throw new RuntimeException("Request code already registed!");
        }
    }
}
