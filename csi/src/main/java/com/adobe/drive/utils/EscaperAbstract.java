/*
 * Percent-escapes and unescapes chars and bytes, using a 256-entry replacement table supplied by
 * the subclass and a per-instance hex-digit table built in the constructor. Every escape overload
 * funnels into escapeCharacters or escapeBytes, which reserve three output slots per input and
 * then trim. Every unescape overload funnels into unescapeCharacters, whose output is never longer
 * than its input.
 */
package com.adobe.drive.utils;

/**
 * Escaper is used to escape problematic characters with '%' and two hexadecimal
 * digits
 */
public abstract class EscaperAbstract {

	/** The beginning of an escaped character */
	private static final char ESCAPE_CHAR = '%';
	
	/**
	 * Maps a char code to its hex digit value, e.g. 'b' or 'B' to 11, and any non-hex code to
	 * Character.MAX_VALUE.
	 */
	private char[] hexTable;
	
	protected EscaperAbstract(){
		// Built here, so the table is ready before any unescape call on the instance.
		initializeHexTable();
	}
	
	protected abstract char[][] getEscapeTable();
	
	public char[] escape(final char[] charArray) throws UnicodeStringFormatException {
		return escapeCharacters(charArray, 0, charArray.length);
	}

	public char[] escape(final char[] charArray, final int idx, final int length) throws UnicodeStringFormatException {
		return escapeCharacters(charArray, idx, length);
	}

	public String escape(final String text) throws UnicodeStringFormatException {
		final char[] result = escapeCharacters(text.toCharArray(), 0, text.length());
		return new String(result);
	}
	
	public String escape(final String text, final int idx, final int length) throws UnicodeStringFormatException {
		// Copies only the requested slice, so escapeCharacters works from index 0 of a right-sized
		// array.
		final char[] chars = new char[length];
		text.getChars(idx, idx + length, chars, 0);
		return new String(escapeCharacters(chars, 0, length));
	}

	public byte[] escape(final byte[] text) throws UnicodeStringFormatException {
		return escapeBytes(text, 0, text.length);
	}

	public byte[] escape(final byte[] text, final int idx, final int length) throws UnicodeStringFormatException {
		return escapeBytes(text, idx, length);
	}
	
	public char[] unescape(final char[] charArray) throws UnicodeStringFormatException {
		return unescape(charArray, 0, charArray.length);
	}

	public char[] unescape(final char[] charArray, final int idx, final int length) throws UnicodeStringFormatException {
		// An unescaped result is never longer than its source, so a buffer of length chars always
		// suffices; the copy below trims it when escapes shrank the text.
		final char[] target = new char[length];
		int tlen =unescapeCharacters(charArray, idx, length, target, 0);
		
		if (tlen != length) {
			final char[] t2 = new char[tlen];
			System.arraycopy(target, 0, t2, 0, tlen);
			return t2;
		} else {
			return target;
		}
	}
		
	public String unescape(final String text) throws UnicodeStringFormatException {
		return unescape(text, 0, text.length());
	}
	
	public String unescape(String text, final int idx, final int length) throws UnicodeStringFormatException {
		final char[] chars = new char[length];
		text.getChars(idx, idx+length, chars, 0);
		// Unescapes in place: each write index stays at or behind the read index, so no unread
		// char is overwritten before it is read.
		return new String(chars, 0, unescapeCharacters(chars, 0, length, chars, 0));
	}
		
	
	private char[] escapeCharacters(final char[] inChars, int sIx, final int length) throws UnicodeStringFormatException {
		final char[][] escapingTable = getEscapeTable();
		// Max size is 3 times the current string length
		final char[] outBytes = new char[length * 3];
		int endIx = sIx + length;
		int oIx = 0;
		for (; sIx < endIx; sIx++) {
			final int lookUpOffset = inChars[sIx];
			// Codes above 0xFF would index past the 256-entry table, so they are reported as a
			// format error instead.
			if (lookUpOffset > 0xFF) {
				throw new UnicodeStringFormatException("Invalid char value: " + Integer.toString(lookUpOffset)); // NON-NLS-1
			}
			final char[] outValue = escapingTable[lookUpOffset];
			System.arraycopy(outValue, 0, outBytes, oIx, outValue.length);
			oIx += outValue.length;
		}

		char[] result = outBytes;
		// Trims the buffer when some chars were not expanded, e.g. "a b" escapes " " only, so
		// fewer than the reserved 9 slots are used.
		if (oIx != outBytes.length) {
			result = new char[oIx];
			System.arraycopy(outBytes, 0, result, 0, oIx);
		}

		return result;
	}

