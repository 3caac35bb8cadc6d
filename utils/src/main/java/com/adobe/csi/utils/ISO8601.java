package com.adobe.csi.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Supports the date reprsentations as defined in ISO8601 (https://en.wikipedia.org/wiki/ISO_8601).
 */
public class ISO8601 {

	private static final String MSDELIMITER = ".";
	private static final String TIMEDELIMITER = ":";
	private static final String DATETIMEDELIMITER = "T";
	private static final String DATEDELIMITER = "-";
	/**
	 * 60000 ms in a minute; MS_OF_HOUR is 3600000.
	 */
	private static final int MS_OF_MINUTE = (1000 * 60);
	private static final int MS_OF_HOUR = (MS_OF_MINUTE * 60);
	private static final char TIMEZONE_GMT = 'Z';

	private static ISO8601 instance = new ISO8601();

	private ISO8601() {
		// private
	}

	/**
	 * Unsupported input types give an empty string rather than an exception; null input is not
	 * caught by this.
	 */
	public static String createString(Object in) {
		try {
			return instance.createISO8601String(in);
		} catch (ClassCastException e) {
			return "";
		}
	}

	private String createISO8601String(Object inValue) throws ClassCastException {
		Calendar calendar = instance.getCalendar(inValue);
		StringBuffer iStrBuff = instance.formatCalendar(calendar);

		return iStrBuff.toString();

	}

	private StringBuffer formatCalendar(Calendar calendar) {
		StringBuffer iStrBuff = new StringBuffer();

		int value = 0;

		// render the date
		value = calendar.get(Calendar.YEAR);
		iStrBuff.append(String.valueOf(value));
		iStrBuff.append(DATEDELIMITER);
		// month
		value = calendar.get(Calendar.MONTH);
		// Calendar.MONTH starts at zero, so one is added; January prints as 01.
		value++;
		if (value < 10) {
			iStrBuff.append("0");
		}
		iStrBuff.append(String.valueOf(value));
		iStrBuff.append(DATEDELIMITER);

		// day
		value = calendar.get(Calendar.DATE);
		if (value < 10) {
			iStrBuff.append("0");
		}
		iStrBuff.append(String.valueOf(value));
		iStrBuff.append(DATETIMEDELIMITER);
		// render the time
		// hours
		value = calendar.get(Calendar.HOUR_OF_DAY);
		if (value < 10) {
			iStrBuff.append("0");
		}
		iStrBuff.append(String.valueOf(value));
		iStrBuff.append(TIMEDELIMITER);
		// minutes
		value = calendar.get(Calendar.MINUTE);
		if (value < 10) {
			iStrBuff.append("0");
		}
		iStrBuff.append(String.valueOf(value));
		iStrBuff.append(TIMEDELIMITER);
		// seconds
		value = calendar.get(Calendar.SECOND);
		if (value < 10) {
			iStrBuff.append("0");
		}
		iStrBuff.append(String.valueOf(value));
		// MS
		value = calendar.get(Calendar.MILLISECOND);
		// Milliseconds are printed only when nonzero, padded to three digits, so 5 ms prints as
		// ".005".
		if (value != 0) {
			iStrBuff.append(MSDELIMITER);
			iStrBuff.append(String.format("%03d", value));
		}

		// timezone
		value = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		// Daylight saving time is part of the offset; an offset of zero prints as 'Z'.
		if (value == 0) {
			iStrBuff.append(TIMEZONE_GMT);
		} else {
			// calculate the timezone offset
			// (as defined in ISO8601: 1994)

			// hour and minutes as time zone offset
			int tmpH = value / MS_OF_HOUR;
			// With -5400000 (-1:30), tmpH is -1 and tmpMin is -30; both signs are flipped below to
			// print "-01:30".
			int tmpMin = (value % MS_OF_HOUR) / MS_OF_MINUTE;

			if (value > 0) {
				iStrBuff.append("+");
			} else {
				iStrBuff.append("-");
				tmpH *= -1;
				tmpMin *= -1;
			}
			if (tmpH < 10) {
				iStrBuff.append("0");
			}
			iStrBuff.append(String.valueOf(tmpH));
			iStrBuff.append(TIMEDELIMITER);
			if (tmpMin < 10) {
				iStrBuff.append("0");
			}
			iStrBuff.append(String.valueOf(tmpMin));
		}

		return iStrBuff;

	}

	/**
	 * Based on the input value which must be a calendar, a date or long (the
	 * number of milliseconds since January 1, 1970, 00:00:00) value type,
	 * return a Calendar. Dates and longs give a new Calendar object in GMT.
	 * 
	 * @param inValue
	 *          must be a Java Calendar, Date or Long type.
	 * @return the calendar for the value.
	 */
	private Calendar getCalendar(Object inValue) {

		assert inValue != null : "inValue != null";

		// An epoch value is not related to a timezone.
		Calendar calendar = null;

		// Use the value as is if already a calendar type.
		if (inValue instanceof Calendar) {
			calendar = (Calendar) inValue;

			// Build a calendar based on a compatible date type
			// (use the GMT time zone).
		} else if (inValue instanceof java.util.Date
				|| inValue instanceof java.sql.Date
				|| inValue instanceof java.sql.Time
				|| inValue instanceof java.sql.Timestamp) {
			// Date-based values become a GMT calendar, so a nonzero offset is printed only for
			// Calendar input.
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.clear();
			calendar.setTime((java.util.Date) inValue);

			// Build the calendar using the epoch, which lacks a timzone.
			// Set the time-zone to GMT
		} else if (inValue instanceof Long) {

			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.clear();
			long time = ((Long) inValue).longValue();
			calendar.setTime(new java.util.Date(time));

		} else {
			throw new ClassCastException("Can't convert "
					+ inValue.getClass().getName() + " to Calendar.");
		}

		return calendar;
	}

	/**
	 * Create an explicit GMT Calendar instance based on the ISO-8601
	 * string-based representation. A timezone offset contained in the string
	 * is set as the zone offset of the calendar.
	 * 
	 * @param iso8601String
	 *            is the ISO-8601 string for creating a Java Calendar value.
	 * @return the corresponding Java Calendar object based on the GMT timezone.
	 */
	public static Calendar createCalender(String iso8601String) {
		return instance.createCalendar(iso8601String);
	}

	/**
	 * This method creates a GMT calendar from a string compatible to the format
	 * returned by the above conversion method. Supported tokens are:
	 * <ul>
	 * <li>yyyy-MM-dd
	 * <li>yyyy-MM-ddTHH:mm:ss
	 * <li>yyyy-MM-ddTHH:mm:ss.[0-9]+
	 * <li>yyyy-MM-ddTHH:mm:ss[+-]HH:mm
	 * <li>yyyy-MM-ddTHH:mm:ss.[0-9]+[+-]HH:mm
	 * </ul>
	 * 
	 * @param dateValue
	 *            must be a date string.
	 * @return the corresponding calendar for the given string.
	 */
	private Calendar createCalendar(String dateValue) {
		// Check dateValue and all its components.
		if (dateValue == null) {
			throw new IllegalArgumentException("dateValue must not be null");
		}

		// indexes to manage.
		int len = dateValue.length();
		int curIx = 0;

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.clear();
		int value;

		// Extract the year from the String
		value = Integer.parseInt(dateValue.substring(0, 4));
		calendar.set(Calendar.YEAR, value);
		// The year only value is present, this is valid per
		// the ISO8601 standard.
		if (len == 4) {
			return calendar;
		}

		// Extract the month from the String.
		value = Integer.parseInt(dateValue.substring(5, 7));
		// ISO months start at one; Calendar months start at zero.
		calendar.set(Calendar.MONTH, value - 1);
		// The year-month value is present, this is valid per
		// the ISO8601 standard.
		if (len == 7) {
			return calendar;
		}

		// Extract the day from the string.
		value = Integer.parseInt(dateValue.substring(8, 10));
		calendar.set(Calendar.DATE, value);
		// Only the year-month-day value is present.
		if (len == 10) {
			return calendar;
		}

		// additional information is present: either the time or
		// the time zone value.
		// fetch the date-time delimiter.
		curIx = 10;
		// Position 10 decides the parse: 'T' starts a time; anything else is read as a zone suffix
		// straight after the date.
		if (dateValue.charAt(curIx) == 'T') {
			// extract substring from char position #11.
			// This is the remainder of the time substring.
			dateValue = dateValue.substring(curIx + 1);

			// extract the hour.
			value = Integer.parseInt(dateValue.substring(0, 2));
			calendar.set(Calendar.HOUR_OF_DAY, value);

			// extract the minute.
			value = Integer.parseInt(dateValue.substring(3, 5));
			calendar.set(Calendar.MINUTE, value);

			// charAt(5) needs at least six chars after 'T', so "HH:mm" alone throws
			// StringIndexOutOfBoundsException.
			char charAt = dateValue.charAt(5);
			if (charAt == ':') {
				// extract the seconds.
				value = Integer.parseInt(dateValue.substring(6, 8));
				calendar.set(Calendar.SECOND, value);

				// Determine if the MS is present and timezone information.
				if (dateValue.length() > 8 && dateValue.charAt(8) == '.') {
					// The digits are a fraction of a second, so ".5" is 500 ms; digits past the
					// third are dropped.
					int ixTZ = getTimeZoneOffset(dateValue.substring(9));

					// If present, sense for a timezone.
					if (ixTZ > 0) {
						value = Integer.parseInt((dateValue.substring(9, 9 + ixTZ) + "00").substring(0, 3));
						setTimeZone(dateValue.substring(9 + ixTZ), calendar);
					} else { // non-timezone
						value = Integer.parseInt((dateValue.substring(9) + "00").substring(0, 3));
					}
					calendar.set(Calendar.MILLISECOND, value);

				} else {
					// A timezone without milliseconds must at lease be checked and set.
					setTimeZone(dateValue.substring(8), calendar);
				}
			} else {
				// No seconds present, the remainder is the timezone value.
				setTimeZone(dateValue.substring(5), calendar);
			}

		} else {
			setTimeZone(dateValue.substring(10), calendar);
		}

		return calendar;
	}

	/**
	 * Sense if a timezone representation exists based on the remainder of the
	 * date string. If it exists, the method returns the starting offset for
	 * the timezone information. If not, the method returns -1.
	 * 
	 * @param isoString
	 *            is the remainder string
	 * @returns int the offset of the timezone, if it exists; else -1.
	 */
	private int getTimeZoneOffset(String isoString) {

		// 'Z' is searched first, then '+', then '-'.
		int ixZone = isoString.indexOf(TIMEZONE_GMT);
		if (ixZone < 0) {
			// not GMT, addressing utc time displacement +0XX:XX
			ixZone = isoString.indexOf("+");

			// Perform a better check.
			if (ixZone < 0) {
				// not GMT, addressing utc time displacement -0XX:XX
				ixZone = isoString.indexOf("-");

			}
		}

		return ixZone;
	}

	/**
	 * Set the zone offset of the calendar based on the trimmed isoString,
	 * which is assumed to contain the timezone information. An empty string
	 * is treated as GMT.
	 */
	private void setTimeZone(String tz, Calendar calendar) {

		// determine time zone
		int zoneFkt = 0;
		// An empty string or a string starting with 'Z' gives offset zero; any other first char,
		// not just '-', counts as negative.
		if (tz.length() > 0 && tz.charAt(0) != TIMEZONE_GMT) {
			// positive timezone?
			if (tz.charAt(0) == '+') {
				zoneFkt = 1;
				// negative timezone
			} else {
				zoneFkt = -1;
			}
		}

		// get timezone hours and minutes (if needed).
		int th = 0;
		int tm = 0;
		if (zoneFkt != 0) {
			// The zone must be laid out as [+-]HH:mm; chars 1-2 are hours and 4-5 are minutes.
			th = Integer.parseInt(tz.substring(1, 3));
			tm = Integer.parseInt(tz.substring(4, 6));
		}

		// calc the offset and set
		calendar.set(Calendar.ZONE_OFFSET,
				((th * 60) + tm) * MS_OF_MINUTE * zoneFkt);

	}
	
	/**
	 * Creates a timestamp from an ISO-8601 string.
	 * 
	 * @param iso8601String the ISO-8601 string
	 * @return the corresponding timestamp
	 */
	public static Timestamp createTimestamp(String iso8601String) {
		Calendar cal = instance.createCalendar(iso8601String);
		// The Timestamp takes the absolute instant of the calendar, offset included, with
		// milliseconds as parsed.
		return new Timestamp(cal.getTime().getTime());
	}
	
	
	public static void main(String[] args) {
		System.out.println(ISO8601.createString(Long.valueOf(new Date().getTime())));
		
	}
}
