package com.adobe.csi.utils;

/**
 * This class implements a general URI escaping method. Visible ASCII
 * characters in the range [0x20,0x80) are kept as is, except for a set of
 * reserved and unsafe characters. Those characters and all other characters in
 * the range [0x00,0xFF] are converted into byte-oriented octets encoded as a
 * sequence of three (3) ASCII characters (Java 3-character-string) or, for the
 * byte[] escape variants, into a sequence of three "char" values interpreted in
 * ISO-8859-1. Characters above 0xFF are rejected.<p>
 * 
 * The class utilizes the Singleton Design Pattern to allocate a single
 * instance shareable across all callers.<p>
 * 
 * This implementation does not provide for international alphabets outside the
 * unicode three-character escape.
 * <p>
 * 
 */
public class Escaper extends EscaperAbstract {

  /**
   * This SINGLETON Escaper instance. Singletons are static.
   */
  private static Escaper instance = null;

  /**
   * Pre-allocated an escaping table for the various characters encountered. The
   * table is created once, when the instance is first requested. The size is
   * based on restricting the 16-bit 'char' to the single-byte range.
   */
  private static char[][] escapingTable = null;

  /**
   * Get the singleton for this static class. The tables are created on the
   * first call, then subsequent access returns the cached instance. This
   * method is thread-safe.
   * 
   * @return Escaper the one and only object instance
   */
  public static synchronized Escaper getInstance() {

    // Created in-time before it is needed.
    if (null == instance) {
      // The table is filled after the instance is made but still inside the synchronized block, so
      // no caller gets the instance before getEscapeTable has a table to return.
      instance = new Escaper();

      // populate the escaping table
      initializeEscapingTable();
    }
    return instance;
  }

  /**
   * @see EscaperAbstract#getEscapeTable()
   */

  protected char[][] getEscapeTable() {
    return escapingTable;
  }

  /**
   * This method builds the escaping table.<br>
   * Visible ASCII characters in the range [0x20,0x80) are not escaped, except
   * for the characters listed in the switch below.<br>
   * All other characters are converted by {@link Utils#byteToHex} to the
   * equivalent percent-encoded form, as in %xy where xy is the double-digit hex
   * encoding of the character.<p>
   */
  private static void initializeEscapingTable() {
    // Create the appropriate table.
    escapingTable = new char[256][];

    // Pre-compute the hexadecimal Java 3-character string encoding
    // if needed. Ascii characters can be used as is.
    for (char i = 0; i < 256; ++i) {
      // Every index from 0 to 255 gets an entry, so escape lookups never see a null row for
      // in-range values.
      switch (i) {
      // Reserved characters that are escaped.
      case ';':
      case '?':
      case '@':
      case '&':

        // Delimiters and unsafe characters.
      case ' ':
      case '<':
      case '>':
      case '\\':
      case '^':
      case '{':
      case '}':
      case '|':
      case '\"':

        // Other escaped characters.
      case '%':
      case '#':
      case '[':
      case ']':
      case '`':
      case '~':
        // Convert the char to its 2-digit hexadecimal value.
        escapingTable[i] = Utils.byteToHex(i);
        break;

      default:
        // Normal ASCII visible characters are in range [0x20,0x80).
        // These characters are used as is.
        if ((i >= 0x20) && (i < 0x80)) {
          // Visible characters map to themselves, so an entry has length 1 or 3; that sets the
          // length * 3 bound of the output buffers.
          escapingTable[i] = new char[] { i };
        }

        // Control characters and the characters between [0x80,0xFF]
        // need to be encoded.
        else {
          escapingTable[i] = Utils.byteToHex(i);
        }
        break;
      }
    }
  }
}
