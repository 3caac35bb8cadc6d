package com.adobe.csi.utils;

/**
 * This class contains the TYPE-INDEPENDENT methods used by the Escapers.<br>
 * The escaping table is provided by the sub-class; the hex table used for
 * unescaping is built here.
 * 
 */
public abstract class EscaperAbstract {

	/**
	 * The common escaping character for the encoding table.
	 */
	private static final char ESCAPE_CHAR = '%';

	/**
	 * This is a 256 entry table translating character values into their
	 * hexadecimal digit values.<p>
	 * 
	 * The index represents an 8-bit character value; the element holds the
	 * value of that character as a hex digit, or 0xFFFF if the character is
	 * not a hex digit.<p>
	 * 
	 */
	private char[] hexTable = null;

	/**
	 * The default constructor. The sub-class will call this implementation
	 * prior to sub-class preparation of the escaping table, therefore the hex
	 * table must be initialized at construction.
	 */
	protected EscaperAbstract() {
		// Precalculate the hexadecimal table.
		initializeHexTable();
	}

	/**
	 * Find the escaping table from the sub-class. The table is subject to sub
	 * class initialization, and therefore may not be available for use during
	 * get-instance type methods. Since the class is designed for single
	 * instantiation per class-type, the table should never be copied for local
	 * use,<br>
	 * only referenced and immutable.
	 * 
	 * @return char[][] escaping table
	 */
	protected abstract char[][] getEscapeTable();

	/**
	 * This method escapes an array of char values, if necessary and return an
	 * array of corresponding escaped Java character values.
	 * 
	 * @param charArray
	 *            is a character array to be escaped, if needed.
	 * @returns char[] containing the escaped character values.
	 */
	public char[] escape(char[] charArray) throws UnicodeStringFormatException {
		// A null array throws NullPointerException here; an empty array yields an empty result.
		return escapeCharacters(charArray, 0, charArray.length);
	}

	/**
	 * This method escapes an array of char values, if necessary and return an
	 * array of corresponding escaped Java character values.
	 * 
	 * @param charArray
	 *            is a character array to be escaped, if needed.
	 * @param sIx
	 *            is the starting index of character array to escape.
	 * @param length
	 *            is the number of characters to escape, if needed.
	 * @returns char[] containing the escaped character values.
	 */
	public char[] escape(char[] charArray, int sIx, int length)
			throws UnicodeStringFormatException {
		return escapeCharacters(charArray, sIx, length);
	}

	/**
	 * This method escapes the characters of a string, if necessary and returns
	 * a java.lang.String of the corresponding escaped Java character values.
	 * 
	 * @param text
	 *            is the string to be escaped, if needed.
	 * @returns String containing the escaped character values.
	 */
	public String escape(String text) throws UnicodeStringFormatException {
		char[] result = escapeCharacters(text.toCharArray(), 0, text.length());
		return new String(result);
	}

	/**
	 * This method escapes a part of a string, if necessary and return a
	 * corresponding String representation of the escaped Java character values.
	 * 
	 * @param text
	 *            is the string to be escaped, if needed.
	 * @param idx
	 *            is the starting index of the characters to escape.
	 * @param length
	 *            is the number of characters to escape, if needed.
	 * @returns String containing the escaped character values.
	 */
	public String escape(String text, int idx, int length)
			throws UnicodeStringFormatException {
		char[] chars = new char[length];
		// Only the requested slice is copied, so idx + length must not go past text.length().
		text.getChars(idx, idx + length, chars, 0);
		return new String(escapeCharacters(chars, 0, length));
	}

	/**
	 * This method escapes an array of byte values, if necessary and returns the
	 * escaped values.
	 * 
	 * @param text
	 *            is a byte array to be escaped, if needed.
	 * 
	 * @returns byte[] is an array of byte values of the escaped character
	 *          values.
	 */
	public byte[] escape(byte[] text) throws UnicodeStringFormatException {
		// Bytes are masked to 0..255, so no byte input can raise the over-255 error that char
		// input can.
		return escapeBytes(text, 0, text.length);
	}

	/**
	 * This method escapes an array of byte values, if necessary and returns the
	 * escaped values.
	 * 
	 * @param text
	 *            is a byte array to be escaped, if needed.
	 * @param idx
	 *            is the starting index of the byte array to escape.
	 * @param length
	 *            is the number of bytes to escape, if needed.
	 * @returns byte[] is an array of byte values of the escaped character
	 *          values.
	 */

	public byte[] escape(byte[] text, int idx, int length)
			throws UnicodeStringFormatException {
		return escapeBytes(text, idx, length);
	}

	/**
	 * This method unescapes an array of encoded char values and returns an
	 * array of corresponding unescaped Java character values.
	 * 
	 * @param charArray
	 *            in a character array to be unesacped, if needed.
	 * @returns char[] is a character array with the unescaped Java character
	 *          values.
	 */
	public char[] unescape(char[] charArray) throws UnicodeStringFormatException {
		return unescape(charArray, 0, charArray.length);
	}

