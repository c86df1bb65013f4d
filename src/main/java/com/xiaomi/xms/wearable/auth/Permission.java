/*
 * Lists the permissions passed to checkPermission, checkPermissions and requestPermissions.
 */
package com.xiaomi.xms.wearable.auth;

/**
 * A permission the app asks of the user for one node.
 */
public enum Permission {
    DEVICE_MANAGER("device_manager"),
    NOTIFY("notify");

    /**
     * getName returns this lowercase string, while name() still gives the constant's own name.
     */
    private final String name;

    Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
