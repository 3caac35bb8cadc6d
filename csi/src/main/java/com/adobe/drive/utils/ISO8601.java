package com.adobe.drive.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ISO8601 {

	private static final String DATEDELIMITER = "-";// NON-NLS-1
	private static final String DATETIMEDELIMITER = "T";// NON-NLS-1
	private static final String TIMEDELIMITER = ":";// NON-NLS-1
	private static final String MSDELIMITER = ".";// NON-NLS-1
	private static final char TIMEZONE_GMT = 'Z';// NON-NLS-1

	private static final int MS_OF_MINUTE = 1000 * 60;
	private static final int MS_OF_HOUR = MS_OF_MINUTE * 60;

	private static ISO8601 instance = new ISO8601();

	private ISO8601() {
	}

	/**
	 * Converts the passed value (Calendar, Date or Long milliseconds) to its
	 * ISO8601 representation.
	 * 
	 * @param in
	 *            value to format, can not be 'null'
	 * @return ISO8601 date time string, or an empty string if the value can
	 *         not be converted
	 */
	public static String createString(Object in) {
		try {
			// Any type the converter does not support gives an empty string instead of an
			// exception.
			return instance.createISO8601String(in);
		} 
		catch (ClassCastException e) {
			return "";// NON-NLS1
		}
	}

	private String createISO8601String(Object inValue) throws ClassCastException{
		Calendar calendar = instance.getCalendar(inValue);
		StringBuffer iStrBuff = instance.formatCalendar(calendar);
		return iStrBuff.toString();
	}
	
	private StringBuffer formatCalendar(Calendar calendar) {
		StringBuffer iStrBuff = new StringBuffer();
		// The year is not zero-padded, so years below 1000 give fewer than four digits.
		int t = calendar.get(Calendar.YEAR);
		iStrBuff.append(String.valueOf(t));
		iStrBuff.append(DATEDELIMITER);
		// Calendar's months are zero based ...
		t = calendar.get(Calendar.MONTH) + 1;
		if (t < 10) {
			iStrBuff.append("0");// NON-NLS1
		} // if
		iStrBuff.append(String.valueOf(t));
		iStrBuff.append(DATEDELIMITER);
		t = calendar.get(Calendar.DATE);
		if (t < 10) {
			iStrBuff.append("0");// NON-NLS1
		} // if
		iStrBuff.append(String.valueOf(t));
		iStrBuff.append(DATETIMEDELIMITER);
		t = calendar.get(Calendar.HOUR_OF_DAY);
		if (t < 10) {
			iStrBuff.append("0");// NON-NLS1
		} // if
		iStrBuff.append(String.valueOf(t));

		iStrBuff.append(TIMEDELIMITER);
		t = calendar.get(Calendar.MINUTE);
		if (t < 10) {
			iStrBuff.append("0");// NON-NLS1
		} // if
		iStrBuff.append(String.valueOf(t));

		iStrBuff.append(TIMEDELIMITER);
		t = calendar.get(Calendar.SECOND);
		if (t < 10) {
			iStrBuff.append("0");// NON-NLS1
		} // if
		iStrBuff.append(String.valueOf(t));

		t = calendar.get(Calendar.MILLISECOND);
		// Milliseconds are left out when zero and are padded to three digits, so 5 ms gives ".005".
		if (t != 0) {
			iStrBuff.append(MSDELIMITER);
			iStrBuff.append(String.format("%03d", t));
		} // if

		// append the TIMEZONE, use 'Z'
		t = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		if (t == 0) {
			iStrBuff.append(TIMEZONE_GMT);
		} // if
		else {
			// For example -19800000 ms gives -5 hours and -30 minutes, printed as "-05:30".
			int tmpH = (t / MS_OF_HOUR);
			int tmpMin = (t % MS_OF_HOUR) / MS_OF_MINUTE;

			// append TIMEZONE_LOCAL
			if (t > 0) {
				iStrBuff.append("+");// NON-NLS1
			} // if
			else {
				iStrBuff.append("-");// NON-NLS1
				tmpH *= -1;
				tmpMin *= -1;
			} // if
			if (tmpH < 10) {
				iStrBuff.append("0");// NON-NLS1
			} // if
			iStrBuff.append(String.valueOf(tmpH));

			iStrBuff.append(":");// NON-NLS1

			if (tmpMin < 10) {
				iStrBuff.append("0");// NON-NLS1
			} // if
			iStrBuff.append(String.valueOf(tmpMin));
		} // if-else
		return iStrBuff;
	}

	private Calendar getCalendar(Object inValue) {
		assert (inValue != null) : "inValue != null"; // NON-NLS1
		Calendar c = null;
		if (inValue instanceof Calendar) {
			c = (Calendar) inValue;
		} // fi
		else if ((inValue instanceof Date) || (inValue instanceof java.sql.Date)
				|| (inValue instanceof Time) || (inValue instanceof Timestamp)) {
			// Dates and longs are always formatted in GMT, so they end with "Z".
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));// NON-NLS-1
			c.clear();
			// The three java.sql types are all subclasses of Date, so the cast is valid.
			c.setTime((Date) inValue);
		} // fi
		else if (inValue instanceof Long) {
			c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));// NON-NLS-1
			c.clear();
			long time = (Long) inValue;
			c.setTime(new Date(time));
		} else {
			throw new ClassCastException("Can't convert "// NON-NLS1
					+ inValue.getClass().getName() + " to Calendar.");// NON-NLS1
		} // if-else
		return c;
	}
	
	public static Calendar createCalender(String iso8601String) {
		return instance.createCalendar(iso8601String);
	}
	
	/**
	 * Creates GMT Calendar for passed ISO 8601 string. Format:
	 * [YYYY]([MM]([DD]([T]...))) Examples: xsd:date: 2001-02-21 (YYYY-MM-DD)
	 * xsd:date 2001-03-19Z xsd:dateTime: 2001-03-15T19:34:29Z
	 * xsd:dateTime: 2002-09-24T12:32:16+02:00
	 * 
	 * @param dateValue
	 *            to parse, must be not 'null'
	 * @return GMT Calendar representing passed ISO date
	 */
	private Calendar createCalendar(String dateValue) {

		if (dateValue == null) {
			throw new IllegalArgumentException("dateValue must not be null");// NON-NLS1
		}

		final int len = dateValue.length();

		int t = 0;
		int curIx = 0;
		final Calendar calendar = Calendar
				.getInstance(TimeZone.getTimeZone("GMT"));// NON-NLS1
		calendar.clear();
		// Expects fixed positions: a four-digit year, then one-char separators, then two-digit
		// month and day. Lengths 4, 7 and 10 return a date only.
		t = Integer.parseInt(dateValue.substring(0, 4));
		calendar.set(Calendar.YEAR, t);
		if (len == 4) {
			return calendar;
		} else {
			t = Integer.parseInt(dateValue.substring(5, 7));
			calendar.set(Calendar.MONTH, t - 1);
			if (len == 7) {
				return calendar;
			} else {
				t = Integer.parseInt(dateValue.substring(8, 10));
				calendar.set(Calendar.DATE, t);
				if (len == 10) {
					return calendar;
				} else {
					curIx = 10;
				} // if-else
			} // if-else
		} // if-else

		// ISO 8601 date time section
		if (dateValue.charAt(curIx) == DATETIMEDELIMITER.charAt(0)) {
			dateValue = dateValue.substring(curIx + 1);

			// Hour
			t = Integer.parseInt(dateValue.substring(0, 2));
			calendar.set(Calendar.HOUR_OF_DAY, t);
			// Minutes
			t = Integer.parseInt(dateValue.substring(3, 5));
			calendar.set(Calendar.MINUTE, t);
			// If the char after the minutes is not ':', for example "T19:34Z", seconds are skipped
			// and the zone starts at index 5.
			if (dateValue.charAt(5) == TIMEDELIMITER.charAt(0)) {
				// Seconds
				t = Integer.parseInt(dateValue.substring(6, 8));
				calendar.set(Calendar.SECOND, t);
				// Milliseconds
				if (dateValue.length() > 8
						&& dateValue.charAt(8) == MSDELIMITER.charAt(0)) {
					// The digits are a fraction of a second, so ".5" gives 500 ms; digits past the
					// third are dropped.
					int ixTZ = getTimeZoneOffset(dateValue.substring(9));
					// An index of zero, for example ".Z", is taken as having no zone, and parsing
					// "Z" then throws NumberFormatException.
					if (ixTZ > 0) {
						// Milliseconds without a zone suffix leave the calendar in GMT.
						t = Integer.parseInt((dateValue.substring(9, 9 + ixTZ) + "00").substring(0, 3));
						setTimeZone(dateValue.substring(9 + ixTZ), calendar);
					} // fi
					else {
						t = Integer.parseInt((dateValue.substring(9) + "00").substring(0, 3));
					} // if-else
					calendar.set(Calendar.MILLISECOND, t);
				} // if
				else {
					// timezone
					setTimeZone(dateValue.substring(8), calendar);
				} // if -else
			} // if
			else {
				// timezone
				setTimeZone(dateValue.substring(5), calendar);
			} // if-else
		} // if
		else {
			setTimeZone(dateValue.substring(10), calendar);
		}
		return calendar;
	} // createCalendar

	/**
	 * Returns the starting index of TIMEZONE
	 */
	private int getTimeZoneOffset(String iso8601String) {
		int ixZone = iso8601String.indexOf(TIMEZONE_GMT);
		if (ixZone < 0) {
			// '+' is searched before '-', and only the text after the milliseconds is searched.
			ixZone = iso8601String.indexOf("+");// NON-NLS1
			if (ixZone < 0) {
				ixZone = iso8601String.indexOf("-");// NON-NLS1
			} // if
		} // if
		return ixZone;
	} // getTimeZoneOffset

	/**
	 * Uses passed string to set TimeZone offset on calendar
	 * 
	 * @param tz
	 *            Time zone definition String: Z, +05:20, -01:20, ...
	 * @param calendar
	 *            to set time zone on
	 */
	private void setTimeZone(String tz, Calendar calendar) {

		int zoneFkt = 0;
		if (tz.charAt(0) == TIMEZONE_GMT) {
			zoneFkt = 0;
		} else {
			if (tz.charAt(0) == '+') {
				zoneFkt = 1;
			} // if
			else {
				zoneFkt = -1;
			} // if
		} // if
		int th = 0;
		int tm = 0;
		if (zoneFkt != 0) {
			// Requires the form "+HH:MM" with a colon at index 3. Any leading char other than 'Z'
			// or '+' is treated as '-'.
			th = Integer.parseInt(tz.substring(1, 3));
			tm = Integer.parseInt(tz.substring(4, 6));
		} // if

		// For example "+02:00" sets 7200000 ms. Setting ZONE_OFFSET makes the calendar read the
		// fields as local time at that offset.
		calendar
				.set(Calendar.ZONE_OFFSET, ((th * 60) + tm) * MS_OF_MINUTE
						* zoneFkt);
	} // setTimeZone()

	/**
	 * Creates a java.sql.Timestamp from iso8601String format
	 */
	public static Timestamp createTimestamp(String iso8601String) {
		// Null input throws IllegalArgumentException. Bad formats throw NumberFormatException or
		// StringIndexOutOfBoundsException.
		Calendar cal = instance.createCalendar(iso8601String);
		return new Timestamp(cal.getTime().getTime());
	}

	public static void main(String[] args) {
		System.out.println(ISO8601.createString(new Date().getTime()));
	}
}
