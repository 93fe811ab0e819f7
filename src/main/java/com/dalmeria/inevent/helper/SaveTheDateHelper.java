/*
 * Opens the device calendar's insert screen prefilled with an event's title, description, location
 * and times. Unix-second timestamps are converted into the millisecond values the intent carries,
 * and HTML is stripped from the text fields.
 */
package com.dalmeria.inevent.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.dalmeria.inevent.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class SaveTheDateHelper {
    /**
     * Renders the HTML to styled text and copies out only its characters, dropping tags; if
     * parsing throws, the input is returned unchanged.
     */
    private static String stripHtml(String html) {
        try {
            Spanned spanned = Html.fromHtml(html);
            char[] chars = new char[spanned.length()];
            TextUtils.getChars(spanned, 0, spanned.length(), chars, 0);
            return new String(chars);
        } catch (Exception e) {
            return html;
        }
    }

    /**
     * Both date strings must be whole Unix seconds, since Long.parseLong throws on anything else;
     * a null time zone name means UTC.
     */
    public static void saveToCalendar (Context context, String location, String timeZoneString,
                                       String beginDateString, String endDateString, String title, String description) {
        TimeZone timeZone;
        if (timeZoneString != null)
            timeZone = TimeZone.getTimeZone(timeZoneString);
        else
            timeZone = TimeZone.getTimeZone("UTC");

        Calendar beginTime = Calendar.getInstance();
        beginTime.setTimeInMillis(Long.parseLong(beginDateString) * 1000);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(Long.parseLong(endDateString) * 1000);

        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
        LocalDateTime beginLocalDateTime = new LocalDateTime(beginTime, dateTimeZone);
        LocalDateTime endLocalDateTime = new LocalDateTime(endTime, dateTimeZone);

        long beginInMilliseconds = (beginLocalDateTime.toDateTime(dateTimeZone)).getMillis();
        long endInMilliseconds = (endLocalDateTime.toDateTime(dateTimeZone)).getMillis();

        // Each time is shifted by minus the zone's raw offset, which leaves out daylight saving,
        // and is then labelled UTC in the intent. Example: begin "1700000000" gives
        // 1,700,000,000,000 ms; with a raw offset of -10,800,000 ms it becomes 1,700,010,800,000.
        long beginTimeUTC = beginInMilliseconds + 1 * timeZone.getRawOffset() * -1;
        long endTimeUTC = endInMilliseconds + 1 * timeZone.getRawOffset() * -1;

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTimeUTC)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeUTC)
                .putExtra(CalendarContract.Events.TITLE, stripHtml(title))
                .putExtra(CalendarContract.Events.DESCRIPTION, stripHtml(description))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, stripHtml(location));

        // ACTION_INSERT lets the user review and save the event in a calendar app; when no app can
        // handle it, a toast is shown instead.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.make(R.string.toastActivityInexistent, context);
        }
    }
}
