/*
 * Both conversions take the pattern per call, such as the constants here; a parse failure is
 * logged and becomes null, and formatting has no such handling.
 */
package ru.zendavex.utill;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates to and from the text forms the app uses. A new SimpleDateFormat is made per call, since
 * it is not thread-safe and callers run on worker threads too.
 */
public class DateParser {

	private static final String TAG = "DateParser";

	/** user.birth as the server sends it and the app writes it: "5.3.1990" or "05.03.1990" */
	public static final String SDF_BIRTHDAY = "d.M.yyyy";

	/**
	 * name of a photo file taken or picked for upload; to the millisecond, since the picked copy
	 * and the re-encoded file are named one after the other and must not be the same file
	 */
	public static final String DF_FILE = "yyyyMMdd_HHmmss_SSS";

	private DateParser() {
		// static only
	}

	/**
	 * null when the text is null or does not match the format.
	 */
	public static Date stringToDate(String aDate, String aFormat) {
		if (aDate == null) {
			return null;
		}
		try {
			// Locale.US keeps the digits independent of the device's locale. The formatter is
			// lenient, so "31.2.1990" parses to 3 March, and parse(String) may stop before the end
			// of the text, so trailing characters are ignored.
			return new SimpleDateFormat(aFormat, Locale.US).parse(aDate);
		} catch (ParseException e) {
			Log.e(TAG, "can't parse date: " + aDate);
			return null;
		}
	}

	public static String dateToString(Date aDate, String aFormat) {
		return new SimpleDateFormat(aFormat, Locale.US).format(aDate);
	}
}
