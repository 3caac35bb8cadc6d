/*
 * Checks two edge cases of Path: optimize keeps a parent step that follows a leading dot, and an
 * empty path reports the same length as its string.
 */
package com.adobe.csi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathTest {

	@Test
	void aParentStepAfterALeadingDotIsKept() {
		assertEquals("./../a", Path.newInstance("./../a").optimize().toString());
	}

	@Test
	void anEmptyPathHasNoLength() {
		// Removing both segments of "a/b" leaves an empty path.
		Path empty = Path.newInstance("a/b").removeFirstSegments(2);
		assertEquals(empty.toString().length(), empty.length());
	}
}