	/**
	 * This method unescapes an array of encoded char values and returns an
	 * array of corresponding unescaped Java character values.
	 * 
	 * @param charArray
	 *            is a character array to be unesacped, if needed.
	 * @param idx
	 *            is the starting index of the characters to un-escape, if any
	 *            encountered.
	 * @param length
	 *            is the number of characters to unesacape.
	 * @returns char[] is a character array with the unescaped Java character
	 *          values.
	 */
	public char[] unescape(char[] charArray, int idx, int length)
			throws UnicodeStringFormatException {

		char[] target = new char[length];
		// Unescaping never lengthens the text, since each %xy becomes one char, so length is
		// enough room for the target.
		int tlen = unescapeCharacters(charArray, idx, length, target, 0);

		// Need to prepare a new char array which only presents the
		// allocated entries.
		if (tlen != length) {
			// The result is cut down to the written count; for example "a%20b" (5 chars) gives 3
			// chars.
			char[] trimmed = new char[tlen];
			System.arraycopy(target, 0, trimmed, 0, tlen);
			target = trimmed;
		}

		return target;
	}

	/**
	 * This method unescapes a string of encoded char values and returns a
	 * string of corresponding unescaped Java character values.
	 * 
	 * @param text
	 *            is the string to be unesacped, if needed.
	 * @returns String containing the unescaped values of the text provided.
	 */
	public String unescape(String text) throws UnicodeStringFormatException {
		return unescape(text, 0, text.length());
	}

	/**
	 * This method unescapes the content of a string of encoded char values and
	 * returns a string of corresponding unescaped Java character values.
	 * 
	 * @param text
	 *            is the string to be unesacped, if needed.
	 * @param idx
	 *            is the starting index of the characters to un-escape, if any
	 *            encountered.
	 * @param length
	 *            is the number of characters to unesacape.
	 * @returns String containing the unescaped values of the text provided.
	 */
	public String unescape(String text, int idx, int length)
			throws UnicodeStringFormatException {

		char[] chars = new char[length];
		text.getChars(idx, idx + length, chars, 0);

		// The input and target are the same array here; this works because the write index never
		// gets ahead of the read index.
		return new String(chars, 0, unescapeCharacters(chars, 0, length, chars,
				0));
	}

	/**
	 * This method escapes characters according to the escaping table of the
	 * sub-class.
	 * 
	 * @param inChars
	 *            is the input character array
	 * @param sIx
	 *            is the starting offset value
	 * @param length
	 *            is the number of characters to potentially escape.
	 * @returns the characters after the expansion of escaped characters.
	 */
	private char[] escapeCharacters(char[] inChars, int sIx, int length)
			throws UnicodeStringFormatException {

		// Get escaping table..

		// Note that the truncation to 256 eight-bit characters is done so
		// that non-ASCII characters are encoded as three-characters, prefixed
		// by the '%' value
		char[][] escapingTable = getEscapeTable();

		// 3-character escapes are the maximum size needed for arbitrary
		// character values.
		char[] outBytes = new char[length * 3];

		// The loop iteration variables.
		int endIx = sIx + length;
		// oIx only moves forward, by 1 or 3 for each input char.
		int oIx = 0;

		for (int i = sIx; i < endIx; ++i) {

			// isolate the character value.
			int lookUpOffset = inChars[i];

			// Only characters in the range [0x00 - 0xFF] can be handled.
			// All other characters are beyond the 3-character
			// hexadecimal escapingTable structure.
			if (lookUpOffset > 255) {
				// Chars above 0xFF cannot be escaped with this table, so the whole call fails
				// instead of dropping or truncating the char.
				throw new UnicodeStringFormatException("Invalid char value: "
						+ Integer.toString(lookUpOffset));
			}

			// Look up the escaped value
			char[] outValue = escapingTable[lookUpOffset];

			// Append the result.
			System.arraycopy(outValue, 0, outBytes, oIx, outValue.length);
			// The output buffer was sized length * 3, which covers the worst case where every
			// input char takes three output chars.
			oIx += outValue.length;
		}

		// replace the outBytes.
		char[] result = outBytes;
		// truncate if necessary.
		if (oIx != outBytes.length) {
			// When any char stays unescaped, the output is shorter than the buffer and is copied
			// into an array of the exact size.
			result = new char[oIx];
			System.arraycopy(outBytes, 0, result, 0, oIx);
		}

		return result;
	}