	private byte[] escapeBytes(final byte[] inChars, int sIx, int length) throws UnicodeStringFormatException {
		final char[][] escapingTable = getEscapeTable();
		final byte[] outBytes = new byte[length * 3];
		int endIx = sIx + length;
		int oIx = 0;
		for (; sIx < endIx; sIx++) {
			// safe conversion to positive int
			final int lookUpOffset = 0xFF & inChars[sIx];
			final char[] outValue = escapingTable[lookUpOffset];
			for (int i = 0; i < outValue.length; i++) {
				// Each table char is narrowed to its low byte for the byte output.
				outBytes[oIx++] = (byte) outValue[i];
			}
		}

		byte[] result = outBytes;
		if (oIx != outBytes.length) {
			result = new byte[oIx];
			System.arraycopy(outBytes, 0, result, 0, oIx);
		}

		return result;
	}

	/**
	 * 
	 * @param src
	 *            source char array, maybe escaped
	 * @param src_idx
	 *            start index
	 * @param src_len
	 *            source char array length
	 * @param tgt
	 *            target char array
	 * @param tgt_idx
	 *            offset in target where the trasnlated result should start
	 * 
	 * @return length of unescaped (target) size
	 */
	private int unescapeCharacters(final char[] src, int src_idx, final int src_len, final char[] tgt, int tgt_idx) throws UnicodeStringFormatException {
		int lookUpIx1 = -1;
		int lookUpIx2 = -1;
		int src_end_idx = src_idx + src_len;
	    // An escape is decoded only when two chars follow the '%' inside the range; e.g. with
	    // length 5, a '%' at index 3 or 4 is copied literally.
	    final int src_end_3_idx = src_end_idx - 3;
		final int tgt_begin_idx = tgt_idx;
		
		while (src_idx < src_end_idx) {
			// Both tests are needed: a '%' too close to the end falls through to the literal copy
			// below.
			if (src[src_idx] == ESCAPE_CHAR && src_idx <= src_end_3_idx) {
				try {
					lookUpIx1 = src[src_idx+1];
					lookUpIx2 = src[src_idx+2];

					
					char high = hexTable[lookUpIx1];
					char low = hexTable[lookUpIx2];

					// If either char is not a hex digit, nothing is decoded and the '%' is copied
					// alone, so "%zz" stays "%zz".
					if (high == Character.MAX_VALUE || low == Character.MAX_VALUE)
						;
					else {
						// For "%4A", high is 4 and low is 10, giving 4*16+10 = 74, the char 'J'.
						char result = (char) ((high << 4) + low);
						tgt[tgt_idx] = result;
						tgt_idx++;
						src_idx += 3;
						continue;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// A value beyond the table is reported as a format exception.
					if (lookUpIx1 > 255 || lookUpIx2 > 255) {
						throw new UnicodeStringFormatException("Invalid char (hex) value: " + Integer.toString(lookUpIx1) + Integer.toString(lookUpIx2)); // NON-NLS-1
					} else {
						throw e;
					}
				}
			}

			tgt[tgt_idx] = src[src_idx];
			tgt_idx++;
			src_idx++;
		}

		// Counts only the chars written by this call, independent of the starting offset.
		return tgt_idx - tgt_begin_idx;
	}

	private void initializeHexTable() {
		hexTable = new char[256];
		for (char ch = 0; ch < 256; ch++) {
			// Every code starts as the non-hex marker, and only hex digit codes are overwritten.
			hexTable[ch] = Character.MAX_VALUE;

			if (ch >= 'a' && ch <= 'f') {
				hexTable[ch] = (char) (ch - 'a' + 10);
			} else if (ch >= 'A' && ch <= 'F') {
				hexTable[ch] = (char) (ch - 'A' + 10);
			} else if (ch >= '0' && ch <= '9') {
				hexTable[ch] = (char) (ch - '0');
			}
		}
	}
}
