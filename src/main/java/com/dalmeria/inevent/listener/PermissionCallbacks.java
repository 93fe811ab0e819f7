/*
 * Three callbacks, each given a request code and a permission list: already granted, newly
 * granted, or denied.
 */
package com.dalmeria.inevent.listener;

import java.util.List;

public interface PermissionCallbacks {
    void onPermissionsAlreadyGranted(int requestCode, List<String> perms);

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
