/*
 * Copies a calendar's wall-clock date, hour and minute into a calendar in the device's default
 * time zone, so 14:30 in UTC becomes 14:30 local rather than the same instant.
 */
package com.dalmeria.inevent.helper;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class CalendarHelper {

    public static Calendar convertTimezone(Calendar toConvert) {
        // This starts from the current time, so seconds and milliseconds come from now.
        Calendar converted = Calendar.getInstance(TimeZone.getDefault());

        converted.set(Calendar.YEAR, toConvert.get(Calendar.YEAR));
        converted.set(Calendar.MONTH, toConvert.get(Calendar.MONTH));
        converted.set(Calendar.DAY_OF_MONTH, toConvert.get(Calendar.DAY_OF_MONTH));
        converted.set(Calendar.HOUR_OF_DAY, toConvert.get(Calendar.HOUR_OF_DAY));
        converted.set(Calendar.MINUTE, toConvert.get(Calendar.MINUTE));

        return converted;
    }
}
