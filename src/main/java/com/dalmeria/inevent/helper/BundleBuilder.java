/*
 * Fluent builder of a Bundle of booleans: each add returns this, and create returns the same
 * Bundle.
 */
package com.dalmeria.inevent.helper;

import android.os.Bundle;

public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public BundleBuilder add(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
