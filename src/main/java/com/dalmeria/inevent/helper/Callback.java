/*
 * Generic callback that takes any number of untyped values.
 */
package com.dalmeria.inevent.helper;

public interface Callback {
    void run(Object... data);
}
