/*
 * Turns a past Date into a short localized "time ago" text counted in whole days, hours or minutes
 * from now, using singular and plural format strings from resources.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeHelper
{
	public static String fromNow(Date dateObj, Context context)
	{
		String timeAgo = "";

		try
		{
			Calendar thatDay = new GregorianCalendar(TimeZone.getDefault());
			thatDay.setTime(dateObj);
			Calendar today = new GregorianCalendar(TimeZone.getDefault());

			long diff = today.getTimeInMillis() - thatDay.getTimeInMillis();

			long second = diff / 1000;
			long minute = second / 60;
			long hour = minute / 60;
			long day = hour / 24;

			// Reduces minute and hour to remainders, then rounds up: 59 minutes becomes 1 hour,
			// and 23 hours becomes 1 day.
			minute -= hour * 60;
			hour -= day * 24;

			if(minute + 1 == 60)
			{
				hour++;
				minute = 0;
			}

			if(hour + 1 >= 24)
			{
				day++;
				hour = 0;
			}

			// A date a minute or more in the future leaves minute negative, e.g. -90 s gives
			// minute -1, so no branch matches and the empty string is returned.
			if(day > 0)
			{
				timeAgo = String.format(day == 1 ? context.getString(R.string.formatted_day) : context.getString(R.string.formatted_days), day);
			}
			else
				if(hour > 0)
					timeAgo = String.format(hour == 1 ? context.getString(R.string.formatted_hour) : context.getString(R.string.formatted_hours), hour);
				else if(minute >= 0)
					timeAgo = String.format(minute == 1 ? context.getString(R.string.formatted_minute) : context.getString(R.string.formatted_minutes), minute);

			return timeAgo;
		}
		catch(Exception e)
		{
			return timeAgo;
		}
	}
}
