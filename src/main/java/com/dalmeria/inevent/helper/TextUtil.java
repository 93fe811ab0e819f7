/*
 * Static helpers for text shown in the UI: stripping diacritics, rendering HTML into a TextView
 * with clickable links, and formatting dates and times with the platform's locale-aware DateFormat
 * styles.
 */
package com.dalmeria.inevent.helper;

import android.text.Html;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.Normalizer;
import java.util.Date;
import java.util.TimeZone;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class TextUtil
{
	public static String removeAccentuation(String dirtyString)
	{
		// NFD splits an accented letter into a base letter plus a combining mark, so "é" becomes
		// "e" followed by U+0301, and the regex then drops the mark, leaving "e".
		return Normalizer.normalize(dirtyString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static void htmlLinkify(TextView mTextView, String str)
	{
		mTextView.setText(Html.fromHtml(str));
		mTextView.setMovementMethod(BetterLinkMovementMethod.newInstance());
	}

	public static String formatLocaleDate(Date date, int format)
	{
		DateFormat df = DateFormat.getDateInstance(format);
		String formattedDate = df.format(date);

		return formattedDate;
	}

	public static String formatLocaleTime(Date date, int format)
	{
		DateFormat timeFormat = DateFormat.getTimeInstance(format);

		return timeFormat.format(date);
	}

	public static String formatLocaleDateTime(Date date, int format)
	{
		DateFormat mFormat = DateFormat.getDateTimeInstance(format, format);

		// Unlike the date-only and time-only helpers, which use the default zone, this one renders
		// in GMT.
		mFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return mFormat.format(date);
	}
}
