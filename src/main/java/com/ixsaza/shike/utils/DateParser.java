/*
 * Converts between Date and text in the pattern "yyyy-MM-dd HH:mm:ss.SSSZ", always in UTC. Each
 * call builds its own SimpleDateFormat, so no formatter instance is shared between calls.
 */
package com.ixsaza.shike.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateParser
{

	public final static String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";

	public final static TimeZone utc = TimeZone.getTimeZone("UTC");

	public static String dateToString(Date date)
	{
		if (date == null)
		{
			return null;
		}
		else
		{
			DateFormat df = new SimpleDateFormat(dateFormat);
			df.setTimeZone(utc);
			return df.format(date);
		}
	}

	/**
	 * Returns null when the input is null or does not match the pattern, because both exceptions
	 * are swallowed.
	 */
	public static Date stringToDate(String dateAsString)
	{
		Date date = null;
		try
		{
			DateFormat df = new SimpleDateFormat(dateFormat);
			df.setTimeZone(utc);
			date = df.parse(dateAsString);
		}
		catch (ParseException e)
		{

		}
		catch (NullPointerException e)
		{

		}
		return date;
	}

}
