/*
 * Tells whether a file name belongs to the local-only set: names starting with "._", the exact
 * names registered here, or names starting with "~" and ending with ".idlk"; null gives false.
 */
package com.adobe.drive.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class FSValidator {
	private static Set<String> localOnlyNames = new HashSet<String>();
	private static final Pattern localOnlyPatterns;

	static {
		localOnlyPatterns = Pattern.compile("^(\\.|~).*$");

		localOnlyNames.add(".DS_Store"); // NON-NLS-1
		localOnlyNames.add(".VCBridgeSort"); // NON-NLS-1
	}

	public static boolean isLocalOnly(final String name) {
		if (name == null) {
			return false;
		}

		// For example, "~doc.idlk" gives true, while "~doc.txt" and ".hidden" give false.
		if ((name.startsWith("._")) || (localOnlyNames.contains(name))
				|| (name.startsWith("~") && name.endsWith(".idlk"))) {
			return true;
		} else {
			return false;
		}
	}

}
