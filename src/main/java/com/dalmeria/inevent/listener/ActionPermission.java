/*
 * Implementers hand out a PermissionsManager through a single getter.
 */
package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.helper.PermissionsManager;

public interface ActionPermission {
    PermissionsManager getPermissionManager();
}
