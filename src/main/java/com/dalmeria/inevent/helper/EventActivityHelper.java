/*
 * Lazily created singleton holding one shared flag, inSchedule, readable and writable from
 * anywhere.
 */
package com.dalmeria.inevent.helper;

public class EventActivityHelper {
    private static EventActivityHelper helper;

    public boolean inSchedule;

    public static EventActivityHelper getHelper() {
        if (helper == null) {
            helper = new EventActivityHelper();
        }
        return helper;
    }
}
