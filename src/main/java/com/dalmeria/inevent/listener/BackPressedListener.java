/*
 * Implementers react to a back press and return a boolean for the caller.
 */
package com.dalmeria.inevent.listener;

public interface BackPressedListener {
    boolean onBackPressed();
}
