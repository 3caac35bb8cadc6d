package com.adobe.drive.utils;

/**
 * Escaper is used to escape problematic characters with '%' and two hexadecimal
 * digits
 */
public class Escaper extends EscaperAbstract {
	private static Escaper instance = null;
	private static char[][] escapingTable = null;

	public static synchronized Escaper getInstance() {
		if (instance == null) {
			instance = new Escaper();
			// Runs under the class lock straight after creation, so the table is filled before any
			// caller receives the instance.
			initializeEscapingTable();
		}

		return instance;
	}

	@Override
	protected char[][] getEscapeTable() {
		return escapingTable;
	}

	private static void initializeEscapingTable() {
		// Indexed by char code 0 to 255, which matches the range EscaperAbstract accepts before
		// looking up an entry.
		escapingTable = new char[256][];
		for (char ch = 0; ch < 256; ch++) {
			switch (ch) {
			case ' ':
			case '<':
			case '>':
			case '#':
			case '%':
			case '[':
			case ']':
			case '{':
			case '}':
			case '|':
			case '\\':
			case '^':
			case '~':
			case '`':
			case ';':
			case '?':
			case '@':
			case '&':
			case '"':
				// These listed punctuation chars, along with control chars and codes 128 to 255,
				// get their replacement from Utils.byteToHex.
				escapingTable[ch] = Utils.byteToHex(ch);
				break;
			default:
				// Control characters and extended Ascii are escaped
				if (ch < 32 || ch >= 128) {
					escapingTable[ch] = Utils.byteToHex(ch);
				} else {
					// Any other printable ASCII char maps to itself, e.g. 'a' becomes the one-char
					// array {'a'}.
					escapingTable[ch] = new char[] { ch };
				}
				break;
			}
		}
	}
}
