package com.adobe.csi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ISO8601Test {

	@Test
	void writesAndReadsSummerTimeHalfHourZonesAndShortFractions() {
		Calendar berlin = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		berlin.clear();
		berlin.set(2020, Calendar.JULY, 1, 12, 0, 0);
		berlin.set(Calendar.MILLISECOND, 5);
		String text = ISO8601.createString(berlin);
		assertEquals("2020-07-01T12:00:00.005+02:00", text);
		assertEquals(berlin.getTimeInMillis(), ISO8601.createTimestamp(text).getTime());
		assertEquals(500, ISO8601.createTimestamp("2020-07-01T10:00:00.5Z").getTime() % 1000);

		Calendar halfHour = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:30"));
		halfHour.clear();
		halfHour.set(2020, Calendar.JANUARY, 1, 12, 0, 0);
		assertEquals("2020-01-01T12:00:00+00:30", ISO8601.createString(halfHour));
	}
}
