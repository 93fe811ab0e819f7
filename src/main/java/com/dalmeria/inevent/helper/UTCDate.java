/*
 * Shifts instants between the device's default time zone and UTC by adding or subtracting zone
 * offsets, returning Calendars set to UTC, and builds SimpleDateFormat instances that print in
 * UTC.
 */
package com.dalmeria.inevent.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UTCDate
{
    public static Calendar clean(Long date)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.ZONE_OFFSET);
        cal.setTimeInMillis(date);

        return cal;
    }

    public static Calendar convert(Calendar dateToParse)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The UTC offset is always zero, so only the default zone's offset at that instant is
        // added. With a default zone of UTC-3 the instant moves 3 hours earlier, so the UTC
        // calendar's fields read the local wall-clock time.
        cal.setTimeInMillis(dateToParse.getTimeInMillis() + tz.getOffset(dateToParse.getTimeInMillis()) + TimeZone.getDefault().getOffset(dateToParse.getTimeInMillis()));

        cal.getTime();

        return cal;
    }

    public static Calendar revert(Calendar dateToParse, TimeZone tz)
    {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Moves by the given zone's offset and takes off the default zone's offset; when tz is the
        // default zone, the instant is unchanged.
        cal.setTimeInMillis(dateToParse.getTimeInMillis() + tz.getOffset(dateToParse.getTimeInMillis()) - TimeZone.getDefault().getOffset(dateToParse.getTimeInMillis()));

        cal.getTime();

        return cal;
    }

    public static Calendar convert(Date dateToParse)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar calSeconds = Calendar.getInstance(TimeZone.getDefault());

        calSeconds.setTime(dateToParse);

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(calSeconds.getTimeInMillis() + tz.getOffset(calSeconds.getTimeInMillis()) + TimeZone.getDefault().getOffset(calSeconds.getTimeInMillis()));

        cal.getTime();

        return cal;
    }

    public static Calendar convert(long dateToParse)
    {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar calSeconds = Calendar.getInstance(TimeZone.getDefault());
        calSeconds.setTimeInMillis(dateToParse);

        Calendar cal = new GregorianCalendar(tz);
        cal.setTimeInMillis(calSeconds.getTimeInMillis() + tz.getOffset(calSeconds.getTimeInMillis()) + TimeZone.getDefault().getOffset(calSeconds.getTimeInMillis()));

        cal.getTime();

        return cal;
    }

    public static SimpleDateFormat format(String format)
    {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe; the pattern uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf;
    }
}