	/**
	 * This method escapes bytes according to the escaping table of the
	 * sub-class.
	 * 
	 * @param inChars
	 *            is the input byte array
	 * @param sIx
	 *            is the starting offset value
	 * @param length
	 *            is the number of bytes to potentially escape.
	 * @returns the bytes after the expansion of escaped characters.
	 */
	private byte[] escapeBytes(byte[] inChars, int sIx, int length)
			throws UnicodeStringFormatException {

		// Get escaping table..

		// Note that the truncation to 256 eight-bit characters is done so
		// that non-ASCII characters are encoded as three-characters, prefixed
		// by the '%' value
		char[][] escapingTable = getEscapeTable();

		// 3-character escapes are the maximum size needed for arbitrary
		// character values.
		byte[] outBytes = new byte[length * 3];

		// The loop iteration variables.
		int endIx = sIx + length;
		int oIx = 0;

		for (int i = sIx; i < endIx; ++i) {

			// Convert to the unsigned character value
			int lookUpOffset = 0xFF & inChars[i];

			// Look up the escaped value
			char[] outValue = escapingTable[lookUpOffset];

			// extract each of the escaped char values into the 8-bit
			// responses.
			for (int j = 0; j < outValue.length; ++j) {
				// Table entries are chars below 0x80, so narrowing them to byte keeps their
				// values.
				outBytes[oIx++] = (byte) outValue[j];
			}
		}

		// replace the outBytes.
		byte[] result = outBytes;
		// truncate if necessary.
		if (oIx != outBytes.length) {
			result = new byte[oIx];
			System.arraycopy(outBytes, 0, result, 0, oIx);
		}

		return result;
	}

	/**
	 * 
	 * This method unescapes the escaped sequences of the given characters and
	 * writes the result into the target array at the offset provided.
	 * 
	 * @param inChars
	 *            is the array of characters to unescape
	 * @param sIx
	 *            is the starting offset of the characters to scan
	 * @param length
	 *            is the number of character susceptible to unescaping
	 * @param target
	 *            is the target character array responsible for holding the
	 *            unescaped characters.
	 * @param tIx
	 *            is the offset used in placement of the unescaped characters
	 *            into the 'target' character array.
	 * @return the number of characters written into the target array.
	 */
	private int unescapeCharacters(char[] inChars, int sIx, int length,
			char[] target, int tIx) throws UnicodeStringFormatException {

		// loop specific values.
		int endIx = sIx + length;
		int oIx = tIx;
		// A '%' decodes only if at least two chars follow it inside the range; a '%' closer to the
		// end is copied as is.
		int endMinusThree = endIx - 3;

		// for exceptions if necessary.
		int lookUpIx1 = -1;
		int lookUpIx2 = -1;

		while (sIx < endIx) {

			// Sense if a three-character escaped sequence is detected.
			if ((inChars[sIx] == ESCAPE_CHAR) && (sIx <= endMinusThree)) {

				// Deal with bad character escapes to get decent messages.
				try {
					// Perform look-up on the characters for the hex value.
					lookUpIx1 = inChars[sIx + 1];
					lookUpIx2 = inChars[sIx + 2];
					// An index above 255 throws out of bounds here; the catch below turns that
					// into a format error.
					char hiByte = hexTable[lookUpIx1];
					char loByte = hexTable[lookUpIx2];

					// Ensure the hex decode was successful.
					if (hiByte != 0xFFFF && loByte != 0xFFFF) {

						// Convert to the unsigned character value
						char decoded = (char) ((hiByte) << 4);
						// The high digit moves up four bits; "%4A" gives 4*16+10 = 0x4A.
						decoded |= loByte;
						target[oIx++] = decoded;

						// Move ahead three characters.
						sIx += 3;
						// If either char after '%' is not a hex digit, control falls through and
						// the '%' is copied literally; scanning goes on from the next char.
						continue;
					}

				} catch (ArrayIndexOutOfBoundsException aioobe) {
					// Only characters beyond the table get the format exception.
					if (lookUpIx1 < 0x100 && lookUpIx2 < 0x100) {
						// With both values inside the table the exception is rethrown unchanged;
						// a value from 0x100 up is reported as a UnicodeStringFormatException.
						throw aioobe;
					}
					
					// Throw our escape exception
					throw new UnicodeStringFormatException("Invalid char (hex) value: "
							+ Integer.toString(lookUpIx1)
							+ Integer.toString(lookUpIx2) );			
				}
			}
			// Ordinary chars, and '%' sequences that did not decode, are copied one for one.
			target[oIx++] = inChars[sIx++];
		}

		// The count written is returned, not the end position, so callers with tIx other than 0
		// still get a length.
		return oIx - tIx;
	}


	/**
	 * This is valid as long as a valid escape mask is char-compatible. That is,
	 * char[] and byte[] values in the range of [0,0x100[
	 */
	private void initializeHexTable() {
		hexTable = new char[256];
		for (int i = 0; i < 256; ++i) {
			// 0xFFFF is the marker for a non-hex char; the decoder checks for it before combining
			// digits.
			hexTable[i] = 0xFFFF;

			if (i >= 'a' && i <= 'f') {
				// Lowercase and uppercase hex digits decode alike; 'a' and 'A' both give 10.
				hexTable[i] = (char) ((i - 'a') + 10);
			} else if (i >= 'A' && i <= 'F') {
				hexTable[i] = (char) ((i - 'A') + 10);
			} else if (i >= '0' && i <= '9') {
				hexTable[i] = (char) (i - '0');
			}
		}
	}


}
