/*
 * Checks that a July date in Berlin is written with the +02:00 offset, one hour of standard offset
 * plus summer time, and parses back to the same instant.
 */
package com.adobe.csi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ISO8601Test {

	@Test
	void summerTimeIsPartOfTheOffset() {
		Calendar berlin = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		// clear() zeroes the milliseconds and all other fields, so the round-trip comparison is
		// exact.
		berlin.clear();
		berlin.set(2020, Calendar.JULY, 1, 12, 0, 0);
		String text = ISO8601.createString(berlin);
		assertEquals("2020-07-01T12:00:00+02:00", text);
		assertEquals(berlin.getTimeInMillis(), ISO8601.createTimestamp(text).getTime());
	}
}
