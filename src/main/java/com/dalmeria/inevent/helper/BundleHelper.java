/*
 * Fluent Bundle builder started with init(); each put overload writes one value and returns this.
 */
package com.dalmeria.inevent.helper;

import android.os.Bundle;

import java.io.Serializable;

public class BundleHelper {
    /**
     * create() returns this same instance, so a put made after create still changes the returned
     * Bundle.
     */
    private final Bundle bundle = new Bundle();

    public static BundleHelper init() {
        return new BundleHelper();
    }

    public BundleHelper put(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleHelper put(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleHelper put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleHelper put(String key, Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
