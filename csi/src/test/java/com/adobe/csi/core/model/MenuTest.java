package com.adobe.csi.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MenuTest {

	@Test
	void distinctMenusWithCollidingHashesOrderBothWays() {
		// "Aa" and "BB" have the same hash code, so the two menus do too.
		Menu a = new Menu(new MenuItem("Aa"), "top");
		Menu b = new Menu(new MenuItem("BB"), "top");
		assertEquals(a.hashCode(), b.hashCode());
		// Equal hashes must not make compareTo return 0, and the two orders must have opposite
		// signs.
		assertEquals(-Integer.signum(b.compareTo(a)), Integer.signum(a.compareTo(b)));
		Set<Menu> menus = new TreeSet<Menu>(Set.of(a, b));
		// TreeSet keeps only one of any elements that compare equal, so size 2 shows these do not.
		assertEquals(2, menus.size());
	}
}
